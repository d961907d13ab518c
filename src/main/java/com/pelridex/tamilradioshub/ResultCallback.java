package com.pelridex.tamilradioshub;

/**
 * Receives the track info that StreamInfoReader read from a stream.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
