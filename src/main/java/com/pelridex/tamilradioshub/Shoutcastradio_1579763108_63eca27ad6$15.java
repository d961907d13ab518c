/*
 * Passes stream info for one audio item to the owner's handleStreamInfo. It keeps the error
 * message only for codes -3 or -1 and ignores other codes.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763108_63eca27ad6$15 implements StreamInfoReader.DataListener {

	final Shoutcastradio_1579763108_63eca27ad6 owner;
	final AudioItem item;

	Shoutcastradio_1579763108_63eca27ad6$15(Shoutcastradio_1579763108_63eca27ad6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String message, final int code) {
		if ((code == -3)
				|| (code == -1)) {
			owner.errorMessage = message;
		}
	}

}
