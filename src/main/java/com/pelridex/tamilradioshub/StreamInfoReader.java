package com.pelridex.tamilradioshub;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a station's URL on a worker thread: resolves an .m3u or .pls playlist to its first http
 * stream, and reads the ICY metadata of that stream. Results are delivered on the main thread,
 * and not at all once the reader is cancelled.
 */
public class StreamInfoReader {

    /**
     * Gets the stream of a station. onError may come first (-1 connection or HTTP error, -2 a
     * playlist entry skipped, -3 no playable stream); onStreamInfo always comes last, with null
     * when there is no stream.
     */
    public interface DataListener {
        void onStreamInfo(StreamInfo streamInfo);

        void onError(String message, int code);
    }

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void read(final String url, final DataListener listener) {
        new Thread(() -> {
            StreamInfo info = resolve(url, listener);
            post(() -> listener.onStreamInfo(info));
        }).start();
    }

    /**
     * Gives callback the track the station plays, or runs noInfo when its stream sends no ICY
     * metadata, or failed when it can't be read.
     */
    public void readTrackInfo(final String url, final ResultCallback callback, final Runnable noInfo,
                              final Runnable failed) {
        new Thread(() -> {
            StreamInfo info = resolve(url, null);
            try {
                if (info == null) {
                    throw new IOException("No stream for " + url);
                }
                TrackInfo trackInfo = readIcyTitle(info.url);
                post(trackInfo == null ? noInfo : () -> callback.onResult(trackInfo));
            } catch (IOException e) {
                post(failed);
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (!cancelled) {
                runnable.run();
            }
        });
    }

    private void error(DataListener listener, String message, int code) {
        if (listener != null) {
            post(() -> listener.onError(message, code));
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * A URL that is no playlist is taken as the stream itself.
     */
    private StreamInfo resolve(String url, DataListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(listener, "HTTP " + code + " from " + url, -1);
                return null;
            }
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            String path = new URL(url).getPath().toLowerCase(Locale.ROOT);
            boolean pls = path.endsWith(".pls") || type.contains("scpls");
            if (!pls && !path.endsWith(".m3u") && !type.contains("mpegurl")) {
                return new StreamInfo(url);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String entry = line.trim();
                    if (pls) {
                        entry = entry.toLowerCase(Locale.ROOT).startsWith("file") && entry.contains("=")
                                ? entry.substring(entry.indexOf('=') + 1).trim() : "";
                    }
                    if (entry.isEmpty() || entry.startsWith("#")) {
                        continue;
                    }
                    String scheme = entry.toLowerCase(Locale.ROOT);
                    if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
                        return new StreamInfo(entry);
                    }
                    error(listener, "Skipped " + entry, -2);
                }
            }
            error(listener, "No playable stream in " + url, -3);
        } catch (IOException e) {
            error(listener, "Unable to connect to " + url + ": " + e.getMessage(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns null when the stream sends no icy-metaint. StreamTitle 'Artist - Title' is split at
     * the first " - "; without one, it is all title.
     */
    private static TrackInfo readIcyTitle(String streamUrl) throws IOException {
        HttpURLConnection connection = open(streamUrl);
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            Matcher matcher = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
            String streamTitle = matcher.find() ? matcher.group(1) : "";
            int dash = streamTitle.indexOf(" - ");
            if (dash < 0) {
                return new TrackInfo("", streamTitle.trim(), "");
            }
            return new TrackInfo(streamTitle.substring(0, dash).trim(),
                    streamTitle.substring(dash + 3).trim(), "");
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
