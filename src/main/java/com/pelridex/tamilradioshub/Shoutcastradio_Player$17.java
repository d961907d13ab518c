package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$17 implements
		Runnable {

	final Shoutcastradio_Player outer;
	final AudioItem val$item;

	Shoutcastradio_Player$17(
			Shoutcastradio_Player outer,
			AudioItem audioitem1) {
		super();
		this.outer = outer;
		val$item = audioitem1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_Player
				.access$5200(outer);
		Shoutcastradio_Player
				.access$5400(outer);
		outer.itemTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackTitle = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.itemDescription = val$item.description;

		Shoutcastradio_Player
				.access$5000(outer);

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

}
