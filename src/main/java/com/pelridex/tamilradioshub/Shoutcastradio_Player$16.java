package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$16 implements
		ResultCallback {

	final Shoutcastradio_Player outer;
	final AudioItem val$item;

	Shoutcastradio_Player$16(
			Shoutcastradio_Player outer,
			AudioItem audioitem) {
		super();
		this.outer = outer;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Shoutcastradio_Player
				.access$5200(outer);
		outer.itemTitle = val$item.title;

		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackTitle = trackinfo.title;
			outer.trackAlbum = trackinfo.album;
			
		} else {
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
			
		}
		outer.trackComment = "";
		outer.itemDescription = val$item.description;

		Shoutcastradio_Player.access$5000(outer);

		// Set after the fields are filled and before access$5400 and showDialog(2) run.
		outer.trackInfoReady = true;
		Shoutcastradio_Player
				.access$5400(outer);
		outer.showDialog(2);
	}

}
