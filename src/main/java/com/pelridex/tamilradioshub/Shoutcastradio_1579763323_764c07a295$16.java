/*
 * Completes a track-info lookup for one audio item: closes dialog 3, fills the activity's tag
 * fields from the result, refreshes the tag views and opens dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763323_764c07a295$16 implements ResultCallback {

    final AudioItem item;
    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$16(Shoutcastradio_1579763323_764c07a295 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.itemTitle = item.title;
        // A null result leaves artist, title and album as empty strings, not null, just like the
        // fallback in $17.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackTitle = trackinfo.title;
            outer.trackAlbum = trackinfo.album;
        } else {
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.itemUrl = item.url;
        outer.updateTagViews();
        // The ready flag is set only after updateTagViews has filled the views.
        outer.trackInfoReady = true;
        outer.stopTagRefresh();
        outer.showDialog(2);
    }
}
