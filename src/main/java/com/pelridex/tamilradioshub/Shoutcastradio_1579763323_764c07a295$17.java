/*
 * Shows the item with no track details: closes dialog 3, blanks artist, title, album and comment,
 * keeps the item's title and url, and opens dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763323_764c07a295$17 implements Runnable {

    final AudioItem item;
    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$17(Shoutcastradio_1579763323_764c07a295 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearLoadingState();
        // Unlike the callback in $16, tag refresh stops here, before the fields are set.
        outer.stopTagRefresh();
        outer.itemTitle = item.title;
        outer.trackArtist = "";
        outer.trackTitle = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemUrl = item.url;
        outer.updateTagViews();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
