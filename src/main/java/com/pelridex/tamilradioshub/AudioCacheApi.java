package com.pelridex.tamilradioshub;

import android.app.PendingIntent;

/**
 * What a bound client of the audio cache may ask of it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    String getFilePath(String key);

    String getDirectory();

    String getPartialPath(String key);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean playImmediate, PendingIntent autoPlayIntent);

    void cancelDownload(String key);
}
