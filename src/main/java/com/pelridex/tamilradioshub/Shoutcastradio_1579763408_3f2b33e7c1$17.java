/*
 * Opens dialog 2 for one audio item without track details. It closes dialog 3, clears the loading
 * state, stops the tag refresh, shows the item's title and description with every track field
 * blank, and marks the info ready.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763408_3f2b33e7c1$17
    implements Runnable
{

    final Shoutcastradio_1579763408_3f2b33e7c1 outer;
    final AudioItem item;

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

    Shoutcastradio_1579763408_3f2b33e7c1$17(Shoutcastradio_1579763408_3f2b33e7c1 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
