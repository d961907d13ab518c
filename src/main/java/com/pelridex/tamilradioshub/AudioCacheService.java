/*
 * Keeps the cache map (AudioCacheMap) for one named cache file and lets other app components
 * download, delete and query cached audio through it. Saving and loading run in separate
 * AudioCacheSaver and AudioCacheLoader services, downloads run in FileDownloader, and four
 * local-broadcast receivers apply their results to currentMap. Maps pass between this service and
 * those services through the static caches table keyed by filename. A change counts as unsaved
 * while lastChangeTime is later than lastSaveTime. A counter of foreground holds decides when to
 * save and leave the foreground. onCreate must run first, because it sets broadcastManager, which
 * every receiver and broadcast helper uses.
 */
package com.pelridex.tamilradioshub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it as AudioCacheApi through the ServiceBinder returned by onBind, and
 * started intents reach it through onStartCommand; both paths act on currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Action to save the cache
    public static final String ACTION_SAVE_CACHE = "com.pelridex.tamilradioshub.AudioCache.action.SAVE_CACHE";
    // Action to load the cache
    public static final String ACTION_LOAD_CACHE = "com.pelridex.tamilradioshub.AudioCache.action.LOAD_CACHE";
    // Broadcast from this service when a file is saved
    public static final String BROADCAST_ACTION_CACHE_SAVED = "com.pelridex.tamilradioshub.AudioCache.broadcast.SAVED";
    // Broadcast from this service when a file is loaded
    public static final String BROADCAST_ACTION_CACHE_LOADED = "com.pelridex.tamilradioshub.AudioCache.broadcast.LOADED";
    // Broadcast from this service when a download starts
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.pelridex.tamilradioshub.AudioCache.broadcast.DOWNLOADING";
    // Broadcast from this service when a download completes
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.pelridex.tamilradioshub.AudioCache.broadcast.DOWNLOADED";
    // Broadcast from this service when the file is already in the cache
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE
            = "com.pelridex.tamilradioshub.AudioCache.broadcast.ALREADY_IN_CACHE";
    // Broadcast from this service when a delete completes
    public static final String BROADCAST_ACTION_DELETED = "com.pelridex.tamilradioshub.AudioCache.broadcast.DELETED";
    // Broadcast from this service when a save, load, download, etc goes into an error
    public static final String BROADCAST_ACTION_ERROR = "com.pelridex.tamilradioshub.AudioCache.broadcast.ERROR";
    // Broadcast from this service when a save, load, download, etc is cancelled
    public static final String BROADCAST_ACTION_CANCELLED = "com.pelridex.tamilradioshub.AudioCache.broadcast.CANCELLED";
    // Broadcast from this service when a status changes
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.pelridex.tamilradioshub.AudioCache.broadcast.STATUS_CHANGE";
    // Start downloading a file
    public static final String ACTION_DOWNLOAD = "com.pelridex.tamilradioshub.AudioCache.action.DOWNLOAD";
    /**
     * onStartCommand accepts this action but does nothing for it.
     */
    public static final String ACTION_SET_ITEM = "com.pelridex.tamilradioshub.AudioCache.action.SET_ITEM";
    // Delete the cached file
    public static final String ACTION_DELETE = "com.pelridex.tamilradioshub.AudioCache.action.DELETE";

    /**
     * Names a cache file in save and load requests; the saver and loader echo it back, and their
     * receivers compare it with savingFilename or loadingFilename.
     */
    public static final String EXTRA_FILENAME =
            "com.pelridex.tamilradioshub.extra.FILENAME";
    /**
     * With ACTION_SAVE_CACHE, true skips the save when hasUnsavedChanges is false; absent or false
     * saves unconditionally.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.pelridex.tamilradioshub.extra.ONLY_IF_CHANGED";
    /**
     * Set by queueMerge on loader requests; loader broadcasts carrying it as true take the merge
     * path in AudioCacheLoaderReceiver instead of replacing the current file.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.pelridex.tamilradioshub.extra.MERGE_AND_DELETE";
    /**
     * The key of a cache item, which is also the URI it is downloaded from.
     */
    public static final String EXTRA_FROM_URI =
            "com.pelridex.tamilradioshub.extra.FROM_URI";
    /**
     * Local path of the downloaded file, as reported by the downloader and relayed in DOWNLOADING,
     * DOWNLOADED and DELETED broadcasts.
     */
    public static final String EXTRA_TO_PATH =
            "com.pelridex.tamilradioshub.extra.TO_PATH";
    public static final String EXTRA_STATUS =
            "com.pelridex.tamilradioshub.extra.STATUS";
    /**
     * Holds the item key in status and delete-error broadcasts, but the downloader-error path puts
     * the error text here instead.
     */
    public static final String EXTRA_FILE =
            "com.pelridex.tamilradioshub.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.pelridex.tamilradioshub.extra.ERROR_MESSAGE";

    /**
     * onCreate creates this channel on API 26 and later, and getNotificationBuilder posts to it.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * The file whose map is currentMap. startDownload tags each download with it, which is how
     * FileDownloaderReceiver tells whether a result belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Save in flight; startSaving ignores a second request for the same name until a SAVED,
     * CANCELLED or ERROR reply clears it.
     */
    private String savingFilename;
    /**
     * Load in flight; loadFile ignores repeat requests for the same name until the loader replies
     * or a plain load completes.
     */
    private String loadingFilename;
    /**
     * A load to start once the save in flight ends; the saver receiver starts it, and loadFile
     * clears it when it loads the same name.
     */
    private String pendingFilename = "";
    /**
     * Bumped by every status change and by each completed load or merge. Example: a change at 1000
     * and a save started at 1200 that succeeds leave nothing unsaved; a change at 1300 during that
     * save still counts, since 1300 > 1200.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save in flight started; lastSaveTime takes it once that save succeeds.
     */
    private long saveStartTime;
    /**
     * Counts open foreground holds. Example: two queued downloads make it 2; the first ending
     * drops it to 1 and the notification stays; the second drops it to 0, which saves if needed
     * and calls stopForeground. It is clamped at 0 so extra ends cannot push it negative.
     */
    private int foregroundCount;

    /**
     * Keys of downloads started or reported here that have not ended; set back to null when it
     * empties, so null means none and isPendingDownload checks for it.
     */
    private Set<String> downloadingKeys;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update overwrites the text and progress of the one
     * shared notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, receives each status change after the local broadcast is sent.
     */
    private AudioCacheApi.StatusListener externalListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; all receivers are registered on it, so they only hear broadcasts sent
     * inside this app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. putCache creates it lazily as a
     * ConcurrentHashMap; it maps cache filenames to their maps, and startSaving stores a map here
     * before starting the saver.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * An event updates currentMap only when its tagged cache filename is currentFilename or its
     * key is already in currentMap; other events are ignored, except DOWNLOADED, which is passed
     * to AudioCacheUpdater for the other file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.pelridex.tamilradioshub.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started while another cache file was current, and also when the
            // downloader sent no filename.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(
                    currentFilename);
            if ("com.pelridex.tamilradioshub.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Records the download as running and adds it to downloadingKeys, so a later end
                // event can release the foreground hold for it.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isItemPresent(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.pelridex.tamilradioshub.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.isItemPresent(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets the same flag that deleteCachedFile clears once the file is gone,
                        // and that startDownload checks through hasCachedFile.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.pelridex.tamilradioshub.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // A PendingIntent cancelled by its creator throws CanceledException;
                            // it is ignored so the bookkeeping below still runs.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.pelridex.tamilradioshub.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Read before the key is removed, because isPendingDownload looks at
                        // downloadingKeys, which the next lines change.
                        boolean inProgress = isCurrent || isPendingDownload(fromUri);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each tracked download took one hold in startDownload, so it releases
                        // exactly one; the map is saved before stopForeground while the service is
                        // still in the foreground.
                        if (inProgress) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The item belongs to a different cache file's map, so AudioCacheUpdater is
                    // started to record it there; its replies arrive at AudioCacheUpdaterReceiver.
                    // This also runs when the key happened to be in currentMap.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.pelridex.tamilradioshub.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // intent, so the updater can echo them back; the puts below then
                                // set the exact keys the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.pelridex.tamilradioshub.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updaterIntent.putExtra("com.pelridex.tamilradioshub.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.pelridex.tamilradioshub.extra.PATH", toPath);
                            // On API 26 and later ContextCompat uses startForegroundService, which
                            // requires the started service to call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isItemPresent(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.pelridex.tamilradioshub.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.pelridex.tamilradioshub.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown. Example: "/x/cache/ep12.mp3" gives
                    // "ep12.mp3"; "C:\a\b.mp3" has no '/' and falls back to '\', giving "b.mp3";
                    // "b.mp3" has neither, so the whole string is used.
                    String filename = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = toPath.substring(pos + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The byte counts are cast to int, as setProgress requires; missing extras
                    // default to 0 for both.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This id equals NOTIFICATION_ID, so the update replaces the foreground
                    // notification posted by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.pelridex.tamilradioshub.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isItemPresent(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    // The hold is released only for downloads this service tracked; downloads
                    // tagged with another file and not in downloadingKeys change only the item
                    // status.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentMap.isItemPresent(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader-supplied message goes out under EXTRA_FILE rather than
                    // EXTRA_ERROR_MESSAGE; without one, the generic broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map made current, so deletions the map performs report back as DELETED
     * broadcasts or as an error naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Only replies naming savingFilename count; any other reply is stale and ignored. Every
     * counted outcome clears savingFilename, so the same file can be saved again, and then starts
     * any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, to the time it started, so
                    // changes made while it ran still count as unsaved. After a cancel or error the
                    // changes still count as unsaved, and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile clears pendingFilename itself when it starts that load; the
                        // following reset covers the case where loadFile skipped it because the
                        // same name was already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    // queueMerge never sets loadingFilename, so the merge path leaves it
                    // untouched, and lastChangeTime is bumped only when the merge happened.
                    if (mergeAndDelete) {
                        if (mergeAndReloadFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchToFile with isLoaded true folds the present items into the loaded
                        // map. If no map is cached under this name, it calls loadFile for it,
                        // which does nothing while loadingFilename still holds the same name,
                        // since that is cleared only afterwards.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marks the combined map as unsaved so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Records the missing file so queueMerge skips it from then on; this path reports
                // nothing to listeners.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Errors on the merge path are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads that finished under a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.tamilradioshub.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.pelridex.tamilradioshub.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.pelridex.tamilradioshub.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.pelridex.tamilradioshub.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // When true, downloadingKeys is known to be non-null, so the remove below
                    // needs no null check.
                    boolean inProgress = isPendingDownload(key);
                    if (inProgress) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                        broadcastDownloaded(key, filename);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The completion is broadcast even for keys this service was not tracking,
                        // but no hold is released.
                        broadcastDownloaded(key, filename);
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.tamilradioshub.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean inProgress = isPendingDownload(key);
                    if (inProgress) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.tamilradioshub.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean inProgress = isPendingDownload(key);
                    if (inProgress) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Field initializers run in text order, so deleteListener above is already set here; onCreate
     * attaches statusListener afterwards.
     */
    private AudioCacheMap currentMap
            = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to each map made current. Every status change marks the map as unsaved, broadcasts
     * the change, then forwards it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    // Id of the download progress notification
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally set currentMap already; it is replaced only when it
        // is null or the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this, status changes in the first map would neither broadcast nor mark the map
        // as unsaved.
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listen for downloader notifications
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelridex.tamilradioshub.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelridex.tamilradioshub.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelridex.tamilradioshub.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelridex.tamilradioshub.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.tamilradioshub.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Listen for audio cache saver notifications
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        intentFilter);
                // Starts with no save in flight, so the first startSaving is not blocked by a
                // leftover name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Listen for audio cache loader notifications
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        intentFilter);
                // Starts with no load in flight, so loadFile accepts the first request.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Listen for audio cache updater notifications
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.tamilradioshub.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies to the final save below are not received here.
     * savingFilename is cleared first so startSaving is not blocked, and the map it stores in the
     * static caches stays reachable after this instance is gone. currentMap is detached only after
     * that save has been handed off.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any current changes
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Starting with this action only creates the service; no work is done.
        if (action.equals("com.pelridex.tamilradioshub.AudioCache.action.START")) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFilename; if that is empty too,
            // startSaving ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,
                    false);
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 500, nothing
            // is saved; without the extra the save always goes ahead.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Falls back to currentFilename the same way; with no name at all, loadFile does
            // nothing.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing is done for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(
                    "com.pelridex.tamilradioshub.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.pelridex.tamilradioshub.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.pelridex.tamilradioshub.extra.AUTOPLAY_INTENT");
            // autoPlay is passed on as playImmediate, and the intent is forwarded to the
            // downloader, which returns it for AutoPlay handling.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored, so there is never an
     * entry under an empty name.
     */
    public static void putCache(String filename, AudioCacheMap values) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (values != null) {
                    caches.put(filename, values);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any putCache has created the
     * table.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            map = caches.get(filename);
        }
        return map;
    }

    /**
     * Static and given a Context so the loader receiver can call it. The flag is stored under
     * "notfound_" plus the filename in the "AudioCacheService" preferences, where queueMerge reads
     * it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true only when the loader left a map for this file in caches and the file is not the
     * current one. The current items are merged into the loaded map, which becomes current and is
     * stored under currentFilename. The merged file is then deleted from disk, flagged not found
     * and dropped from caches, so it is merged only once.
     */
    private boolean mergeAndReloadFile(String filename) {
        boolean merged = false;
        if (filename != null && filename.length() > 0
                && !filename.equals(currentFilename)) {

            AudioCacheMap map = getCache(filename);
            if (map != null) {
                merged = true;
                // Merge the current items into the loaded map and make it current
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != currentMap && currentMap != null) {
                        map.merge(currentMap);
                    }
                    currentMap = map;
                    putCache(currentFilename, currentMap);
                }

                // Delete the file
                File cacheFile = getFileStreamPath(filename);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(path);
                }

                markNotFound(this, filename);

                // Remove the item from the caches
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
            }
        }
        return merged;
    }

    /**
     * With no cached map for the name, a new empty map becomes current and a load is requested to
     * fill it. With a cached map, the old current items are merged into it only when isLoaded is
     * true. Example: setCurrentFile("b") while "a" is current passes false, so "a"'s items are not
     * copied into "b". currentFilename is updated last in both branches.
     */
    private void switchToFile(String filename, boolean isLoaded) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            putCache(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (isLoaded && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Saves only the current file; nothing happens while currentFilename is empty, since
     * startSaving rejects empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * A request for the file already being saved is dropped. The map is stored in caches under the
     * filename before the saver starts, and saveStartTime is recorded for the SAVED reply to copy
     * into lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Package-private and final. It starts the loader with plain startService, unlike the saver
     * and updater, which are started as foreground services.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME,
                    filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT and is sent through broadcastManager, so it
     * reaches only local receivers whose filters include that category.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no key or message, so listeners cannot tell which operation failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE, unlike the
     * downloader-error path, which puts the text under EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so receivers can rebuild it with
     * ItemStatus.valueOf.
     */
    private void broadcastStatusChange(String filename, CacheItem.ItemStatus newStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is already on disk and no download is queued.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond the last successful save started
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each call adds one hold. Every tracked download's end, or a request that queues none,
     * decrements it once.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Releases a hold taken by startForegroundNotification for a request that queued no download.
     */
    private void stopForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Created once with the application context; later callers only change the content text and
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * The set is created lazily, and adding a key twice leaves one entry, so the DOWNLOADING
     * broadcast re-adding a key already added by startDownload is harmless.
     */
    private void addDownloading(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);
    }

    /**
     * Null keys and a null set both read as not pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri);
    }

    /**
     * An empty name is ignored, and the same name as the current file does nothing. With no
     * current name yet, switchToFile merges the unnamed items into the file's map. Otherwise the
     * current map is stored and saved under its old name before switching without a merge. If
     * currentMap is null, it switches straight away.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                putCache(currentFilename, currentMap);
                saveFile(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file so its items can be folded into the current map
     * by mergeAndReloadFile. Files flagged not found by markNotFound and the current file itself
     * are skipped.
     */
    public final void queueMerge(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    isNotFound = prefs.getBoolean(key, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Like the other item setters below, a no-op once onDestroy has set currentMap to null; status
     * changes reach statusListener through the map.
     */
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(key, progress, status);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String key) {
        boolean isPresent = false;
        if (currentMap != null) {
            isPresent = currentMap.isItemPresent(key);
        }
        return isPresent;
    }

    public final boolean hasCachedFile(String key) {
        boolean hasFile = false;
        if (currentMap != null) {
            hasFile = currentMap.hasCachedFile(key);
        }
        return hasFile;
    }

    @Override
    public final String getFilePath(String key) {
        // The path getters below return the empty string when there is no map.
        String path = "";
        if (currentMap != null) {
            path = currentMap.getFilePath(key);
        }
        return path;
    }

    @Override
    public final String getDirectory() {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getDirectory();
        }
        return path;
    }

    @Override
    public final String getPartialPath(String key) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getPartialPath(key);
        }
        return path;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the file is already cached, already downloading or newly queued, and false
     * when there is no map, the key is empty, or the device is offline. A hold is taken first so
     * the notification is shown at once. Each early exit releases it, and a queued download keeps
     * it until a downloader or updater end event releases it.
     */
    @Override
    public final boolean startDownload(final String key, final boolean overwrite, boolean playImmediate,
                                       final PendingIntent autoPlayIntent) {
        // A second request for a pending key takes no new hold and starts no second download.
        if (isPendingDownload(key)) {
            // Already downloading, need to do nothing
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        // Create a service call to download the file
        if (currentMap != null && key != null && key.length() > 0) {
            // Reuses the file only when the map says it is cached and the file still exists;
            // otherwise it falls through and downloads again.
            if (!overwrite && currentMap.hasCachedFile(key)) {
                String path = currentMap.getFilePath(key);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            // Only attempt a download if there is a chance of downloading online
            if (NetworkChecker.isOnline()) {
                currentMap.setStatus(key, CacheItem.ItemStatus.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                // The partial path is created and stored in the map before the downloader starts,
                // while TO_PATH below is the final file path.
                String path = currentMap.createPartialPath(key);
                currentMap.setPartialPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(key));
                intent.putExtra("com.pelridex.tamilradioshub.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelridex.tamilradioshub.extra.AUTOPLAY", playImmediate);
                // Tags the download with the current cache file; FileDownloaderReceiver compares
                // this tag to set isCurrent.
                intent.putExtra("com.pelridex.tamilradioshub.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pelridex.tamilradioshub.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.pelridex.tamilradioshub.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.pelridex.tamilradioshub.extra.OVERWRITE", overwrite);
                // Responses of type text/html are listed as unacceptable, alongside the audio
                // Accept header above.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.pelridex.tamilradioshub.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(intent);
                // Recorded only after startService returns, so end events for this key release the
                // hold taken above.
                addDownloading(key);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Returns true when the map lists a cached file for the key, even if the file is already
     * missing or its path is empty; as written, it also requires NetworkChecker.isOnline. A
     * missing file clears the flag at once, and an existing one is deleted asynchronously, with
     * the callback updating the map and broadcasting the outcome.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean inProgress = false;
        if (currentMap != null && key != null && key.length() > 0
                && NetworkChecker.isOnline()) {
            if (currentMap.hasCachedFile(key)) {
                inProgress = true;
                // Create a file deletion task
                final String path = currentMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentMap.setFlag(key, false);
                                    currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentMap.setFlag(key, false);
                        currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                    }
                }
            }
        }
        return inProgress;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL request. The downloader's CANCELLED
     * broadcast then sets the status and releases the hold in FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.ItemStatus status = currentMap.getStatus(key);
            if (status == CacheItem.ItemStatus.QUEUED
                    || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.pelridex.tamilradioshub.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.pelridex.tamilradioshub.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelridex.tamilradioshub.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

}
