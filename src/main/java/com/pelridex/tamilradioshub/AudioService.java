package com.pelridex.tamilradioshub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays one stream at a time with MediaPlayer; stopping the service releases it. It keeps the playlist the playing station comes
 * from, which the playlist managers keep current as they load and expand playlists.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.pelridex.tamilradioshub.AudioService.action.PLAY";
    static final String EXTRA_STREAM_URL = "com.pelridex.tamilradioshub.AudioService.extra.STREAM_URL";
    static final String EXTRA_ITEM_URL = "com.pelridex.tamilradioshub.AudioService.extra.ITEM_URL";

    /**
     * The playlist of the station being played; null once it is replaced by an expansion.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    /**
     * Hands the station's playlist and its resolved stream to the service, which plays it.
     */
    static void play(Context context, Playlist playlist, AudioItem item, StreamInfo stream) {
        AudioService.playlist = playlist;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_STREAM_URL, stream.url)
                .putExtra(EXTRA_ITEM_URL, item.url));
    }

    /**
     * A freshly loaded copy of the playlist being played replaces it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist current = playlist;
        if (current != null && loaded != null && current.id.equals(loaded.id)) {
            playlist = loaded;
        }
    }

    /**
     * The playlist that was expanded is no longer current, so the service lets it go.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String streamUrl = intent.getStringExtra(EXTRA_STREAM_URL);
            stopPlayer();
            player = new MediaPlayer();
            try {
                player.setDataSource(streamUrl);
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
                Toast.makeText(this, getString(R.string.now_playing,
                        stationTitle(intent.getStringExtra(EXTRA_ITEM_URL), streamUrl)),
                        Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                stopPlayer();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String stationTitle(String itemUrl, String streamUrl) {
        Playlist current = playlist;
        if (current != null) {
            for (AudioItem item : current.tracks) {
                if (item.url.equals(itemUrl)) {
                    return item.title;
                }
            }
        }
        return streamUrl;
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
