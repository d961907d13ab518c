/*
 * Serves playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. It records a LoadStatus in a field and in private
 * SharedPreferences, where the static isLoading, isExpanding and isSaving helpers read it. A load
 * reads a saved file, rejects it when too old and makes it the static current playlist. An expand
 * rebuilds that playlist from four string-array resources and may save the result, and a save
 * writes it out, so both need a current playlist first. A cancel request flags the running loader
 * or expander without waiting in the queue.
 */
package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelridex.tamilradioshub.Playlist.PlaylistExpander;
import com.pelridex.tamilradioshub.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1579762881_aca55efded_PlaylistManager extends IntentService {
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it can take effect while the
     * worker thread is still busy with an earlier request.
     */
    static final String ACTION_CANCEL;
    public static final String ACTION_EXPAND;
    static final String ACTION_LOAD;
    static final String ACTION_SAVE;
    static final String BROADCAST_ERROR;
    public static final String BROADCAST_PLAYLIST_EXPANDED;
    static final String BROADCAST_PLAYLIST_LOADED;
    static final String BROADCAST_PLAYLIST_NOT_LOADED;
    static final String BROADCAST_PLAYLIST_SAVED;
    /**
     * Static, so it persists between service instances while the process lives. It is replaced
     * after a successful load or expand, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;
    public static final String EXTRA_DESCRIPTIONS_RES_ID;
    public static final String EXTRA_FILENAME;
    public static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_MAX_AGE_MILLISECS;
    public static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_STATUS;
    public static final String EXTRA_TITLES_RES_ID;
    public static final String EXTRA_TRACK_TYPES_RES_ID;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing in this class clears it again, so once set, every later load and
     * expand in this instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the current request are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Latest status. setStatus mirrors it to SharedPreferences under the key STATUS, and
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static {
        // Every ACTION_ and BROADCAST_ string starts with the prefix returned by getActionPrefix;
        // the EXTRA_ keys use a shorter prefix without the activity name.
        ACTION_LOAD = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.action.LOAD";
        ACTION_EXPAND = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.action.EXPAND";
        ACTION_SAVE = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.action.SAVE";

        ACTION_CANCEL = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.action.CANCEL";
        BROADCAST_PLAYLIST_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_SAVED = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_EXPANDED = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        BROADCAST_PLAYLIST_NOT_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_ERROR = "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.broadcast.ERROR";

        EXTRA_FILENAME = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID";

        EXTRA_MAX_AGE_MILLISECS = "com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = "com.pelridex.tamilradioshub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS";

        EXTRA_FILES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    public Shoutcastradio_1579762881_aca55efded_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1579762881_aca55efded_PlaylistManager");
    }

    /**
     * Builds an explicit load request. Its maximum age of 0 disables the age check in
     * loadPlaylist, so any saved file is accepted; a load intent without that extra gets one day
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579762881_aca55efded_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting a status that says why. A cancel leaves
     * the status at LOADING for onHandleIntent to handle. The value of now is taken before load
     * runs, so the time spent reading does not count toward the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Stored in the field before loading starts so that a cancel from onStartCommand or
        // onDestroy can reach it while load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }

                    final Playlist playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);

                    // The service is told about the playlist before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A file that holds no playlist is ERROR_LOADING; a cancel is reported by the
                // caller.
                if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers can tell
                // the two apart through EXTRA_STATUS.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance even
     * after the service has stopped, and gives UNKNOWN when nothing has been stored yet. A stored
     * name that is not a LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus loadStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String name = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(name);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1579762881_aca55efded_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist and broadcasts SAVED. If the playlist is null, the filename is null or
     * empty, or the write throws IOException, it sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field, so a later cancel flags this save's loader; onDestroy
            // leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes in this class pass through here, keeping the field and the stored value
     * in step for the static queries.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final LoadStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.pelridex.tamilradioshub.Shoutcastradio_1579762881_aca55efded.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows the setStatus call.
                editor.commit();
            }
        }

    }

    /**
     * Sent for every failure and cancel. The status name is the only extra always present, so
     * receivers read it to tell, say, CANCELLED_LOADING from ERROR_SAVING.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return LoadStatus.EXPANDING == loadStatus(context);
    }

    static boolean isLoading(final ContextWrapper context) {
        final LoadStatus status = loadStatus(context);
        return LoadStatus.LOADING == status || LoadStatus.EXPANDING == status;
    }

    /**
     * EXPANDING counts here as it does in isLoading, so during an expand all three helpers return
     * true.
     */
    static boolean isSaving(final ContextWrapper context) {
        final LoadStatus status = loadStatus(context);
        return LoadStatus.SAVING == status || LoadStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a write in progress is left to
        // finish; a running load is flagged as cancelled instead.
        if (status != LoadStatus.SAVING && loader != null && loader.isRunning()) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request without a
                // filename shows as loading until it fails.
                this.setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // A result is reported only if no cancel was flagged on the service, the
                    // loader or the expander field. Otherwise even a playlist that loaded becomes
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // NOT_LOADED carries the status that loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else {
                String playlistId;
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(LoadStatus.EXPANDING);
                    // The local copy keeps this branch working on one playlist even if
                    // setCurrentPlaylist is called meanwhile.
                    final Playlist currentPlaylist = Shoutcastradio_1579762881_aca55efded_PlaylistManager.currentPlaylist;
                    if (currentPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    playlistId = currentPlaylist.id;
                    // All four ids default to 0 when absent, so the caller must supply them;
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Playlist expanded;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }

                    // A cancel that arrived before expansion stops here, before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        expanded = null;
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // Assigned to the field before building so that a cancel can reach it
                            // during addTracks and build.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(playlistFilesId);
                                titles = resources.getStringArray(playlistTitlesId);
                                descriptions = resources.getStringArray(playlistDescriptionId);
                                trackTypes = resources.getStringArray(playlistTrackTypesId);
                                // The new playlist keeps the current playlist's id, title and
                                // these four fields, while its tracks come from the four resource
                                // arrays.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancel that lands while building is caught here after build returns, and
                    // the built result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so later expand or save requests use it.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save sends its own SAVED or error broadcast after EXPANDED, leaving
                        // the status at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }
                else if (ACTION_SAVE.equals(action)) {
                    this.setStatus(LoadStatus.SAVING);
                    // The static current playlist is saved, so a save with nothing loaded or
                    // expanded reports ERROR_SAVING.
                    Playlist playlist = currentPlaylist;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    this.savePlaylist(playlist, filename);
                } else {
                    // CANCEL is handled in onStartCommand
                }
            }
        }

    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel act while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf requests that the service stop, which leads to onDestroy and its own
                // cancel of anything still running.
                stopSelf();
            }

            // The cancel intent is still queued, but onHandleIntent matches none of its actions
            // for it and does nothing.
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
