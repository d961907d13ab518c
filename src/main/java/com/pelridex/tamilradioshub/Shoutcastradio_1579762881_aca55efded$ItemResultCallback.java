package com.pelridex.tamilradioshub;

/**
 * Fills the activity's info fields from a track lookup for one item, then sets infoRequested and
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
        Shoutcastradio_1579762881_aca55efded.access$5200(activity);
        activity.infoStation = item.name;
        // A null result still opens the dialog; artist, title and album are blanked so no earlier
        // station's values remain.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }

        activity.infoComment = "";
        activity.infoDescription = item.description;
        Shoutcastradio_1579762881_aca55efded.access$5000(activity);
        activity.infoRequested = true;
        Shoutcastradio_1579762881_aca55efded.access$5400(activity);
        activity.showDialog(2);
    }
}
