/*
 * Keeps the base class's Shoutcastradio_Service_PlaylistManager hooks and swaps in only its own
 * stream and track-info callback objects. As the base names the playlist by the runtime class,
 * this screen loads and saves "Shoutcastradio_1580008068_01629e9006.playlist" under that shared
 * manager.
 */
package com.pelridex.tamilradioshub;

/**
 * A station screen on Shoutcastradio_Service_PlaylistManager, with its own callbacks.
 */
public class Shoutcastradio_1580008068_01629e9006 extends Shoutcastradio_Player {

    @Override
    StreamInfoReader.DataListener createDataListener(AudioItem item) {
        return new Shoutcastradio_1580008068_01629e9006$15(this, item);
    }

    @Override
    ResultCallback createResultCallback(AudioItem item) {
        return new Shoutcastradio_1580008068_01629e9006$16(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Shoutcastradio_1580008068_01629e9006$17(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Shoutcastradio_1580008068_01629e9006$18(this);
    }
}
