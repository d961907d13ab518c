package com.pelridex.tamilradioshub;

/**
 * Fills the track dialog fields for item and shows dialog 2 once track info arrives.
 */
final class Shoutcastradio_1579762611_86fd904aeb$16
        implements TrackInfoListener
{

    Shoutcastradio_1579762611_86fd904aeb$16(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1579762611_86fd904aeb.access$5200(this$0);
        this$0.dialogStationTitle = item.title;
        // A null info blanks artist, song and album, so no values from an earlier station remain.
        if (info != null)
        {
            this$0.dialogArtist = info.artist;
            this$0.dialogSong = info.song;
            this$0.dialogAlbum = info.album;
        } else
        {
            this$0.dialogArtist = "";
            this$0.dialogSong = "";
            this$0.dialogAlbum = "";
        }
        // The extra field is cleared on every call, whatever info holds.
        this$0.dialogExtra = "";
        this$0.dialogStationDescription = item.description;
        Shoutcastradio_1579762611_86fd904aeb.access$5000(this$0);
        this$0.trackDialogShown = true;
        Shoutcastradio_1579762611_86fd904aeb.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Shoutcastradio_1579762611_86fd904aeb this$0;
    final AudioItem item;
}
