/*
 * Reports a failed track-info lookup: when run, it removes dialog 3, clears the activity's loading
 * state and shows a long toast, leaving the info fields and trackInfoReady as they were.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579763031_64b5e925a3$TrackInfoFailedRunnable implements Runnable {
    final Shoutcastradio_1579763031_64b5e925a3 activity;

    Shoutcastradio_1579763031_64b5e925a3$TrackInfoFailedRunnable(final Shoutcastradio_1579763031_64b5e925a3 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearLoadingState();
        // Dialog 3 is removed before the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
