/*
 * Receives stream-info callbacks for one audio item and forwards results to the activity that
 * created it; an error reaches the activity only when its code is -3 or -1.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763323_764c07a295$15 implements StreamInfoReader.DataListener {

    final AudioItem item;
    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$15(Shoutcastradio_1579763323_764c07a295 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        outer.handleStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other code is dropped, so errorMessage keeps whatever value it had before.
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }
}
