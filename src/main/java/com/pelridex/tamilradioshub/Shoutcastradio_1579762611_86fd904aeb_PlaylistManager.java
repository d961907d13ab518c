/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves
 * playlists, all as queued requests handled one at a time on the IntentService worker thread. Each
 * step stores a LoadStatus both in memory and in SharedPreferences, so other components can query
 * progress through the static readStatus helpers without binding. Results are announced as local
 * broadcasts. Load and expand replace the static currentPlaylist before they broadcast. Cancel
 * requests are handled on the main thread in onStartCommand, which sets volatile flags and cancels
 * the loader or expander the worker thread is using.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1579762611_86fd904aeb_PlaylistManager extends IntentService
{
    /**
     * The name and key must match the literals in readStatus.
     */
    private static final String PREFS_NAME_MANAGER_STATE = "com.pelridex.tamilradioshub.Shoutcastradio_1579762611_86fd904aeb.PlaylistManager";
    private static final String PREFS_KEY_LOADING_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = "com.pelridex.tamilradioshub.Shoutcastradio_1579762611_86fd904aeb.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PREFIX = "com.pelridex.tamilradioshub.Shoutcastradio_1579762611_86fd904aeb.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.pelridex.tamilradioshub.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sets this to 0, which turns the age check off; if the extra is missing,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final long ONE_DAY_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so it outlives this service instance and is shared with callers through the getter
     * and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy and the broadcasts; setStatus keeps it in
     * step with the stored value.
     */
    private volatile LoadStatus status;
    /**
     * Set by a cancel in onStartCommand and never cleared, so any later LOAD or EXPAND handled by
     * the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1579762611_86fd904aeb_PlaylistManager()
    {
        super("Shoutcastradio_1579762611_86fd904aeb_PlaylistManager");
        // Nothing is stored until the first setStatus, so readStatus also returns UNKNOWN before
        // then.
        status = LoadStatus.UNKNOWN;
    }

    /**
     * The broadcast and action prefixes both start with this string, so callers can match them by
     * prefix.
     */
    public static String getPrefix()
    {
        return "com.pelridex.tamilradioshub.Shoutcastradio_1579762611_86fd904aeb.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Static so any component can check progress. Only saveStatus writes this key, always as an
     * enum name, which valueOf turns back into a LoadStatus.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus result = LoadStatus.UNKNOWN;
        // These literals must match PREFS_NAME_MANAGER_STATE and PREFS_KEY_LOADING_STATUS.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelridex.tamilradioshub.Shoutcastradio_1579762611_86fd904aeb.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            result = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus current = readStatus(contextWrapper);
        return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus current = readStatus(contextWrapper);
        return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader field holds the saver, so it is left alone and a save in
        // progress is not cut off.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check and return any readable playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Stored before the filename is checked, so readers see the load as busy right away.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            Playlist playlist = null;
            // An empty or missing filename ends as ERROR_LOADING, and the broadcast carries no
            // filename when it was null.
            if (filename == null || "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // The expander field outlives earlier EXPAND requests, so an expander cancelled
            // earlier in this instance also makes the load count as cancelled.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else
            {
                // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, so receivers can tell a stale file from a
                // missing or unreadable one.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(LoadStatus.EXPANDING);
            Playlist original = currentPlaylist;
            if (original == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            boolean saveAfterExpanding = false;
            // Callers must pass all four resource ids; 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpanding = true;
            Playlist expanded = null;
            if (cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in a field so a cancel from onStartCommand can reach it while tracks
                    // are being added.
                    expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the original's id, title and metadata.
                        expander.description = original.description;
                        expander.artwork = original.artwork;
                        expander.category = original.category;
                        expander.author = original.author;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from onStartCommand can arrive while addTracks runs, so the result is
            // dropped if the expander was cancelled.
            if (expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is given the playlist as it was before expansion.
                AudioService.onPlaylistExpanded(original);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so EXPANDED
                // is stored only briefly.
                if (saveAfterExpanding)
                    savePlaylist(expanded, filename);
                return;
            } else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        if (ACTION_SAVE.equals(action))
        {
            setStatus(LoadStatus.SAVING);
            // A null current playlist or a missing filename ends as ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // Cancelling is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it can interrupt work that is
        // already running. The cancel intent is still queued by super, and onHandleIntent matches
        // no action for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that holds no playlist is ERROR_LOADING; the caller reports a cancel.
                if (loader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                // A cancelled load returns null without setting a status; onHandleIntent then
                // records the cancellation.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long age = now - loader.timestamp;
                // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old, the
                // age is 172,800,000, so the result is STALE and null comes back. A timestamp in
                // the future gives a negative age and is also stale. A max age of 0 skips this
                // check.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    setStatus(LoadStatus.STALE);
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
            // Null unless the status ended as FRESH.
            return playlist;
        } else
        {
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Reuses the loader field, which is why onDestroy does not cancel the loader while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Reached only after an IOException from save.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously, so readStatus called by another component right after sees
        // the new value.
        saveStatus(PREFS_KEY_LOADING_STATUS, newStatus);
    }

    private void saveStatus(String key, LoadStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME_MANAGER_STATE, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the current status so receivers learn which step failed or was cancelled; the
        // filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
