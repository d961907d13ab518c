/*
 * Forwards stream info for one audio item to the activity's handleStreamInfo, and on an error
 * keeps the message in errorMessage only for codes -3 and -1, ignoring every other code.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1580008068_01629e9006$15 implements StreamInfoReader.DataListener {
    final Shoutcastradio_1580008068_01629e9006 activity;
    final AudioItem item;

    Shoutcastradio_1580008068_01629e9006$15(Shoutcastradio_1580008068_01629e9006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo playlistItem) {
        this.activity.handleStreamInfo(this.item, playlistItem);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
