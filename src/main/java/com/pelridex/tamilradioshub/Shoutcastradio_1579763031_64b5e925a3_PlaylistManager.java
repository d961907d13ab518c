/*
 * Runs playlist work on a background queue: it loads a playlist file, expands a loaded playlist
 * with tracks from string-array resources, and saves a playlist to a file, reporting each outcome
 * by local broadcast. The three jobs share the static currentPlaylist. LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out, so a LOAD (or setCurrentPlaylist) must come before
 * EXPAND or SAVE. Each step records a LoadStatus both in a field and in shared preferences, so the
 * static query methods can report progress without a service instance. A CANCEL intent is acted on
 * in onStartCommand, which flags the running loader or expander.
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

public class Shoutcastradio_1579763031_64b5e925a3_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared by every intent the queue
	 * handles.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private volatile boolean cancelled = false;

	private static final String MY_ACTION_PREFIX =
			"com.pelridex.tamilradioshub.Shoutcastradio_1579763031_64b5e925a3.PlaylistManager.";

	/**
	 * The action prefix without its trailing dot, used as the preferences file name.
	 */
	private static final String SHARED_PREFS = MY_ACTION_PREFIX.substring(
			0,
			MY_ACTION_PREFIX.length() - 1);

	private static final String MY_EXTRA_PREFIX =
			"com.pelridex.tamilradioshub.PlaylistManager.extra.";

	public Shoutcastradio_1579763031_64b5e925a3_PlaylistManager() {
		super(Shoutcastradio_1579763031_64b5e925a3_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(
				MY_ACTION_PREFIX + "action.LOAD",
				null,
				context,
				Shoutcastradio_1579763031_64b5e925a3_PlaylistManager.class);

		result.putExtra(
				MY_EXTRA_PREFIX + "FILENAME",
				playlistFilename);
		result.putExtra(
				MY_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				0L);

		return result;
	}

	/**
	 * Returns the playlist only when loading succeeds and is fresh enough; every other path
	 * returns null after setting a status, except a cancel, where the caller sets the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before the load starts, so a slow read does not add to the
			// measured age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or failed
				// A file that holds no playlist is ERROR_LOADING; the caller reports a cancel.
				if (loader.hasFailed()) {
					updateStatus(LoadStatus.ERROR_LOADING);
				}
			} else {
				// Example: with maxAge 86,400,000 and a file stamped two days ago, age is
				// 172,800,000, which is over the limit, so the result is STALE with no playlist. A
				// timestamp in the future gives a negative age, which is also stale.
				long age = now - loader.timestamp;
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					// File exists but is stale
					updateStatus(LoadStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					updateStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(LoadStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Falls back to UNKNOWN when the key was never written. valueOf throws if the stored text
	 * matches no LoadStatus constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;

		SharedPreferences prefs =
				context.getSharedPreferences(
						SHARED_PREFS,
						Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			String stringResult = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			result = LoadStatus.valueOf(stringResult);
		}

		return result;
	}

	public static String getActionPrefix() {
		return MY_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the save job created in savePlaylist, so it is left
		// alone here and the save can finish.
		if (status != LoadStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ((MY_ACTION_PREFIX + "action.LOAD").equals(action)) {
			updateStatus(LoadStatus.LOADING);

			final String filename =
					intent.getStringExtra(MY_EXTRA_PREFIX + "FILENAME");
			// If the extra is missing, the default is one day. Intents from createLoadIntent
			// always carry 0.
			final long maxAgeMillisecs =
					intent.getLongExtra(MY_EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || "".equals(filename)) {
				updateStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist leaves the status untouched on a cancel, so the cancel is detected and
			// reported here. The CANCEL intent may have set any of these three flags.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				updateStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// Broadcast the loaded playlist
					Intent broadcastIntent =
							new Intent();
					broadcastIntent.setAction(MY_ACTION_PREFIX
							+ "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							MY_EXTRA_PREFIX + "FILENAME",
							filename);
					broadcastIntent.putExtra(
							MY_EXTRA_PREFIX + "PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(
							broadcastIntent);
				}
			} else {
				// Broadcast failure to load the playlist
				Intent broadcastIntent =
						new Intent();
				broadcastIntent.setAction(MY_ACTION_PREFIX
						+ "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status may be STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(
						MY_EXTRA_PREFIX + "STATUS",
						status.name());
				broadcastIntent.putExtra(
						MY_EXTRA_PREFIX + "FILENAME",
						filename);
				broadcaster.sendBroadcast(
						broadcastIntent);
			}
			return;
		}

		if ((MY_ACTION_PREFIX + "action.EXPAND").equals(action)) {
			updateStatus(LoadStatus.EXPANDING);
			// Expand the playlist that has been loaded into currentPlaylist

			final Playlist playlist = currentPlaylist;

			if (playlist == null) {
				updateStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String id = playlist.id;

			// A missing id stays 0, which is never a valid resource id, so callers must supply all
			// four arrays or getStringArray throws.
			int filesId =
					intent.getIntExtra(
							MY_EXTRA_PREFIX + "FILES_RES_ID",
							0);
			int titlesId =
					intent.getIntExtra(
							MY_EXTRA_PREFIX + "TITLES_RES_ID",
							0);
			int descriptionsId =
					intent.getIntExtra(
							MY_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
							0);
			int typesId =
					intent.getIntExtra(
							MY_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
							0);
			String saveFilename =
					intent.getStringExtra(
							MY_EXTRA_PREFIX + "FILENAME");
			// A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING true,
			// savePlaylist then gets null and reports ERROR_SAVING after the EXPANDED broadcast
			// has gone out.
			boolean saveAfterExpand =
					(!"".equals(saveFilename))
					&& intent.getBooleanExtra(
							MY_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
							false);

			Playlist resultPlaylist = null;
			if (cancelled) {
				updateStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander =
							new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
					if (expander != null) {
						String[] files =
								res.getStringArray(filesId);
						String[] titles =
								res.getStringArray(titlesId);
						String[] descriptions =
								res.getStringArray(descriptionsId);
						String[] types =
								res.getStringArray(typesId);
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.artwork = playlist.artwork;
						resultPlaylist =
								expander.addTracks(
										files,
										titles,
										descriptions,
										types)
								.build();
					}
				}
			}

			if ((expander != null) && expander.isCancelled()) {
				updateStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (resultPlaylist != null) {
				updateStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (resultPlaylist != null) {
					// Broadcast the expanded playlist
					Intent broadcastIntent =
							new Intent();
					broadcastIntent.setAction(MY_ACTION_PREFIX
							+ "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = resultPlaylist;
					broadcastIntent.putExtra(
							MY_EXTRA_PREFIX + "PLAYLIST_ID",
							resultPlaylist.id);
					broadcaster.sendBroadcast(
							broadcastIntent);
				}
			} else {
				updateStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, id);

				return;
			}
			// The save runs only after the expanded playlist has become currentPlaylist and been
			// broadcast, so listeners hear PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
			// error.
			if (saveAfterExpand) {
				savePlaylist(resultPlaylist, saveFilename);
			}

			return;
		}

		if ((MY_ACTION_PREFIX + "action.SAVE").equals(action)) {
			updateStatus(LoadStatus.SAVING);

			// If nothing has been loaded yet, this is null, and savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String saveFilename =
					intent.getStringExtra(MY_EXTRA_PREFIX + "FILENAME");
			// Save the current playlist under the requested filename

			savePlaylist(playlist, saveFilename);

			return;
		}

		if ((MY_ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Nothing to do on this intent. The main purpose
			// of this intent is to start the service if it isn't
			// already running so that onStartCommand() will be
			// called.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, not in onHandleIntent, because the worker handles intents
			// one at a time. Only onStartCommand runs while an earlier load or expand is still in
			// progress, so it can flag them.
			if ((MY_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The status extra is read from the field, so callers must call updateStatus before this.
	 * Filename and id are added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent =
				new Intent();
		intent.setAction(MY_ACTION_PREFIX
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				MY_EXTRA_PREFIX + "STATUS",
				status.name());
		if (playlistFilename != null) {
			intent.putExtra(
					MY_EXTRA_PREFIX + "FILENAME",
					playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(
					MY_EXTRA_PREFIX + "PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(
				intent);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent =
				new Intent();
		intent.setAction(MY_ACTION_PREFIX
				+ "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				MY_EXTRA_PREFIX + "FILENAME",
				playlistFilename);
		broadcaster.sendBroadcast(
				intent);
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		String message = null;

		// When the name is null or empty, the error broadcast carries no FILENAME extra.
		if ((playlist == null)
				|| (saveFilename == null)
				|| "".equals(saveFilename)) {
			updateStatus(LoadStatus.ERROR_SAVING);
			message = saveFilename;
			broadcastError(message, null);
			return;
		}

		updateStatus(LoadStatus.SAVING);

		// Replaces the loader field with the save job, which onDestroy checks through the SAVING
		// status.
		loader =
				new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, saveFilename);
			updateStatus(LoadStatus.SAVED);

			// Broadcast the message
			broadcastPlaylistSaved(saveFilename);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		updateStatus(LoadStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	/**
	 * All three queries read the persisted status, so they see the last step of whichever job ran
	 * most recently, even one that has finished.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return LoadStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoading(ContextWrapper context) {
		LoadStatus current = readStatus(context);
		return (LoadStatus.LOADING == current)
				|| (LoadStatus.EXPANDING == current);
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus current = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (LoadStatus.SAVING == current)
				|| (LoadStatus.EXPANDING == current);
	}

	private void storeStatus(String key, LoadStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(
						SHARED_PREFS,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds the broadcast extras, and the stored copy feeds the static status queries.
	 * Both are updated together so they stay in step.
	 */
	private void updateStatus(LoadStatus newValue) {
		status = newValue;
		storeStatus("STATUS", newValue);
	}

}
