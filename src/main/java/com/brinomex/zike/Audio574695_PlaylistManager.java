/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the loaded playlist from string-array resources, and saving it back to a
 * file. onHandleIntent picks the job from the intent action, and each job reports its outcome
 * through local broadcasts that carry the filename, playlist ID or status. The finished playlist
 * is held in a static field that other classes read through getLoadedPlaylist. Each status change
 * is also written to shared preferences, so components outside the service can poll it with
 * readStatus. Cancel requests are caught in onStartCommand on the main thread and flip the
 * volatile flags and worker states that the running job checks.
 */
package com.brinomex.zike;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio574695_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate and used from the worker thread to send every result and error broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * static getter and setter; a successful load or expansion replaces it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; it is also the status value copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader ran last, for loading or for saving, so the main thread can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile boolean cancelled;
	
	/**
	 * Holds the last expander so onDestroy and a cancel request can stop an expansion in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Default constructor required by Android system.
	 */
	public Audio574695_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio574695_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created for a save is left alone, so destroying the service does not cancel a
		// save in progress; a pending or running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
					&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// the intent queue would hold the request until the current job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
					intent.getStringExtra(Audio574695_PlaylistManager.EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent sends
			// 0, which turns off the staleness check in loadPlaylist.
			final long maxAgeMillis = intent.getLongExtra(
					Audio574695_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails before any loader is created; the error broadcast
			// then has no filename extra when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because cancellation can arrive from the main thread while
			// loadPlaylist runs; a cancelled load is reported even when a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					// playlist has been successfully loaded
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it at once with
						// getLoadedPlaylist, matching it by the ID extra.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(Audio574695_PlaylistManager.EXTRA_FILENAME, 
								filename);
						loadedIntent.putExtra(Audio574695_PlaylistManager.EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// A null result covers the stale, not-found, failed and I/O-error cases; the
					// status extra, such as STALE or NOT_FOUND, tells receivers which one
					// happened.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra
						(Audio574695_PlaylistManager.EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(Audio574695_PlaylistManager.EXTRA_FILENAME, 
							filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already loaded or set; otherwise it fails with
			// ERROR_EXPANDING and no ID.
			final Playlist p = loadedPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that failure and cancel broadcasts name the playlist the request was made
			// for.
			final String originalPlaylistId = p.id;
			final int filesResId = intent.getIntExtra(
					Audio574695_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					Audio574695_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					Audio574695_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					Audio574695_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilename = 
					intent.getStringExtra(Audio574695_PlaylistManager.EXTRA_FILENAME);
			// Needs the flag set and a filename that is not empty; a missing filename still passes
			// here and then fails in savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = 
					intent.getBooleanExtra(
							Audio574695_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
							false) && !"".equals(playlistFilename);
			final Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				expandedPlaylist = null;
			} else {
				expandedPlaylist = expandPlaylist(p, filesResId, 
						titlesResId, descriptionsResId, trackTypesResId);
			}
			// A cancelled expander takes priority over any playlist it returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);
				if (expandedPlaylist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, so its
					// ID in the extra resolves through getLoadedPlaylist.
					loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(
							Audio574695_PlaylistManager.EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is held statically; a null playlist or empty filename ends
			// in ERROR_SAVING and an error broadcast.
			final Playlist playlist = loadedPlaylist;
			final String filename = 
					intent.getStringExtra(Audio574695_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancel requests are handled by onStartCommand()
		}
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
	 * enough; each other outcome leaves the status set and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the load, so the time spent reading the file does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				// loader was cancelled, so return playlist
				return playlist;
			} else if (loader.hasFailed()) {
				return playlist;
			} else {
				final long age = now - loader.timestamp;
				// With a limit of 86400000 and a file stamped 172800000 ms before now, age exceeds
				// the limit and the result is STALE with no playlist; a stamp in the future gives
				// a negative age and is stale too; a limit of 0 or less skips the check.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh load builds the playlist object and notifies AudioService.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Builds a new playlist with the same ID and name as the given one, from four parallel string
	 * arrays and the given playlist's folder, source, shuffle and repeat settings.
	 */
	private Playlist expandPlaylist(Playlist p, int filesResId, 
			int titlesResId, int descriptionsResId, 
			int trackTypesResId) {
		Playlist playlist = null;
		final Resources res = getResources();
		if (res == null) {
			return playlist;
		}
		expander = new Playlist.PlaylistExpander(p.id, p.name);
		if (expander == null) {
			return playlist;
		}
		// Resource IDs arrive from intent extras with a default of 0, so the caller must send all
		// four.
		final String[] files = res.getStringArray(filesResId);
		final String[] titles = res.getStringArray(titlesResId);
		final String[] descriptions = res.getStringArray(descriptionsResId);
		final String[] trackTypes = res.getStringArray(trackTypesResId);
		
		expander.folder = p.folder;
		expander.source = p.source;
		expander.shuffleMode = p.shuffleMode;
		expander.repeatMode = p.repeatMode;
		
		playlist = expander.expand(
				files, titles, descriptions, trackTypes).build();
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader wrapping it and reports SAVED or ERROR_SAVING by
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the shared loader field; onDestroy checks for the SAVING status so that this
		// loader is not cancelled.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(Audio574695_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the in-memory status and stores its enum name with a synchronous commit, so a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS_KEY, status.name());
		editor.commit();
	}
	
	/**
	 * Sends the current status with whichever of filename and playlist ID is not null; callers set
	 * the status first so the extra names the failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio574695_PlaylistManager.EXTRA_FILENAME, 
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio574695_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Creates an intent to initiate a request to load a playlist into memory.
	 * @param context Context. Non-null.
	 * @param filename Filename of the playlist. String. Non-empty string required.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check, so any readable file loads.
		final Intent i = new Intent(ACTION_LOAD, null, 
				context, Audio574695_PlaylistManager.class);
		i.putExtra(Audio574695_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio574695_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the enum name
	 * stored by setStatus back into a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadedPlaylistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return loadedPlaylistStatus;
		}
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			loadedPlaylistStatus = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return loadedPlaylistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load or an expansion is the last stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a save or an expansion is the last stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Shared preferences file holding the playlist loading/saving status.
	 */
	private static final String PREFS_NAME = 
			"com.brinomex.zike.Audio574695.PlaylistManager";
	
	/**
	 * Shared preferences key for playlist loading/saving status.
	 * <code>String</code>.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Base of the action names and, through BROADCAST_PREFIX, of the broadcast actions that
	 * receivers filter on.
	 */
	private static final String ACTION_PREFIX = 
		    "com.brinomex.zike.Audio574695.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
     * Action to request loading a playlist into memory.
     */
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	
	/**
     * Action to request expanding a playlist.
     */
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	
	/**
     * Action to request saving a playlist to a file.
     */
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	
	/**
     * Action to cancel a request to load or expand a playlist.
     */
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras use a prefix without the number part, separate from the action prefix.
	 */
	private static final String EXTRA_PREFIX = 
		    "com.brinomex.zike.PlaylistManager.extra.";

    /**
     * Extra to specify a playlist to be loaded or saved.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Extra to specify maximum age for a playlist file to be loaded; beyond 
     * this age, the playlist is reported as stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Extra representing the loading/saving status of a playlist.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * {@code PlaylistManager} extra to specify the resource ID corresponding
     * to the array of filenames in the {@link Playlist} to expand.
     */
    public static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * {@code PlaylistManager} extra to specify the resource ID corresponding
     * to the array of corresponding file titles in the {@link Playlist} 
     * to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * {@code PlaylistManager} extra to specify the resource ID corresponding
     * to the array of corresponding file descriptions in the 
     * {@link Playlist} to expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * {@code PlaylistManager} extra to specify the resource ID corresponding
     * to the array of corresponding track types in the {@link Playlist} 
     * to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * {@code PlaylistManager} extra to specify whether the playlist should 
     * be saved after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Playlist's ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
