/*
 * Callback for one AudioItem's stream-info request. Info is passed with that item to the
 * activity's handleStreamInfo, and an error message is kept on the activity only for codes -3 and
 * -1.
 */
package com.pelridex.tamilradioshub;

/**
 * An inner callback implementation class of Shoutcastradio_1579763213_b53a9cfedc
 */
final class Shoutcastradio_1579763213_b53a9cfedc$15 implements StreamInfoReader.DataListener {
	final Shoutcastradio_1579763213_b53a9cfedc outer;
	final AudioItem item;
	
	Shoutcastradio_1579763213_b53a9cfedc$15(Shoutcastradio_1579763213_b53a9cfedc activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo playlistItem) {
		outer.handleStreamInfo(item, playlistItem);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Any other error code is dropped without changing the activity.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}
