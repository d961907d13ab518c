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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status change is persisted, so the static queries below can read it without a service
 * instance. CANCEL is handled in onStartCommand on the main thread.
 */
public class Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager extends IntentService {
	
	// Intent actions
	private static final String ACTION_CANCEL = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.action.SAVE";
	
	// Extra data Intent keys
	private static final String EXTRA_FILENAME = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelridex.tamilradioshub.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelridex.tamilradioshub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.pelridex.tamilradioshub.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelridex.tamilradioshub.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Broadcast action names
    private static final String BROADCAST_ERROR         = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED         = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
		

	// Store for the persistent data file
	private static final String PREFS_NAME = "com.pelridex.tamilradioshub.Shoutcastradio_1579763213_b53a9cfedc.PlaylistManager";
	
	// Data persistence keys
	private static final String STATUS_KEY = "STATUS";
	
	// The current "live" playlist
	private static Playlist currentPlaylist;
	
	// Used to notify applications that previously posted Broadcast intents have been processed
	private LocalBroadcastManager broadcastManager;
	
	// Indicates whether the manager has been cancelled
	private volatile boolean cancelled;
	
	// Playlist expander instance
	private volatile Playlist.PlaylistExpander expander;
	
	// Playlist loader instance
	private volatile Playlist.PlaylistLoader loader;
	
