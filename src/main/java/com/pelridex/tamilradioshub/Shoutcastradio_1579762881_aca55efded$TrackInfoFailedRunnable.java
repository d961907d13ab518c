package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579762881_aca55efded$TrackInfoFailedRunnable implements Runnable {
    final Shoutcastradio_1579762881_aca55efded activity;

    Shoutcastradio_1579762881_aca55efded$TrackInfoFailedRunnable(final Shoutcastradio_1579762881_aca55efded activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Shoutcastradio_1579762881_aca55efded.access$5200(activity);
        // Dialog 3 is removed before the toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
