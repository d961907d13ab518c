package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579763408_3f2b33e7c1$18
    implements Runnable
{

    final Shoutcastradio_1579763408_3f2b33e7c1 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        // Closes dialog 3 and shows a long toast. No info dialog is opened.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Shoutcastradio_1579763408_3f2b33e7c1$18(Shoutcastradio_1579763408_3f2b33e7c1 activity)
    {
        this.outer = activity;
    }
}
