package com.pelridex.tamilradioshub;

/**
 * One station of a playlist: the URL of its stream or stream playlist, its title, description and
 * track type.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
