/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Every step records a PlaylistStatus in a private
 * shared-preferences file, so clients can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist field, which the expand and save requests read. So a load, or a call to
 * setCurrentPlaylist, must come before either of them. Cancel requests are caught in
 * onStartCommand on the main thread, which sets the volatile flags and the loader or expander
 * state that the worker checks once its current step returns.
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

/*
Manages loading, expanding and saving a Playlist.
Sends local broadcasts (BroadcastReceiver) with the results.

Clients can call readStatus() to determine the current state.
*/
public class Audio574678_PlaylistManager extends IntentService {

	// Actions accepted by PlaylistManager
	private static final String ACTION_PREFIX = "com.brinomex.zike.Audio574678.PlaylistManager.action.";
	/**
	 * Each action is matched in onHandleIntent. ACTION_CANCEL is also checked in onStartCommand,
	 * before the intent is queued.
	 */
	protected static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Status broadcasts sent by PlaylistManager that you can register to receive (client BroadcastReceivers)
	private static final String BROADCAST_PREFIX = "com.brinomex.zike.Audio574678.PlaylistManager.broadcast.";
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
	 * receivers in this process get it.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";

	// Extra data passed in with Intents which tell PlaylistManager which Playlist to load/save/expand
	private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.extra.";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The four *_RES_ID extras carry string-array resource ids that are read with
	 * Resources.getStringArray during expansion.
	 */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. If the extra is absent, the
	 * one-day default is used.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// 1 day by default
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * This key is written by setStatus and read by readStatus, and both use the same preferences
	 * file name.
	 */
	private static final String STATE_STATUS = "STATUS";

