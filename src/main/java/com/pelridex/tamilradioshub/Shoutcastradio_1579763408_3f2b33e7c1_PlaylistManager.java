/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread, while a CANCEL intent is acted on at once in onStartCommand by flagging
 * the live loader or expander. Each step records its progress through setStatus, which keeps it in
 * the status field and in shared preferences so the static readStatus helpers can see it from
 * other components. The resulting playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so a LOAD or setCurrentPlaylist must come first. Results go out as local broadcasts
 * carrying the filename, playlist id or status name.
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

public class Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager extends IntentService {
	/**
	 * Set by loadPlaylist and replaced by savePlaylist, so after a save this holds the saving
	 * loader; volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before either is sent.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.pelridex.tamilradioshub.Shoutcastradio_1579763408_3f2b33e7c1.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pelridex.tamilradioshub.PlaylistManager.";
	private static final String PREFS_NAME = "com.pelridex.tamilradioshub.Shoutcastradio_1579763408_3f2b33e7c1.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared beyond one service instance: LOAD sets it on success, EXPAND
	 * replaces it with the expanded playlist, SAVE writes it out, and other components use the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager() {
		super("Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is the one savePlaylist created, so it is left alone and
	 * the save is not marked cancelled when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader or expander
		if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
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
				// LOADING is stored before any work so isLoadingOrExpanding reports it while the
				// load runs.
				setStatus(LoadStatus.LOADING);

				Playlist loadedPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails before the loader is made; a null filename also
				// leaves the filename extra out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					loadedPlaylist = null;
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading returns, so a CANCEL that arrives mid-load discards
					// whatever was read; an expander cancelled during an earlier EXPAND also
					// counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						loadedPlaylist = null;
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The status extra carries whatever loadPlaylist stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can
							// fetch it through getCurrentPlaylist using the id sent.
							Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist = loadedPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist expandedPlaylist;
				// EXPAND works on whatever the last LOAD or setCurrentPlaylist left here; with
				// none it fails at once with ERROR_EXPANDING.
				final Playlist playlistToExpand = Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist;
				String id = null;

				if (playlistToExpand == null) {
					expandedPlaylist = null;
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					id = playlistToExpand.id;
					// All four array ids must be supplied: each defaults to 0, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than empty; a null filename still passes
					// this test, and savePlaylist then stores ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Unlike LOAD, cancellation is checked before any work, and this branch
					// returns without reaching the shared result handling below.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand == null) {
							expandedPlaylist = null;
						} else {
							final Resources res = getResources();
							if (res == null) {
								expandedPlaylist = null;
							} else {
								// The expander is stored in the field before tracks are added, so
								// a CANCEL during addTracks reaches it through onStartCommand.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander == null) {
									expandedPlaylist = null;
								} else {
									String[] fileItems = res.getStringArray(filesResId);
									String[] titleItems = res.getStringArray(titlesResId);
									String[] descriptionItems = res.getStringArray(descriptionsResId);
									String[] trackTypeItems = res.getStringArray(trackTypesResId);
									// The constructor takes the id and title; the remaining
									// metadata is copied here from the loaded playlist.
									expander.author = playlistToExpand.author;
									expander.artwork = playlistToExpand.artwork;
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expandedPlaylist = expander.addTracks(fileItems, titleItems, descriptionItems, trackTypeItems).build();
								}
							}
						}
					}

					// A cancellation seen after building wins over a built result, so the expanded
					// playlist is dropped and currentPlaylist keeps the unexpanded one.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(LoadStatus.EXPANDED);

						// AudioService gets the playlist as it was before expansion, and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving runs in this same worker call after the EXPANDED broadcast, so
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist && expandedPlaylist != null) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes currentPlaylist as it stands; if there is none, savePlaylist stores
				// ERROR_SAVING and broadcasts an error.
				Playlist playlistToSave = Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist;

				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued for
		// onHandleIntent, so a CANCEL reaches the loader or expander even while the worker thread
		// is busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and the
	 * file is young enough; otherwise returns null with the reason in status, except that a
	 * cancelled loader leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long currAgeMillis;
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started, not
				// from after the read.
				final long before = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					currAgeMillis = before - loader.timestamp;

					// A maxAgeMillis of 0 or less turns off the age check, as createLoadIntent
					// does. Example: before 1,000,000 and timestamp 900,000 give age 100,000,
					// fresh under the one-day default; a timestamp later than before gives a
					// negative age and counts as STALE.
					if (maxAgeMillis > 0 && (currAgeMillis < 0
							|| currAgeMillis > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);

						// AudioService is told only for a fresh load, before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must stay caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				loadedPlaylist = null;
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Writes through a new loader built from the playlist, which replaces the loader field; status
	 * ends as SAVED or ERROR_SAVING, each with its broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);

					setStatus(LoadStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is not null, so
	 * callers call setStatus first for receivers to see the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
	 * right after sees the new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a LoadStatus constant.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the stored copy, not the field, so they work without a service instance and
	 * report the last status any instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING;
	}

	/**
	 * Passes a max age of 0, which disables the age check in loadPlaylist, so the saved file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.class);

		intent.putExtra(Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
