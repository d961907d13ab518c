/*
 * Passes stream-info results for one captured AudioItem on to the activity and keeps some error
 * messages.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579762611_86fd904aeb$15
        implements StreamInfoReader.DataListener
{

    Shoutcastradio_1579762611_86fd904aeb$15(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        outer.handleStreamInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; other codes are ignored.
        if (code == -3 || code == -1)
            outer.errorMessage = message;
    }

    final Shoutcastradio_1579762611_86fd904aeb outer;
    final AudioItem item;
}
