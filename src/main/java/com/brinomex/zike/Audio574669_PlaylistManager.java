/*
 * Runs playlist requests on the single worker thread of an IntentService: LOAD, EXPAND and SAVE
 * are queued and handled in onHandleIntent one at a time, while CANCEL is caught at once in
 * onStartCommand and flags the running loader or expander. Each step records a PlaylistStatus in
 * private shared preferences through setStatus, so the static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from other components. The static currentPlaylist
 * carries state between requests: a successful load stores it, EXPAND reads it and replaces it
 * with the expanded result, and SAVE writes it to a file. Results reach AudioService by direct
 * calls and reach other code as local broadcasts carrying the filename, the playlist id or the
 * status name.
 */
package com.brinomex.zike;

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
 * <code>Audio574669_PlaylistManager</code> loads, saves and expands playlists on a worker
 * thread. Its progress is kept as a status in shared preferences and its results are sent
 * as local broadcasts.
 */
public class Audio574669_PlaylistManager extends IntentService {

	/**
	 * Request actions, matched against the incoming intent's action in onHandleIntent and
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.brinomex.zike.Audio574669.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brinomex.zike.Audio574669.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brinomex.zike.Audio574669.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brinomex.zike.Audio574669.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys for request extras read in onHandleIntent, several of which are also put on the result
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_LOAD_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the status name under this key, and readStatus turns it back into an enum
	 * with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE after IntentService has stopped itself, as long as the process lives.
	 */
	private static Playlist currentPlaylist; // So we can load then expand playlist files

	/** Loads or saves the current playlist file */
	private volatile Playlist.PlaylistLoader playlistFile;
	/** Expands the current playlist from resource arrays */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Whether we've been told to cancel by a call to onStartCommand() */
	private volatile boolean cancelRequested;
	/** Manages local broadcasts for this <code>Service</code> */
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError reports it and onDestroy checks it for
	 * SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio574669_PlaylistManager() {
		super("Audio574669_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any existing file is accepted;
	 * without this extra onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574669_PlaylistManager.class);
		intent.putExtra(Audio574669_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio574669_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null unless the file exists, the loader is neither cancelled nor failed, and the
	 * file is new enough; STALE, NOT_FOUND or ERROR_LOADING is set on those paths, while a
	 * cancelled or failed loader leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long currentTime = System.currentTimeMillis();

				// Throws FileNotFoundException if the file no longer exists
				playlistFile.load(this, filename);

				// Stop loading if we have been asked to cancel or have already failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAge = currentTime - playlistFile.timestamp;
					// Example: with a max age of 86,400,000 ms (one day) and a file stamped 25
					// hours earlier, the age is 90,000,000, which is above the limit, so the
					// result is STALE. A negative age, meaning a timestamp later than now, is also
					// treated as STALE.
					if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
						// The playlist file is older than allowed
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file we want is ready to read
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Reads the last status saved in shared preferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Assume we're not running ...
		// The preferences name must match the one in setStatus, or the status written there is
		// never read.
		SharedPreferences prefs = context.getSharedPreferences("com.brinomex.zike.Audio574669.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private static final String PACKAGE_NAME = "com.brinomex.zike.Audio574669.PlaylistManager";

	/**
	 * Returns the common prefix of the ACTION_ and BROADCAST_ constants, for example so a receiver
	 * can match them with startsWith; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	/**
	 * Sets the playlist that the next EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file. If save fails then an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				// SAVED is stored before the broadcast goes out, so a receiver that calls
				// readStatus sees the final status.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	intent.putExtra(EXTRA_FILENAME, filename);
	        	broadcastManager.sendBroadcast(intent);
	        	// Returning here skips the error path below, which is reached only on bad
	        	// arguments or an IOException.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit writes to storage synchronously, which is acceptable because this runs on the worker
	 * thread, and the stored status is updated before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.Audio574669.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
    			prefsEditor.putString(PREF_STATUS, status.name());
    			prefsEditor.commit();
    		}
    	}
	}

    /**
     * The current status field goes out as EXTRA_LOAD_STATUS, so callers set the error status
     * before calling this; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_LOAD_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (id != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, id);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a playlist has been loaded, set or expanded in this process.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they work from any component, and they report the
	 * last status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// Must be set before any intent is handled, because every result broadcast goes through
    	// it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked CANCELLED, except while the status is SAVING, so a
		// save in progress is not flagged.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles queued LOAD, EXPAND and SAVE requests on the worker thread and reports the
	 * results by local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
				} else {
			        Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// during the load gives CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// User abandoned any current load/expand operation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Since we successfully loaded the playlist, make it our current playlist
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when the load gave no playlist without a cancel; the status sent
						// is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader had failed.
						Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra(EXTRA_LOAD_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs currentPlaylist from an earlier load or from setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist ref = currentPlaylist;
				if (ref != null) {
					String playlistId = ref.id;
					// A missing resource id reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is true and the filename is not empty; a
					// null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
					Playlist expandedPlaylist = null;
			        if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, ref.id);
			        } else if (ref != null) {
			        	Resources resources = getResources();
			        	if (resources != null) {
				        	// The expander takes the id and name of the current playlist, and the
				        	// folder, source, shuffle and repeat modes are copied so the expanded
				        	// playlist keeps them.
				        	playlistExpander = new Playlist.PlaylistExpander(ref.id, ref.name);
				        	if (playlistExpander != null) {
					        	String[] paths = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesId);
					        	playlistExpander.folder = ref.folder;
								playlistExpander.source = ref.source;
								playlistExpander.shuffleMode = ref.shuffleMode;
								playlistExpander.repeatMode = ref.repeatMode;
					        	expandedPlaylist = playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
				        	}
			        	}
					}
			        // The expander can be cancelled from onStartCommand while expand runs, so this
			        // check comes after the build.
			        if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
			        } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService is passed the playlist as it was before expanding, while
			        	// the broadcast carries the expanded playlist's id.
			        	AudioService.onPlaylistExpanded(ref);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Make the expanded playlist the new current playlist
				        	currentPlaylist = expandedPlaylist;
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the playlist saved is whatever is
				// current, which may be an expanded one.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles CANCEL at once, outside the queue of requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued, so a
		// cancel takes effect while the worker is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The volatile field makes the flag visible to the worker thread, which checks it
			// after loading and before expanding.
			cancelRequested = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// We've been asked to cancel, so stop the service
			stopSelf();
		}
		// The intent, CANCEL included, is still passed to super and queued for onHandleIntent,
		// where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
