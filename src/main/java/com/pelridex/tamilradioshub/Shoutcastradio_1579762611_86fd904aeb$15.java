package com.pelridex.tamilradioshub;

/**
 * Hands stream resolution for item back to the activity.
 */
final class Shoutcastradio_1579762611_86fd904aeb$15
        implements StreamInfoReader.DataListener
{

    Shoutcastradio_1579762611_86fd904aeb$15(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        Shoutcastradio_1579762611_86fd904aeb.access$3100(this$0, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message; other status codes are ignored.
        if (code == -3 || code == -1)
            this$0.errorMessage = message;
    }

    final Shoutcastradio_1579762611_86fd904aeb this$0;
    final AudioItem item;
}
