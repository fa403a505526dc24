/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the rest of the app as a local broadcast. A LOAD reads a
 * playlist file and stores it in the static currentPlaylist. An EXPAND builds a fuller playlist
 * from that stored one plus string-array resources and replaces it. A SAVE writes the stored
 * playlist to a file, so LOAD (or setCurrentPlaylist) must come before EXPAND or SAVE. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so readStatus and its helpers
 * can query progress from outside the service. CANCEL is handled on the main thread in
 * onStartCommand, which flags and cancels the loader or expander that the worker thread may be
 * using.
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

public class Audio574689_PlaylistManager extends IntentService {
    
    /**
     * Shared by the action and broadcast names below, and exposed through getActionPrefix.
     */
    static final String ACTION_PREFIX = "com.brinomex.zike.Audio574689.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist. When the extra is
     * absent, DEFAULT_PLAYLIST_MAX_AGE applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening
     * to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
    
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.brinomex.zike.Audio574689.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because onHandleIntent and the lifecycle callbacks run on different threads.
     * broadcastError and the NOT_LOADED broadcast send its name, so it must be set before those
     * sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread, and read by onStartCommand and
     * onDestroy on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so the playlist outlives a single service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Only ever set to true in onStartCommand. For the rest of this instance, any later LOAD or
     * EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio574689_PlaylistManager() {
        // name is for debugging
        super("Audio574689_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
                Audio574689_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every branch of onHandleIntent
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_PLAYLIST_MAX_AGE);
                // When the filename is null, the error broadcast carries no filename extra, only
                // the ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    // It stays LOADING if the loader was cancelled or failed.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Don't broadcast a LOADED intent if loading was cancelled meanwhile.
                    if (cancelled || 
                            (loader != null && loader.isCancelled())
                            || expander != null && expander.isCancelled()) {
                        // A cancelled loader, or an expander left cancelled by an earlier EXPAND,
                        // wins over a playlist that loaded successfully.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load, before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing was loaded. For
                            // example, a timestamp two days old with the default one-day max age
                            // arrives here as STALE.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Note- this gets the current playlist (static member), so it needs to already be
                // loaded. The expanded playlist is built separately and replaces the current one
                // when it is broadcasted.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId;
                final Playlist expandedPlaylist;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    
                    // A missing extra gives 0, which is not a valid resource id, so the matching
                    // getStringArray call below throws rather than returning an empty array.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled) {
                        // cancelled before expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                    } else if (playlistToExpand != null) {
                        // load resources
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before expanding so that CANCEL or onDestroy can
                            // stop it partway through.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                    playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(fileResId);
                                final String[] titles = r.getStringArray(titleResId);
                                final String[] descriptions = r.getStringArray(descriptionResId);
                                final String[] trackTypeNames = r.getStringArray(trackTypesResId);
                                // Carries the folder, source and shuffle and repeat modes over, so
                                // the expanded playlist plays like the one it replaces.
                                expander.folder = playlistToExpand.folder;
                                expander.source = playlistToExpand.source;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                
                                // The four arrays are passed in the same order they are read from
                                // resources.
                                expandedPlaylist = expander.expand(files, titles, descriptions, 
                                        trackTypeNames).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancellation during expansion is reported instead of any result that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist from before expansion, because
                            // currentPlaylist is replaced only afterwards.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast. savePlaylist then moves
                            // the status through SAVING to SAVED or ERROR_SAVING, overwriting
                            // EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or set yet, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever is current, which may be the loaded or the expanded playlist. A
                // null playlist ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, rather than waiting behind the
        // work queued for onHandleIntent. That is what lets it flag a load or expansion already
        // running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the CANCEL intent, which reaches onHandleIntent and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // The status check stops a save in progress from being marked cancelled, because
        // savePlaylist reuses the loader field.
        if (status != PlaylistStatus.SAVING && loader != null 
        		&& (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns a playlist only if the load was neither cancelled nor failed and its timestamp is
     * within maxAgeMillis of the time just before loading began. Example: maxAgeMillis 86,400,000
     * and a timestamp 172,800,000 ms earlier give STALE and null. A timestamp later than the start
     * time gives a negative age, which is also STALE unless maxAgeMillis is zero or below.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replacing the field makes any CANCEL from now on target this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long oldTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing loaded.
                } else {
                    long ageMillis = oldTimeMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // Listeners are notified only in the fresh case, which is the only case
                        // that returns a playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader to write it, then broadcasts SAVED with the filename, or
     * ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences managerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (managerPrefs != null) {
            final SharedPreferences.Editor editor = managerPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so each caller sets the status before calling this. Filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, 0);
    	if (managerPrefs != null && managerPrefs.contains(PREF_STATUS)) {
    		String statusName = managerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Reads the persisted status rather than the field, so callers outside the service
    	// instance can use it.
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING 
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    
    /**
     * The status stays EXPANDING while a playlist is expanded before being saved, so this covers
     * that whole span as well as a plain save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING 
                || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns the playlist shared by all three actions, which may be null before any load or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        // Lets other components provide the playlist that a later EXPAND or SAVE will use, without
        // loading it from a file.
        currentPlaylist = newCurrentPlaylist;
    }
    
    
	/**
	 * Gets the prefix used for the playlist manager's actions and broadcasts.
	 * @return the prefix, with a trailing dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
