/*
 * Acts as the ResultCallback for one AudioItem. It first removes dialog 3 and clears the
 * activity's loading state, and it calls updateTagViews only after every info field is written.
 * Only then does it mark trackInfoReady and stop tag refresh.
 */
package com.pelridex.tamilradioshub;

/**
 * Fills the activity's info fields from a track lookup for one item, then sets trackInfoReady and
 * shows dialog 2.
 */
final class Shoutcastradio_1579762881_aca55efded$ItemResultCallback implements ResultCallback {
    final Shoutcastradio_1579762881_aca55efded activity;
    final AudioItem item;

    Shoutcastradio_1579762881_aca55efded$ItemResultCallback(final Shoutcastradio_1579762881_aca55efded activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.itemTitle = item.title;
        // A null result still leads to dialog 2, with artist, title and album set to empty strings
        // so no values from an earlier item remain.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackTitle = trackInfo.title;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }

        // The comment is always blank here, whatever the lookup returned.
        activity.trackComment = "";
        activity.itemDescription = item.description;
        activity.updateTagViews();
        activity.trackInfoReady = true;
        activity.stopTagRefresh();
        activity.showDialog(2);
    }
}