	// Used to display loading or expansion progress
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
		
	
	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's 
	 * background thread.
	 */
	public Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager() { super("Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager"); }
	
	
	/**
	 * Creates an intent that loads the specified resource. 
	 * @param context	The context creating the intent
	 * @param filename	The name of the file (without extension) to load
	 * @return			The ACTION_LOAD intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		// The intent names this service's class explicitly, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of zero disables the check of the stored timestamp
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;

	}
	
	
	/**
	 * Loads the playlist from the specified resource including data stored during a previous session
	 * 
	 * @param filename				The name of the playlist file to load
	 * @param maxAgeMillisecs	The maximum age (in milliseconds) that may have elapsed
	 * 							between the stored timestamp and the current time
	 * @return					The loaded playlist or null if no playlist was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		// The loader field is replaced on every load or save. onStartCommand and onDestroy can
		// therefore cancel only the most recent one; volatile lets those main-thread callers see
		// it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
			
				// The time is taken before reading, so the time spent reading does not count
				// toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				
				// Attempt to load the expanded playlist
				loader.load(this, filename);
				
				if (!loader.isCancelled()) {
					
					if (!loader.hasFailed()) {
					
						// Calculate the age (in milliseconds) of the playlist
						long age = currentTimeMillis - loader.timestamp;
						
						// && binds tighter than ||, so a max age of zero or less accepts any
						// timestamp. Otherwise a future timestamp (negative age) is rejected. For
						// example, with max 86,400,000 ms and a timestamp 2 hours old, age
						// 7,200,000 passes.
						if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
							
							playlist = loader.getPlaylist(this);
							setStatus(LoadStatus.FRESH);
							// AudioService is told here, before onHandleIntent checks for
							// cancellation and broadcasts.
							AudioService.onPlaylistLoaded(playlist);
							
						} else {
							setStatus(LoadStatus.STALE);
						}
					} else {
						// A file that holds no playlist
						setStatus(LoadStatus.ERROR_LOADING);
					}
				}
				
			} catch (FileNotFoundException e) {
				
				// This must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
		
	
	/**
	 * Loads the persisted playlist status
	 * 
	 * @param context	The context
	 * @return			The stored playlist status or UNKNOWN if no status has been stored
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		
		String statusName = LoadStatus.UNKNOWN.name();
		// The same store is written by saveStatus.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
		
			if (prefs.contains(STATUS_KEY)) {
				statusName = prefs.getString(STATUS_KEY, statusName);
			} 
		}
		
		// A stored name that matches no LoadStatus constant makes valueOf throw
		// IllegalArgumentException.
		return LoadStatus.valueOf(statusName);
	}
	
	
	/**
	 * @return	The playlist manager's package id.
	 */
	public static String getPackagePrefix() { return PREFS_NAME + "."; }
		
	
	/**
	 * Directly sets a reference to the current playlist.
	 * @param playlist	The playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	/**
	 * Saves an updated playlist to a named resource
	 * 
	 * @param playlist	The playlist to save
	 * @param filename	The filename of the output file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename reports ERROR_SAVING and broadcasts an error
		// carrying that filename, which may be null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
			
				try {
					loader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers that call readStatus
					// see it.
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Sets and persists the playlist status
	 * 
	 * @param status	The new status
	 */
	private void setStatus(LoadStatus status) {
		
		// The field feeds EXTRA_STATUS in broadcasts; the persisted copy feeds readStatus.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	
	/**
	 * Broadcasts a Broadcast intent with the PLAYLIST_SAVED action to indicate save progress.
	 */
	private void broadcastPlaylistSaved(String name) {
		
		// Creates the Intent
		Intent broadcastIntent = new Intent();
		
		// Sets the action for the intent
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		// Sets the category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Adds the saved filename to the intent
		broadcastIntent.putExtra(EXTRA_FILENAME, name);
		
		// Broadcasts the PLAYLIST_SAVED intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Persists the playlist loading status
	 * 
	 * @param key		The name of the status key
	 * @param status	The status to persist
	 */
	private void saveStatus(String key, LoadStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
		
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts a Broadcast intent with the ERROR action to indicate load/save errors.
	 */
	private void broadcastError(String filename, String playlistID) {
		
		// Creates the Intent
		Intent broadcastIntent = new Intent();
		
		// Sets the action for the intent
		broadcastIntent.setAction(BROADCAST_ERROR);
		
		// Sets the category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Adds the current status to the intent
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Filename is optional
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		// Playlist ID is optional
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 *  Gets a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }	
	
	
	/**
	 *  Returns true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) { 
		
		// These queries read the persisted status, not the field, so they reflect the last
		// setStatus even after the service has stopped.
		return readStatus(context) == LoadStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if the playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	
	/**
	 *  Returns true if the playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) { 
		
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Instantiate a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * The loader is not cancelled while SAVING, so a write in progress finishes. Other running or
	 * pending work is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any pending requests
		if (status != LoadStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * In an IntentService, onHandleIntent is run on a worker thread. It does its work on that 
	 * thread, which frees the original UI thread so that any other requests can be processed. 
	 * onHandleIntent runs on a single thread, so only one intent is received at a time.
	 * 
	 * The Intent requests loading, expanding or saving a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist;
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Indicate that the file is being loaded
				setStatus(LoadStatus.LOADING);
				
				// Get the required filename from the Intent extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000L); // Max age defaults to 24 hours	
				
				if (filename != null && !"".equals(filename)) {
					
					// Attempt to load the expanded playlist
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// If cancelled then assume everything failed
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						
						// Any cancellation, by flag, loader or expander, discards the loaded
						// playlist. loadPlaylist may already have notified AudioService.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
				
					} else {
						
						
						// Signal completion
						if (playlist != null) {
							
							if (playlist != null) {
							
								// Creates the Intent
								Intent broadcastIntent = new Intent();
								
								// Sets the action for the intent
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								
								// Sets the category
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Make the playlist available
								currentPlaylist = playlist;
								
								// Adds the filename and playlist ID
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
			
							}
							
						} else {
							
							// Creates the Intent
							Intent broadcastIntent = new Intent();
							
							// Sets the action for the intent
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							
							// Sets the category
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Adds the status and filename
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							// EXTRA_STATUS holds what loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Set the initial status
				setStatus(LoadStatus.EXPANDING);
				
				playlist = null;
				
				// Get the supplied playlist
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					
					// Kept for the error broadcasts after expansion.
					String sourcePlaylistID = sourcePlaylist.id;
					
					// Get the required resource IDs from the Intent extras
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four resource-ID extras are required; a missing one stays 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save. A null one passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					// If cancelled then set the status
					if (cancelled) {
						
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						// Expansion errors carry the playlist ID and no filename.
						broadcastError(null, sourcePlaylist.id);
						return;
						
					} else {
					
						// Perform the expansion
						if ((sourcePlaylist != null) && (playlist == null)) {
				
							Resources resources = getResources();
							
							if (resources != null) {
				
								// Instantiate the playlist expander
								expander = 	new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				
								if (expander != null) {
				
									String[] filenames = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
				
									// Copy the descriptive fields to the expander
									expander.artwork = sourcePlaylist.artwork;
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									
									playlist = expander.addTracks(filenames, 
																		titles, 
																		descriptions, 
																		trackTypeStrings)
																		.build();
								}
							}
						}
					}
						
					// If cancelled all work is unusable
					if (expander != null && expander.isCancelled()) {
						
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
							
					} else {
					
						// If something was loaded
						if (playlist != null) {
							
							setStatus(LoadStatus.EXPANDED);
							
							// AudioService receives the source playlist, before currentPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
	
							// Signal completion
							if (playlist != null) {
								
								// Create the Intent
								Intent broadcastIntent = new Intent();
								
								// Set the action for the intent
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								
								// Set the category
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Save the current playlist
								currentPlaylist = playlist;
								
								// Add the playlist ID
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
								
							} 
							
							// After expanding, optionally trigger a save operation
							if (saveAfterExpanding) {
								// A save runs only after a successful, uncancelled expansion, and
								// its status replaces EXPANDED.
								savePlaylist(playlist, filename);
							} 
							
						} else {
							
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistID);
						}
					}
				} else {
						
					// With no current playlist there is nothing to expand; the error carries
					// neither filename nor ID.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Set the initial status
				setStatus(LoadStatus.SAVING);
				// A null filename extra ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker; the volatile fields
	 * make the cancel visible there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Intercept a CANCEL intent and stop the loading / expanding
		if (intent != null) {
		
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// Cancel whatever is currently active and then tell the service to stop itself
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) { 
					expander.cancel();
				}
				
				// Stopping the service runs onDestroy, which cancels running or pending loader and
				// expander work as well.
				stopSelf();
			} 
		}
	
		// The CANCEL intent is still queued by super and later reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}	
}
