/*
 * Closes dialog 3, clears the loading state and shows a long toast saying the track info could not
 * be fetched.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579762611_86fd904aeb$18
        implements Runnable
{

    Shoutcastradio_1579762611_86fd904aeb$18(Shoutcastradio_1579762611_86fd904aeb activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1579762611_86fd904aeb outer;
}
