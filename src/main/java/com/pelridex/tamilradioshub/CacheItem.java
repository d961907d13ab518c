package com.pelridex.tamilradioshub;

/**
 * The cache's record of one URL: its status, whether its file is downloaded (the flag), the
 * download progress and the path it is downloaded to before it is complete.
 */
public class CacheItem {

    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public ItemStatus status = ItemStatus.READY;
    public boolean flag;
    public int progress;
    public String partialPath = "";

    /**
     * What is returned for a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
