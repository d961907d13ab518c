package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for EXTRA_FILENAME to the app's private file of that
 * name, then broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's file services show while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification fileNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
