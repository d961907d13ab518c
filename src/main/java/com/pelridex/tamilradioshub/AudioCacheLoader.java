package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file EXTRA_FILENAME into a map, hands it to AudioCacheService with
 * putCache and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and an unreadable one ERROR.
 * Each broadcast carries the file name and EXTRA_MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename),
                    AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
