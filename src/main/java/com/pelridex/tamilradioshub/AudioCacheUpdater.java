package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not current: marks KEY downloaded in
 * the map of AUDIO_CACHE_FILENAME (held by AudioCacheService, else read from its file), saves the
 * file and broadcasts SAVED with the request's extras (KEY, PATH, autoplay), or ERROR. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.pelridex.tamilradioshub.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.pelridex.tamilradioshub.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
