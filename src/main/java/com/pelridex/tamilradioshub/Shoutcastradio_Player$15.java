/*
 * Forwards stream info for one AudioItem to the player's handleStreamInfo, and stores an error
 * message on the player only for error codes -3 and -1, dropping all other errors.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$15
		implements StreamInfoReader.DataListener {

	final Shoutcastradio_Player outer;
	final AudioItem item;

	Shoutcastradio_Player$15(
			Shoutcastradio_Player player,
			AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		outer.handleStreamInfo(item, streaminfo);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}

}
