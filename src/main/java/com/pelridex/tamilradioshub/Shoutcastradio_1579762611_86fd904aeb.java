/*
 * Points the shared station screen at Shoutcastradio_1579762611_86fd904aeb_PlaylistManager and at
 * its own callback objects, leaving all behaviour to Shoutcastradio_Player. The five manager hooks
 * must name this one manager: onCreate listens for broadcasts under its prefix and starts its load
 * intent, the receiver shows whatever getCurrentPlaylist returns, and expandPlaylist sets the
 * empty playlist before starting EXPAND on getManagerClass.
 */
package com.pelridex.tamilradioshub;

import android.app.Service;
import android.content.Intent;

/**
 * A station screen on its own playlist manager and with its own callbacks.
 */
public class Shoutcastradio_1579762611_86fd904aeb extends Shoutcastradio_Player {

    @Override
    Intent createLoadIntent(String filename) {
        // The base passes playlistFilename(), built from the runtime class, so here it is
        // "Shoutcastradio_1579762611_86fd904aeb.playlist".
        return Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.getPrefix();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoReader.DataListener createDataListener(AudioItem item) {
        return new Shoutcastradio_1579762611_86fd904aeb$15(this, item);
    }

    @Override
    ResultCallback createResultCallback(AudioItem item) {
        return new Shoutcastradio_1579762611_86fd904aeb$16(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Shoutcastradio_1579762611_86fd904aeb$17(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Shoutcastradio_1579762611_86fd904aeb$18(this);
    }
}
