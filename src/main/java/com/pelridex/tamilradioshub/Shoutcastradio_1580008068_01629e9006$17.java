/*
 * Shows an audio item with no track details: removes dialog 3, clears loading state, stops tag
 * refresh, sets the item title and url with empty song fields, then shows dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1580008068_01629e9006$17 implements Runnable {
    final Shoutcastradio_1580008068_01629e9006 activity;
    final AudioItem item;

    Shoutcastradio_1580008068_01629e9006$17(Shoutcastradio_1580008068_01629e9006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.stopTagRefresh();
        this.activity.itemTitle = this.item.title;
        // Fields are emptied the same way as for a null trackInfo in the result callback.
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.itemUrl = this.item.url;
        this.activity.updateTagViews();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
