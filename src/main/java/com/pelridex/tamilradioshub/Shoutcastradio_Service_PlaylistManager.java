/*
 * Runs queued playlist requests one at a time: LOAD reads a saved playlist and checks its age,
 * EXPAND builds a new playlist from string-array resources, SAVE writes the current playlist to a
 * file, and CANCEL stops the work in progress. Each step records a LoadStatus in a field and in
 * private shared preferences, which the static is... helpers read, and most outcomes end in a
 * local broadcast carrying that status. The static current playlist links the actions: LOAD and
 * EXPAND replace it, while SAVE and EXPAND start from it. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the outcome through local broadcasts.
 */
public class Shoutcastradio_Service_PlaylistManager extends IntentService {
	/**
	 * Request actions, matched with equals in onStartCommand and onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions that receivers register for; ERROR and NOT_LOADED carry the status name in
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelridex.tamilradioshub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREF_KEY = "com.pelridex.tamilradioshub.Shoutcastradio_1580008068_01629e9006.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance; callers read it through getCurrentPlaylist
	 * after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL request and checked by the worker before and after
	 * loading or expanding.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_Service_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Shoutcastradio_1580008068_01629e9006_PlaylistManager");

		status = LoadStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so the saved playlist is returned
	 * however old; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_Service_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reads the status last committed by setStatus, which may come from an earlier run, and
	 * returns UNKNOWN when none has been stored yet.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(STATUS,
					LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getKeyPrefix() {
		return PREF_KEY + ".";
	}

	/**
	 * Lets callers supply the playlist that a later SAVE or EXPAND request will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_Service_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not marked cancelled here, so a write already under way is
		// left to finish.
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel request is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason set by loadPlaylist, such as STALE or
						// NOT_FOUND, letting receivers tell an old file from a missing one.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and ends in SAVED, or in ERROR_SAVING when there
				// is no current playlist.
				setStatus(LoadStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// The four ids name string-array resources that are passed together to the
					// expander's addTracks; each defaults to 0 when the extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// still runs and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so a CANCEL request handled on the main thread
							// can cancel it while tracks are being added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The new playlist keeps the current playlist's description,
								// author, category and artwork.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist,
									filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Assigned to the field before load starts, so a cancel request or onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try {
			// Taken before loading, so the age is measured from when this request started, not
			// from when the read finished.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled or failed loader leaves the result at null; a failed one is ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// With the default one day (86,400,000 ms), a playlist stamped two days earlier
				// has age 172,800,000, which exceeds the limit and gives STALE; a timestamp after
				// now gives a negative age and is also STALE.
				long age = now - loader.timestamp;
				// A non-positive maximum age disables the expiry check; a stale playlist is not returned
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(LoadStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(LoadStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy sees this saving loader
			// instead of the one used for loading.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Must run before broadcastError, because the error broadcast sends the status field's current
	 * name.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;

		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still queued by the super call below, where onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
