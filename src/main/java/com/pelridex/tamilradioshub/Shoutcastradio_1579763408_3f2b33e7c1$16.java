/*
 * When a track-info result arrives, closes dialog 3, clears the loading state and copies the
 * item's title and description into the activity. It copies the track's artist, title and album
 * too, or empty strings when the result is null. Then it refreshes the tag views, marks the info
 * ready, stops the tag refresh and opens dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763408_3f2b33e7c1$16
    implements ResultCallback
{

    final Shoutcastradio_1579763408_3f2b33e7c1 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.itemTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackTitle = trackinfo.title;
            outer.trackAlbum = trackinfo.album;
        } else
        {
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
        }
        // Cleared in both cases, since only artist, title and album are read from the result.
        outer.trackComment = "";
        outer.itemDescription = item.description;
        outer.updateTagViews();
        outer.trackInfoReady = true;
        outer.stopTagRefresh();
        outer.showDialog(2);
    }

    Shoutcastradio_1579763408_3f2b33e7c1$16(Shoutcastradio_1579763408_3f2b33e7c1 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
