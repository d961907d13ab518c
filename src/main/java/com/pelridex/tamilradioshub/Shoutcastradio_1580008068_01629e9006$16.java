/*
 * Takes the track info result for one audio item, fills the activity's tag fields from it,
 * refreshes the tag views, stops tag refresh and swaps dialog 3 for dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1580008068_01629e9006$16 implements ResultCallback {
    final Shoutcastradio_1580008068_01629e9006 activity;
    final AudioItem item;

    Shoutcastradio_1580008068_01629e9006$16(Shoutcastradio_1580008068_01629e9006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // A null trackInfo clears song, artist and album so values from a previous item do not
        // show. trackInfoReady is set before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.itemTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        // The comment field is always emptied, since trackInfo supplies no comment here.
        this.activity.trackComment = "";
        this.activity.itemUrl = this.item.url;
        // Views refresh only after every field is set, so they show the new item's values
        // together.
        this.activity.updateTagViews();
        this.activity.trackInfoReady = true;
        this.activity.stopTagRefresh();
        this.activity.showDialog(2);
    }
}
