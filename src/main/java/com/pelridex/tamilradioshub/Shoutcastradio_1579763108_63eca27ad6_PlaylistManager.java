/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file. EXPAND builds
 * a fuller playlist from string-array resources on top of the one already loaded. SAVE writes the
 * loaded playlist to a file. Each step records a LoadStatus both in a field and in private
 * SharedPreferences, so the static getStatus helpers can report progress to other components, and
 * each outcome goes out as a local broadcast. The static loadedPlaylist links the actions: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need an earlier
 * successful LOAD or setLoadedPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * which is why the fields shared with the worker are volatile.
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

public class Shoutcastradio_1579763108_63eca27ad6_PlaylistManager extends IntentService {
	
	/**
	 * Last status passed to setStatus. It is written on the worker thread and read by onDestroy on
	 * the main thread, and its name is copied into the error and not-loaded broadcasts.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; every broadcast method dereferences it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on each load or save so that onDestroy and a CANCEL reach the loader in use at that
	 * moment.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL in onStartCommand; onHandleIntent checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; LOAD, EXPAND, SAVE and the accessors below all share it.
	 */
	private static Playlist loadedPlaylist;

	public Shoutcastradio_1579763108_63eca27ad6_PlaylistManager() {
		super("Shoutcastradio_1579763108_63eca27ad6_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service. It puts a max age of 0, which makes loadPlaylist skip
	 * the age check, so the file is used however old it is; without the extra, onHandleIntent
	 * would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent( 
			"com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.LOAD", 
			null, 
			context, 
			Shoutcastradio_1579763108_63eca27ad6_PlaylistManager.class
		);
		
		serviceIntent.putExtra(
				"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME", 
				filename
		);
		
		serviceIntent.putExtra(
				"com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L
		);
		
		return serviceIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or in the wrong format, and sets
	 * STALE, NOT_FOUND or ERROR_LOADING to match. If the load was cancelled, it sets no status and
	 * the caller reports the cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// now is taken before load starts. Example: maxAgeMillis 86,400,000 (one day)
					// and a file stamped 90,000,000 ms before now give age 90,000,000, which is
					// over the limit, so the result is STALE. A stamp later than now gives a
					// negative age and is also STALE.
					long age = now - playlistLoader.timestamp;
					
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(LoadStatus.STALE);
							return playlist;
						}
					}
					
					// Reached only when the load neither failed nor was cancelled and, under a
					// positive limit, the file is young enough; AudioService is told after FRESH
					// is stored.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		} 
		
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so any component with a Context can poll it;
	 * gives UNKNOWN when nothing is stored yet. The stored string comes from LoadStatus.name() in
	 * persistStatus, and valueOf maps it back; a string that is not a constant name would make
	 * valueOf throw IllegalArgumentException.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus updatedStatus = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				updatedStatus = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		
		return updatedStatus;
	}

	public static String getActionPrefix() {
		return "com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and in isSaving too, because an EXPAND intent can end by saving its
	 * result.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
	 * broadcast. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(
				"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME", 
				filename
		);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates the field before persisting, because broadcastError and the not-loaded broadcast
	 * read the field; callers must therefore set the status before they broadcast.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, LoadStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously before returning, unlike apply.
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status field, so it reports whichever failure or cancel
	 * status was set just before the call; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra(
					"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME", 
					filename
			);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId
			);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running loader is marked cancelled unless a save is under way, which lets a save finish; a
	 * running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != LoadStatus.SAVING && playlistLoader != null && playlistLoader.isRunning()) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so that isLoading reports true while the file is read.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME"
				);
				long maxAgeMillis = intent.getLongExtra(
						"com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS
				);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) { 
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back; loadPlaylist sets no status on cancel, so
					// CANCELLED_LOADING is set here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							
							loadedPlaylist = playlist;
							
							loadedIntent.putExtra(
									"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME", 
									filename
							);
							
							loadedIntent.putExtra(
									"com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id
							);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// No cancel and no playlist: the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, goes out in the STATUS extra so receivers
						// can tell why.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						
						notLoadedIntent.putExtra(
								"com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS", 
								status.name()
						);
						
						notLoadedIntent.putExtra(
								"com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME", 
								filename
						);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				
				// EXPAND builds on the static playlist, so without an earlier load it fails at
				// once with ERROR_EXPANDING.
				if (loadedPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = loadedPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing; the four arrays are
				// passed to addTracks together.
				final int stationsResId = intent.getIntExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int summariesResId = intent.getIntExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME");
				// With no FILENAME extra, filename is null and !"".equals(null) is true, so the
				// SAVE_AFTER_EXPANDING flag alone decides; savePlaylist then rejects the null name
				// with ERROR_SAVING. An empty name turns saving off.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist == null) {
						playlist = null;
					} else { 
						final Resources res = getResources();
						
						if (res == null) {
							playlist = null;
						} else {
							// The expander starts from the loaded playlist's id and title and
							// copies its description, author, category and artwork, so only the
							// tracks come from the resources.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						
							if (playlistExpander == null) {
								playlist = null;
							} else {
								final String[] stationFiles = res.getStringArray(stationsResId);
								final String[] stationTitles = res.getStringArray(titlesResId);
								final String[] stationSummaries = res.getStringArray(summariesResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.artwork = loadedPlaylist.artwork;
								playlist = playlistExpander.addTracks(stationFiles, stationTitles, stationSummaries, trackTypes).build();
							}
						}
					}
				}
				
				// As with LOAD, a cancel is checked before the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						
						// The expanded playlist replaces the static one, so a later SAVE or EXPAND
						// works on it.
						Shoutcastradio_1579763108_63eca27ad6_PlaylistManager.loadedPlaylist = playlist;
						
						expandedIntent.putExtra(
								"com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id
						);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers hear of the
					// expansion before SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static playlist holds; savePlaylist sets SAVING again and
				// handles a null playlist or name.
				setStatus(LoadStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while onHandleIntent is still busy with an earlier intent. The CANCEL itself is
	 * still passed to super and later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.pelridex.tamilradioshub.Shoutcastradio_1579763108_63eca27ad6.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}  
}
