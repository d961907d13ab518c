package com.pelridex.tamilradioshub;

/**
 * Stream listener tied to one activity and one audio item.
 */
final class Shoutcastradio_1579763323_764c07a295$15 implements StreamInfoReader.DataListener {

    final AudioItem item;
    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$15(Shoutcastradio_1579763323_764c07a295 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // Passes the stream info on to the outer activity together with the bound item.
        Shoutcastradio_1579763323_764c07a295.access$3100(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (i == -3 || i == -1) {
            outer.errorMessage = s;
        }
    }
}
