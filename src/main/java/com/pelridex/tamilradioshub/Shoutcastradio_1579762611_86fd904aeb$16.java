/*
 * Once track info arrives, closes dialog 3, clears the loading state, and copies the item's title
 * and description plus the artist, title and album into the activity. It then refreshes the tag
 * views, marks the info ready, stops the tag refresh and opens dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579762611_86fd904aeb$16
        implements ResultCallback
{

    Shoutcastradio_1579762611_86fd904aeb$16(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.itemTitle = item.title;
        // A null result blanks the three track fields, so the dialog still opens.
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackTitle = info.title;
            outer.trackAlbum = info.album;
        } else
        {
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.itemDescription = item.description;
        outer.updateTagViews();
        outer.trackInfoReady = true;
        outer.stopTagRefresh();
        outer.showDialog(2);
    }

    final Shoutcastradio_1579762611_86fd904aeb outer;
    final AudioItem item;
}
