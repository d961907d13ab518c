package com.pelridex.tamilradioshub;

/**
 * What a stream says it is playing, from its ICY StreamTitle.
 */
public class TrackInfo {
    public final String artist;
    public final String title;
    public final String album;

    public TrackInfo(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }
}
