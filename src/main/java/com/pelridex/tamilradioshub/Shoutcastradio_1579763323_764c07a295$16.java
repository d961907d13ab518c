package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763323_764c07a295$16 implements ResultCallback {

    final AudioItem item;
    final Shoutcastradio_1579763323_764c07a295 outer;

    Shoutcastradio_1579763323_764c07a295$16(Shoutcastradio_1579763323_764c07a295 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. A null trackinfo still opens the play dialog,
     * with artist, title and album blanked.
     */
    @Override
    public final void onResult(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Shoutcastradio_1579763323_764c07a295.access$5200(outer);
        outer.dialogItemTitle = item.title;
        if (trackinfo != null) {
            outer.dialogArtist = trackinfo.artist;
            outer.dialogTitle = trackinfo.title;
            outer.dialogAlbum = trackinfo.album;
        } else {
            outer.dialogArtist = "";
            outer.dialogTitle = "";
            outer.dialogAlbum = "";
        }
        outer.dialogDetails = "";
        outer.dialogItemUrl = item.url;
        Shoutcastradio_1579763323_764c07a295.access$5000(outer);
        outer.showingPlayDialog = true;
        Shoutcastradio_1579763323_764c07a295.access$5400(outer);
        outer.showDialog(2);
    }
}
