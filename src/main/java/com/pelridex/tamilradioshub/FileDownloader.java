/*
 * Downloads one URL to one file path per request on the service's worker thread. It writes into
 * the path plus PARTIAL_SUFFIX and renames that file to the path only after the last byte. Each
 * step goes out as a local broadcast named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * and each broadcast carries all the request's extras. Cancelling works through cancelTimes, which
 * both threads share: onStartCommand records a time for each URI on the main thread, and the
 * worker compares each request's TIMESTAMP with it before, during and after the transfer.
 */
package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, through a partial file that is
 * renamed when complete, and reports each step as a local broadcast. CANCEL is acted on in
 * onStartCommand, so it reaches the download that is running; it cancels every request for its URI
 * made at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pelridex.tamilradioshub.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelridex.tamilradioshub.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelridex.tamilradioshub.extra.";
    /**
     * The minimum gap between PROGRESS broadcasts, so a fast transfer sends about four a second at
     * most.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the latest cancel of each URI.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while queued
        // intents wait for the running download, so recording the cancel here lets the loop that
        // is already reading bytes see it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // Each cancel replaces the URI's stored time; without a TIMESTAMP extra it uses
                // now, which cancels every request for that URI stamped before it.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            return;
        }
        File file = new File(toPath);
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        // A request cancelled while it waited in the queue is reported without opening a
        // connection.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // When the file is already there and OVERWRITE is unset, the request counts as done
        // without using the network, right after its DOWNLOADING broadcast.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the refused list must hold lowercase types without parameters.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Refused content type " + type + ": " + fromUri);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            // The partial file lies in the same folder, so this call creates the folder for both
            // files.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // A cancel seen after a read stops the loop before that chunk is written.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after one at
                    // 1000 ms, a chunk at 1100 ms is skipped and one at 1250 ms sends.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        // Only a copy gets the byte counts, so later broadcasts built from the
                        // request carry none.
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // This is checked again because the loop also ends at end of stream; a cancelled
            // transfer discards its partial file and is never renamed.
            if (isCancelled(intent)) {
                partial.delete();
                broadcast(intent, "CANCELLED");
            } else if (partial.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                error(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any connection, read or write failure removes the partial file before reporting.
            partial.delete();
            error(intent, "Unable to download " + fromUri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request without TIMESTAMP reads 0, so any cancel of its URI cancels it; otherwise a
        // request stamped 1000 is cancelled by a cancel at 1500 but not by one at 900.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message), "ERROR");
    }

    /**
     * Sends the request's extras (URI, path, cache file name, autoplay) under the given broadcast.
     */
    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