	/**
	 * The field is static, so the playlist outlives this service instance for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The field is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only a cancel request assigns this flag, always to true, and this instance never clears it.
	 * Any later request it handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	// Only one loader/expander at a time
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * These references let onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;

	// Sends status broadcasts within the app
	private LocalBroadcastManager broadcaster;

	public Audio574678_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Audio574678_PlaylistManager");
	}
	
	// Creates a playlist load request to be sent to the service
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is set to 0, so playlists loaded through this intent are never rejected as
		// stale.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio574678_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, is stale, finds no file or hits an I/O error.
	 * Each case except cancel and failure sets its own status. After cancel or failure the LOADING
	 * status set by the caller stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		
		// Exit immediately if creating the loader failed
		if (loader == null) return null;
		
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If cancelled while loading then exit with a null playlist
			if (loader.isCancelled() || loader.hasFailed()) return newPlaylist;
			
			// The age is measured against a time taken before load ran, so time spent loading is
			// not counted. For example, with the one-day limit, a timestamp 90,000,000 ms old is
			// rejected as STALE, and so is a timestamp in the future, which gives a negative age.
			long age = now - loader.timestamp;
			// Reject the playlist if it is older than the allowed age
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Convert from the PlaylistLoader's version of the playlist to the actual playlist
			newPlaylist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the new playlist before onHandleIntent stores it and
			// sends the loaded broadcast.
			AudioService.onPlaylistLoaded(newPlaylist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newPlaylist;		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences state = context.getSharedPreferences("com.brinomex.zike.Audio574678.PlaylistManager", Context.MODE_PRIVATE);
		 if (state != null && state.contains(STATE_STATUS)) {
			 status = PlaylistStatus.valueOf(state.getString(STATE_STATUS, status.name()));
		 }
		 return status;
	}
	
	/**
	 * The returned text is the preferences file name plus a trailing dot.
	 */
	public static String getPrefix() {
		return "com.brinomex.zike.Audio574678.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and goes to ERROR_SAVING and an
	 * error broadcast. An IOException is printed and reported the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(saveIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If get here then problem saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes the preferences
	 * synchronously, so the status is already stored when a broadcast that follows reaches a
	 * client.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store status into shared preferences for retrieval by clients
		SharedPreferences state = getSharedPreferences("com.brinomex.zike.Audio574678.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor stateWriter = state.edit();
			if (stateWriter != null) {
				stateWriter.putString(STATE_STATUS, status.name());
				stateWriter.commit();
			}
		}
	}
	
	/**
	 * The intent carries the current status field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading because expansion builds a new current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand request may save its result afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, before any intent is handled, and every handler depends
		// on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Stop a running load or expansion when the service is destroyed
    @Override
    public void onDestroy() {
    	// If currently saving then let the save process finish
    	if (status != PlaylistStatus.SAVING) {
	    	// Attempt to gracefully kill loader
	    	if (loader != null && (loader.isRunning() || loader.isPending()))
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// Attempt to gracefully kill expander
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();

    	// The cancel flags are set before the superclass stops the worker. A handler that is
    	// already running goes on and sees them at its next check.
    	super.onDestroy();
    }
	
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order. Each branch stores an
	 * in-progress status before doing any work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A missing extra gives the one-day default. createLoadIntent always sends 0
		    	// instead.
		    	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    	if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
		    	} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after loading returns. A playlist loaded while
					// cancelled is neither stored in currentPlaylist nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = newPlaylist;
								doneIntent.putExtra(EXTRA_FILENAME, filename);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(doneIntent);
							}
						} else {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
							// or still LOADING when the loader reported failure.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(errorIntent);
							
						}
					}
				}
			    return;
			}
		    // Expand the current playlist
		    if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// The static field is copied to a local, so a setCurrentPlaylist call during
		    	// expansion does not change the playlist being expanded.
		    	Playlist oldPlaylist = currentPlaylist; 
		    	if (oldPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
		    	}
		    	Playlist newPlaylist = null;
		    	String playlistId = oldPlaylist.id;
		    	
		    	// All four ids must be supplied. Their default of 0 is not a valid resource id,
		    	// and getStringArray would throw Resources.NotFoundException.
		    	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving needs the flag and a filename that is not empty. A null filename passes
		    	// this test, but savePlaylist then rejects it with ERROR_SAVING.
		    	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	
	    		if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, oldPlaylist.id);
	    		} else {
					Resources appResources = getResources();
					if (appResources != null) {
				    	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				    	if (expander != null) {
							String[] files = appResources.getStringArray(filesId);
							String[] titles = appResources.getStringArray(titlesId);
							String[] descriptions = appResources.getStringArray(descriptionsId);
							String[] trackTypes = appResources.getStringArray(trackTypesId);
							// Setup common properties for all expanders
							expander.folder = oldPlaylist.folder;
							expander.source = oldPlaylist.source;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							// Expand files, titles, descriptions and track types
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    	}
					}
	    		}
	    		
				// The expander's own cancel state is checked after expansion, while the cancelled
				// flag was checked before it started.
				if (expander != null && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						// Send out playlist that's successfully been expanded
						if (newPlaylist != null) {
							Intent destroyIntent = new Intent();
							destroyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							destroyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							destroyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(destroyIntent);
						}
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// The status moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING, and receivers get the expanded broadcast before any
							// save broadcast.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					}
				}
			    return;
		    }	    
		    if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// The request saves whatever currentPlaylist holds. If it is null, savePlaylist
		    	// reports ERROR_SAVING.
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			    return;
		    }
		    if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    	return;
		    }
		}
	}
	
    @Override
    // Attempt to gracefully kill loader if in progress
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent joins the worker queue, so a cancel reaches
    	// the running load or expansion at once instead of waiting its turn. stopSelf ends the
    	// service, and onDestroy repeats the cancellation.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    	    	// Attempt to gracefully kill loader
    	    	if (loader != null)
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    	    	// Attempt to gracefully kill expander
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    	    	stopSelf();
    		}
    	}
    	// The superclass still queues the intent, including a cancel, which onHandleIntent then
    	// ignores.
    	return super.onStartCommand(intent, flags, startId);
    }
}
