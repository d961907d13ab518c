/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Each step records its progress through
 * setStatus. That keeps a volatile copy for this instance and also stores the name in
 * SharedPreferences, so static helpers such as getStatus and isExpanding can read it from other
 * components. A successful load goes to AudioService and into the static currentPlaylist. An
 * expand reads currentPlaylist, builds a larger playlist from four string-array resources,
 * replaces currentPlaylist and may then save it. A cancel intent is caught in onStartCommand on
 * the main thread, which sets flags that the worker checks after loading and after expanding.
 */
package com.pelridex.tamilradioshub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1579763323_764c07a295_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; getPackagePrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String PACKAGE_PREFIX = "com.pelridex.tamilradioshub.Shoutcastradio_1579763323_764c07a295.PlaylistManager.";

    /**
     * SharedPreferences file in which saveStatus keeps the status name under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.pelridex.tamilradioshub.Shoutcastradio_1579763323_764c07a295.PlaylistManager";

    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. A load uses this only when its intent lacks the max-age
     * extra; createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;

    // Extra keys use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelridex.tamilradioshub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives each service instance. The load and expand handlers and the static
     * getter and setter all read and write this one reference.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the expander the worker
     * is currently using.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced by each load and save; onStartCommand and onDestroy mark whichever loader is
     * current as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status set; sendErrorBroadcast and the not-loaded broadcast read
     * it for EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Shoutcastradio_1579763323_764c07a295_PlaylistManager()
    {
        super("Shoutcastradio_1579763323_764c07a295_PlaylistManager");
    }

    /**
     * Builds a load request for filename with max age 0, so any stored playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579763323_764c07a295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts the stored playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A loader
     * failure is ERROR_LOADING; a cancel leaves status unchanged for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader == null)
        {
            return null;
        }
        try
        {
            // The time is taken before the read, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            boolean loaderCancelled = loader.isCancelled();
            if(loaderCancelled || loader.hasFailed())
            {
                if(!loaderCancelled)
                    setStatus(LoadStatus.ERROR_LOADING);
                return null;
            }
            // Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old give age 90,000,000,
            // so the result is STALE. A timestamp in the future gives a negative age and is also
            // STALE. A maxAgeMillis of 0 or less skips the check.
            long age = now - loader.timestamp;
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(LoadStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // Kept apart from ERROR_LOADING so receivers can tell a missing file from one that
            // could not be read.
            setStatus(LoadStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Reached only after an IOException other than FileNotFoundException.
        setStatus(LoadStatus.ERROR_LOADING);
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component. A missing key gives UNKNOWN.
     * valueOf throws if the stored name no longer matches a LoadStatus constant, so renaming a
     * constant breaks this.
     */
    static LoadStatus getStatus(ContextWrapper contextwrapper)
    {
        LoadStatus playliststatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            return LoadStatus.valueOf(sharedpreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        } else
        {
            return playliststatus;
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename. A null playlist, a null or empty filename, or an IOException
     * leads to ERROR_SAVING plus an error broadcast. Success leads to SAVED plus a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set here too, so the expand-then-save path also shows it. onDestroy leaves
            // the loader alone while the status is SAVING.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Announces a finished save, carrying the filename, to local receivers only.
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    /**
     * commit writes synchronously, so the new status is stored by the time setStatus returns.
     */
    private void saveStatus(String key, LoadStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedpreferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if(editor == null)
        {
            return;
        } else
        {
            editor.putString(key, playliststatus.name());
            editor.commit();
            return;
        }
    }

    /**
     * Carries the current status name, so setStatus must run before this. The filename and
     * playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both copies: the field used by this instance's broadcasts and the stored value read
     * by the static helpers.
     */
    private void setStatus(LoadStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, which keeps whatever the last step wrote, even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == LoadStatus.EXPANDING;
    }

    /**
     * True while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        LoadStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == LoadStatus.LOADING || playliststatus == LoadStatus.EXPANDING;
    }

    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        LoadStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == LoadStatus.SAVING || playliststatus == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every handler broadcasts through this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running loader is marked CANCELLED unless a save is in progress. A running expander is
        // always cancelled.
        if(status != LoadStatus.SAVING && loader != null && loader.isRunning())
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && expander.isRunning())
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;
                // LOADING is stored before the filename check, so isLoadingOrExpanding turns true
                // at once.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked whatever loadPlaylist returned. A cancel replaces any status it set,
                // even FRESH, with CANCELLED_LOADING.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success; if a load fails, the previous
                        // playlist stays current.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    return;
                }
                // A failed load gets its own broadcast rather than the generic error broadcast.
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            if(ACTION_EXPAND.equals(action))
            {
                // Stored before the playlist check, so with no current playlist the status goes
                // from EXPANDING to ERROR_EXPANDING.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // All four resource ids are needed. A missing extra defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // An empty filename turns saving off. A null filename passes this test, and if
                    // saving was requested, savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else
                    {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if(cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expanded playlist keeps the current playlist's id, title,
                            // description, category, author and artwork; only the tracks come from
                            // the resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                // addTracks returns the expander, so build can be chained to
                                // produce the new playlist.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A cancel during expansion is reported even when build produced a playlist,
                    // and currentPlaylist is then left unchanged.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if(expanded != null)
                    {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the playlist that was current before expansion, while
                        // currentPlaylist and the broadcast id come from expanded.
                        AudioService.onPlaylistExpanded(playlist);
                        if(expanded != null)
                        {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    } else
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                } else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            }
            if(ACTION_SAVE.equals(action))
            {
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // cancelling is handled in onStartCommand
            if(ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy. The cancel intent is then queued as usual, and onHandleIntent
        // ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
