package com.pelridex.tamilradioshub;

/**
 * A stream that can be played, as StreamInfoReader resolved it from a station's URL.
 */
public class StreamInfo {
    public final String url;

    public StreamInfo(String url) {
        this.url = url;
    }
}
