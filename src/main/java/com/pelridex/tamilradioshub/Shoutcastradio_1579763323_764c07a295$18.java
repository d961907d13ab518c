/*
 * Ends a failed track-info request: closes dialog 3, clears the loading state and shows a long
 * toast.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579763323_764c07a295$18 implements Runnable {

    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$18(Shoutcastradio_1579763323_764c07a295 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast.
        outer.removeDialog(3);
        outer.clearLoadingState();
        // The activity itself serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
