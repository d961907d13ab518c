/*
 * Relays stream-info reader callbacks for one AudioItem to its activity: stream info goes to
 * handleStreamInfo together with the item, and chosen error codes leave their message in the
 * activity's errorMessage field.
 */
package com.pelridex.tamilradioshub;

import com.pelridex.tamilradioshub.StreamInfoReader.DataListener;

final class Shoutcastradio_1579762881_aca55efded$ItemDataListener implements DataListener {

    final Shoutcastradio_1579762881_aca55efded activity;
    final AudioItem item;

    Shoutcastradio_1579762881_aca55efded$ItemDataListener(final Shoutcastradio_1579762881_aca55efded activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        // The stored item is passed along so the activity knows which item this info belongs to.
        this.activity.handleStreamInfo(this.item, info);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 update errorMessage; every other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
