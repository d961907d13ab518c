package com.pelridex.tamilradioshub;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Shoutcastradio_1579762611_86fd904aeb$18
        implements Runnable
{

    Shoutcastradio_1579762611_86fd904aeb$18(Shoutcastradio_1579762611_86fd904aeb activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1579762611_86fd904aeb.access$5200(this$0);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Shoutcastradio_1579762611_86fd904aeb this$0;
}
