package com.pelridex.tamilradioshub;

/**
 * Shows the same track dialog without track info, so artist, song, album and extra are always
 * blank. Here stopTagRefresh runs before the fields are set.
 */
final class Shoutcastradio_1579762611_86fd904aeb$17
        implements Runnable
{

    Shoutcastradio_1579762611_86fd904aeb$17(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.stopTagRefresh();
        outer.itemTitle = item.title;
        outer.trackArtist = "";
        outer.trackTitle = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemDescription = item.description;
        outer.updateTagViews();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Shoutcastradio_1579762611_86fd904aeb outer;
    final AudioItem item;
}
