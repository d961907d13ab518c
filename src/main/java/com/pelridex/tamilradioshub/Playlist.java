/*
 * Holds a station list with its id, its title and its optional description, author, category and
 * artwork, plus two helpers that produce one. PlaylistLoader writes a playlist and its save time
 * to an app-private file as one JSON object and reads it back. PlaylistExpander builds a new
 * playlist from parallel arrays of station fields. Both keep a LoadState that another thread may
 * set to CANCELLED; neither ever leaves that state afterwards, so later work is skipped or its
 * outcome is not recorded.
 */
package com.pelridex.tamilradioshub;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of stations with its own id, title and descriptive fields. The playlist managers load it
 * from and save it to an app-private file with PlaylistLoader, and build it from string arrays with
 * PlaylistExpander.
 */
public class Playlist {
    /**
     * Required: a saved playlist without an id fails to load.
     */
    public final String id;
    public final String title;
    /**
     * The descriptive fields may be null; save leaves a null one out of the file, and load gives
     * null back for it.
     */
    public String description;
    public String author;
    public String category;
    public String artwork;
    /**
     * Filled in place, and save and load keep its order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file: the save time, then the playlist, as JSON.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from other threads; a cancelled loader stays cancelled.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Null on a loader made without a playlist until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file of that name. A missing file throws FileNotFoundException; a
         * file that holds no playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once without throwing; any other state, including DONE
            // or FAILED, may run again.
            if (!begin()) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops early on a cancel; the partial text is still parsed, but end keeps
                // the state at CANCELLED whatever the result.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                end(LoadState.FAILED);
                // A missing or unreadable file marks the loader failed and is also thrown to the
                // caller.
                throw e;
            }
            try {
                JSONObject file = new JSONObject(text);
                timestamp = file.getLong("timestamp");
                playlist = fromJson(file.getJSONObject("playlist"));
                end(LoadState.DONE);
            } catch (JSONException e) {
                // Bad content is not thrown, so callers learn of it only through hasFailed; a
                // failure in the playlist part leaves timestamp already updated and playlist
                // unchanged.
                end(LoadState.FAILED);
            }
        }

        /**
         * Returns the playlist last loaded or given to the constructor; a failed load leaves it as
         * it was.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time to the app's private file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", toJson(playlist));
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                // JSON errors are rethrown as IOException, so callers handle only one failure
                // type.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * A final state never replaces CANCELLED, so a cancel made while work runs stays in place.
         */
        private void end(LoadState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /**
         * JSONObject.put with a null value stores no key, so null fields are absent from the file.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * optString with a null fallback turns absent fields back into null; id, tracks and each
         * track's url are read with get methods, so if any is absent JSONException is thrown and
         * the load fails.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist with the given id and title, the four descriptive fields and one track
     * per entry of the station arrays. It can be cancelled from another thread while it adds them.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are read in parallel by index, so titles, descriptions and trackTypes need at
         * least files.length entries; each call appends and returns this. With three files and a
         * cancel after the first is added, one track stays and the state remains CANCELLED.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            return this;
        }

        /**
         * State is not checked, so a cancelled or unfinished expansion still builds a playlist
         * from whatever tracks were added.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * No method sets another state after this, so later addTracks calls add nothing.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
