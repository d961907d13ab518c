package com.pelridex.tamilradioshub;

/**
 * Fills the track dialog fields for item and shows dialog 2 once track info arrives.
 */
final class Shoutcastradio_1579762611_86fd904aeb$16
        implements ResultCallback
{

    Shoutcastradio_1579762611_86fd904aeb$16(Shoutcastradio_1579762611_86fd904aeb activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1579762611_86fd904aeb.access$5200(this$0);
        this$0.itemTitle = item.title;
        // A null info blanks artist, song and album, so no values from an earlier station remain.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackTitle = info.title;
            this$0.trackAlbum = info.album;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackTitle = "";
            this$0.trackAlbum = "";
        }
        // The extra field is cleared on every call, whatever info holds.
        this$0.trackComment = "";
        this$0.itemDescription = item.description;
        Shoutcastradio_1579762611_86fd904aeb.access$5000(this$0);
        this$0.trackInfoReady = true;
        Shoutcastradio_1579762611_86fd904aeb.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Shoutcastradio_1579762611_86fd904aeb this$0;
    final AudioItem item;
}
