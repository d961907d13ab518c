/*
 * Passes stream info for one audio item to the outer activity's handleStreamInfo. On error code -3
 * or -1 it stores the message in the activity's errorMessage; every other code is ignored.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763408_3f2b33e7c1$15
    implements StreamInfoReader.DataListener
{

    final Shoutcastradio_1579763408_3f2b33e7c1 outer;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo playlistitem)
    {
        outer.handleStreamInfo(item, playlistitem);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
        {
            outer.errorMessage = message;
        }
    }

    Shoutcastradio_1579763408_3f2b33e7c1$15(Shoutcastradio_1579763408_3f2b33e7c1 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
