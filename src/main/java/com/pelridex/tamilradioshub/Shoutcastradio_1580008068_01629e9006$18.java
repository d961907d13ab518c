/*
 * Ends a failed track info request by removing dialog 3, clearing the loading state and showing
 * the unable_to_get_track_info message as a long toast, leaving tag fields untouched.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1580008068_01629e9006$18 implements Runnable {
    final Shoutcastradio_1580008068_01629e9006 activity;

    Shoutcastradio_1580008068_01629e9006$18(Shoutcastradio_1580008068_01629e9006 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        // Dialog 3 is removed first, before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
