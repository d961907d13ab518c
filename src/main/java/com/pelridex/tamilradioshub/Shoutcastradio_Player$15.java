package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$15
		implements StreamInfoReader.DataListener {

	final Shoutcastradio_Player outer;
	final AudioItem val$item;

	Shoutcastradio_Player$15(
			Shoutcastradio_Player player,
			AudioItem audioItem) {
		super();
		outer = player;
		val$item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		Shoutcastradio_Player
				.access$3100(outer, val$item,
						streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message. Other codes are ignored.
		if (i == -3 || i == -1) {
			outer.errorMessage = s;
		}
	}

}
