package com.pelridex.tamilradioshub;

/**
 * Shows the same track dialog without track info, so artist, song, album and extra are always
 * blank. Here access$5400 runs before the fields are set.
 */
final class Shoutcastradio_1579762611_86fd904aeb$17
        implements Runnable
{

    Shoutcastradio_1579762611_86fd904aeb$17(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1579762611_86fd904aeb.access$5200(this$0);
        Shoutcastradio_1579762611_86fd904aeb.access$5400(this$0);
        this$0.itemTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackTitle = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.itemDescription = item.description;
        Shoutcastradio_1579762611_86fd904aeb.access$5000(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final Shoutcastradio_1579762611_86fd904aeb this$0;
    final AudioItem item;
}
