/*
 * A background service that loads, expands and saves playlists, handling one intent at a time on
 * its worker thread and reporting each result as a local broadcast. Each step first records a
 * status in a volatile field and in private shared preferences. Other components can poll that
 * status through readStatus and the static is... helpers without binding to the service. A
 * playlist that loads or expands successfully is kept in a static field read through
 * getLoadedPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * flags cancellation and stops the loader or expander the worker may be running.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expanding and saving in a background thread.
 * <p/>
 * <strong>Loading a playlist:</strong> Performed on an intent with the LOAD
 * action, which carries the filename and max age extras. After loading
 * the loaded playlist can be retrieved by calling {@link #getLoadedPlaylist()}.
 * <strong>Important: before you dereference the playlist you should check
 * whether the playlist loading task is currently in process by calling
 * {@link #isLoadingOrExpanding(ContextWrapper)}.</strong>
 * <p/>
 * <strong>Expanding a playlist:</strong> Performed on an intent with the EXPAND
 * action. If no playlist is loaded an error is broadcast.
 * <p/>
 * If an error occurs when loading, expanding or saving a playlist an ERROR
 * broadcast is sent.
 * <p/>
 * <strong>Cancelling:</strong> A load or expand operation can be cancelled by
 * sending the service an intent with the CANCEL action.
 */
public class Audio574674_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ------------------ START --------------------
	// Playlist loader
	// ---------------

	//
	// Intent for loading a playlist
	//
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
		// without this extra gets the one-day default.
		Intent intent = new Intent("com.brinomex.zike.Audio574674.PlaylistManager.action.LOAD", null, context, Audio574674_PlaylistManager.class);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no max age
		return intent;
	}

	/**
	 * Read and written both by the worker thread and by onStartCommand and onDestroy on the main
	 * thread. It is volatile so a cancel reaches the current instance. savePlaylist also replaces
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load, so the time spent loading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Task is canceled?
			if (loader.isCancelled()) {
				// The status is left as LOADING here; onHandleIntent then sees
				// loader.isCancelled() and records CANCELLED_LOADING.
				return null;
			}
			// Returns null without changing the status, so the resulting PLAYLIST_NOT_LOADED
			// broadcast carries LOADING.
			if (loader.hasFailed()) {
				return null;
			}

			long lastMod = loader.timestamp;
			// Example: with maxAge 86400000 (one day) and a timestamp 25 hours old, diff is
			// 90000000 > maxAge, so the playlist is STALE. A negative diff means the timestamp
			// lies in the future and is also treated as STALE. A maxAge of 0 or less skips the
			// check.
			long diff = now - lastMod;
			if (maxAge > 0) {
				if (diff < 0 || diff > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// FRESH is set, and AudioService is told, before onHandleIntent stores the playlist
			// with setLoadedPlaylist.
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
			// become ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	//
	// State retrieval
	//
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brinomex.zike.Audio574674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string comes from setStatus as an enum constant's name, so valueOf maps
			// it back to that constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	//
	// Action prefix for intents
	//
	public static String getActionPrefix() {
		// Matches the leading part of every action and broadcast string used in this class.
		return "com.brinomex.zike.Audio574674.PlaylistManager.";
	}

	//
	// Loaded playlist
	//
	private static Playlist loadedPlaylist;
	/**
	 * Static, so it outlives any one service instance and can be read from other components in the
	 * same process.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.Audio574674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a component that polls readStatus right after
				// sees the new value. The field above is set first so broadcasts sent next on this
				// thread read it.
				editor.commit();
			}
		}
	}

	// ------------------- END ---------------------
	// Playlist loader
	// ------------------------------------------

	// ------------------ START --------------------
	// Playlist expander
	// ---------------

	private volatile Playlist.PlaylistExpander expander;

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		// Reads the persisted status, so the answer also holds when no service instance is
		// running.
		expanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}

	private volatile boolean cancelled;

	//
	// Broadcasts
	//
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before any write; broadcastError leaves out the filename extra
		// when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the in-memory playlist for writing. While the status is SAVING, onDestroy leaves
		// this loader running instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedBroadcast = new Intent();
			savedBroadcast.setAction("com.brinomex.zike.Audio574674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(savedBroadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status first; null
	 * filename or id extras are omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.brinomex.zike.Audio574674.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	// ------------------- END ---------------------
	// Playlist expander
	// ---------------

	// ------------------ START ----------------------
	// Remaining Playlist manager internals
	// -------------------------------------

	//
	// Attributes
	//
	private LocalBroadcastManager broadcastManager;

	public Audio574674_PlaylistManager() {
	  // The string names the worker thread.
	  super("Audio574674_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so the manager exists before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not interrupted when the service is destroyed; loads and
		// expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	//
	// This method is invoked on the worker thread with a request to process.
	// Only one Intent is processed at a time, but the processing happens on a
	// worker thread that runs independently from other application logic.
	// So, if this code takes a long time, it will hold up other requests to
	// the same IntentService, but it will not hold up anything else.
	//
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			// Returns without touching the status.
			return;
		}

		final String action = intent.getAction();
		if ("com.brinomex.zike.Audio574674.PlaylistManager.action.LOAD".equals(action)) {
			// Recorded first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			long maxAge = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day default

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel that arrives after a
				// successful load still yields CANCELLED_LOADING. A cancelled expander left from
				// an earlier EXPAND also counts.
				if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction("com.brinomex.zike.Audio574674.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers can call getLoadedPlaylist
					// at once.
					setLoadedPlaylist(playlist);
					loadedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
					loadedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedBroadcast);
				}
				else {
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction("com.brinomex.zike.Audio574674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoadedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
					notLoadedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedBroadcast);
				}
			}
		}
		else if ("com.brinomex.zike.Audio574674.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the playlist kept by a previous load or expand.
			Playlist origPlaylist = getLoadedPlaylist();
			if (origPlaylist != null) {
				String playlistId = origPlaylist.id;

				// The four ids name string-array resources, which are read below and passed
				// together to expand.
				int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
				}
				else if (origPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the original's folder, source, shuffle and repeat settings so
							// the expanded playlist keeps them.
							expander.folder = origPlaylist.folder;
							expander.source = origPlaylist.source;
							expander.shuffleMode = origPlaylist.shuffleMode;
							expander.repeatMode = origPlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, and it is told before the
					// stored playlist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(origPlaylist);
					if (playlist != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction("com.brinomex.zike.Audio574674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						expandedBroadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandedBroadcast);
					}
					// Saving follows the EXPANDED broadcast, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// No loaded playlist: the error broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.brinomex.zike.Audio574674.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is stored; if that is null, savePlaylist records
			// ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		}
		else if ("com.brinomex.zike.Audio574674.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brinomex.zike.Audio574674.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches the running load or expansion at once instead of waiting behind it on
				// the worker.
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

		return super.onStartCommand(intent, flags, startId);
	}

	// ------------------ END ----------------------
	// Remaining Playlist manager internals
	// -------------------------------------
}
