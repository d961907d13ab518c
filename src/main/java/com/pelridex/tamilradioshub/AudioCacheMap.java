package com.pelridex.tamilradioshub;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL, least recently used first. Past its size the
 * oldest item is evicted and its downloaded file deleted. Every cached file lies in one folder of
 * external storage, under a name made from its key.
 */
public class AudioCacheMap {

    /**
     * Told when an evicted item's file was deleted, or could not be.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A download is written here, next to its file, until it is complete.
     */
    static final String PARTIAL_SUFFIX = ".part";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                if (eldest.getValue().flag) {
                    String path = getFilePath(eldest.getKey());
                    File file = new File(path);
                    boolean success = !file.exists() || file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean isItemPresent(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item, or an empty one for a key that is not present.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPartialPath(String key, String path) {
        item(key).partialPath = path;
    }

    public synchronized String getPartialPath(String key) {
        return getItem(key).partialPath;
    }

    /**
     * True when the item's file is recorded as downloaded; the file itself may be gone.
     */
    public synchronized boolean hasCachedFile(String key) {
        return getItem(key).flag;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "TamilRadiosHub").getAbsolutePath();
    }

    public String getFilePath(String key) {
        try {
            return new File(getDirectory(), URLEncoder.encode(key, "UTF-8")).getAbsolutePath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String createPartialPath(String key) {
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    /**
     * Takes in the other map's items, which replace items of the same key here.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /**
     * Writes the items, oldest first, to the file as JSON.
     */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("flag", item.flag)
                            .put("progress", item.progress)
                            .put("partialPath", item.partialPath));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file written by save into a new map of the given size. A missing file throws
     * FileNotFoundException; one that holds no cache map throws IOException.
     */
    public static AudioCacheMap load(File file, int size) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.status = CacheItem.ItemStatus.valueOf(json.getString("status"));
                item.flag = json.getBoolean("flag");
                item.progress = json.getInt("progress");
                item.partialPath = json.getString("partialPath");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Returns the item of the key, created when it is absent.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
