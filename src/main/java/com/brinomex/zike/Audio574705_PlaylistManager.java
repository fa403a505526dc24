/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status name is recorded in private
 * SharedPreferences so other components can poll it through the static helpers. Load reads a file
 * with Playlist.PlaylistLoader, can reject it as stale, and stores the result in the static
 * current playlist. Expand builds a new playlist from four string-array resources plus settings
 * copied from the current playlist, then can save it, while save writes the current playlist to a
 * file. Cancel intents are acted on in onStartCommand, and onCreate must run first because every
 * broadcast goes through the LocalBroadcastManager it fetches.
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

public class Audio574705_PlaylistManager 
	extends IntentService
{
	private static final String PACKAGE_NAME = "com.brinomex.zike";

	/**
	 * Volatile because it is assigned on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = 
		PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = 
		PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_SAVE = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.action.CANCEL";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
		PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";


	private static final String ACTION_PLAYLIST_LOADED = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = 
		PACKAGE_NAME + ".Audio574705.PlaylistManager.broadcast.ERROR";


	/**
	 * Starts with a dot so that appending it to PACKAGE_NAME in getPrefsName and getPrefix yields
	 * a dotted name.
	 */
	private static final String PREFS_NAME = ".Audio574705.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";


	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by all instances of the service. Load and expand set it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	
	public Audio574705_PlaylistManager() {
		super("Audio574705_PlaylistManager");
	}
	
	
	private static String getPrefsName() {
		return PACKAGE_NAME + PREFS_NAME;
	}
	
	
	/**
	 * Builds an explicit intent for this service. Without the max-age extra, onHandleIntent would
	 * default to 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audio574705_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
    
	/**
	 * Convenience method for getting any stored/cached playlist.
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
    		try {
    			long loadtime = System.currentTimeMillis();
    			loader.load(this, filename);

    			// Returns null without changing the status, so it stays LOADING as set by
    			// onHandleIntent, which then decides between the cancelled and not-loaded
    			// outcomes.
    			if ((loader.isCancelled()) || (loader.hasFailed())) {
    				return playlist;
    			}
    			
    			// For example, with a one-day limit and a file stamped 90000000 ms before
    			// loadtime, age exceeds 86400000 and the result is STALE. A negative age, meaning
    			// a timestamp in the future, is treated as stale too.
    			long age = loadtime - loader.timestamp;
    			if ((maxAgeMilliSecs > 0) && 
    					((age < 0) || (age > maxAgeMilliSecs))) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// current and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Convenience method for getting the playlist current loading/saving
	 * status out of Preferences.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Returns UNKNOWN when nothing has been stored yet. setStatus always stores an enum name,
		// so valueOf maps it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(getPrefsName(), MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	public static String getPrefix() {
		return PACKAGE_NAME + PREFS_NAME + ".";
	}


	/** Sets a new currentPlaylist.
	 * @param newCurrentPlaylist
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try	{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(i);
		        
				return;
			} catch (IOException e)	{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}


	/**
	 * Keeps the field and the preferences in step. commit writes synchronously, so the static
	 * getters see the new value as soon as this returns, at the cost of blocking the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			this.getSharedPreferences(getPrefsName(), MODE_PRIVATE);

		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}
	
	
	/**
	 * The status extra comes from the field, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
        broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * EXPANDING counts as busy for both loading and saving because an expansion can end with a
	 * save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {

		// A loader is left alone while SAVING so an in-progress write is not cut off. A pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	
	/**
	 * Runs on the worker thread, so intents are handled strictly one after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null ) {
			return;
		}
		
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Callers that omit the extra get a one-day limit, whereas createLoadIntent passes 0
			// to disable the check.
			final long maxAgeMilliSecs = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Cancellation wins over a playlist that was actually loaded, so a cancelled load
			// never replaces the current playlist.
			if ((cancelled) || 
					((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled())) ) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (playlist != null) {
				
				if (playlist != null) {
					
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
	
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
			        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(i);
				}	
			} else {
				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader reported a failure.
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(i);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist prevPlaylist = getCurrentPlaylist();
			if (prevPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured here so the later error broadcasts can still name the playlist being
			// expanded.
			String playlistID = prevPlaylist.id;
			
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = 
				(!"".equals(filename)) && 
				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevPlaylist.id);
				
			} else if (prevPlaylist != null) {

				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							prevPlaylist.id, prevPlaylist.name);
					if (expander != null) {
						String[] urls = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descrips = 
							res.getStringArray(descriptionsResId);
						String[] trackTypes = 
							res.getStringArray(trackTypesResId);
						// The expanded playlist inherits folder, source, shuffle and repeat
						// settings from the playlist it replaces.
						expander.folder = prevPlaylist.folder;
						expander.source = prevPlaylist.source;
						expander.shuffleMode = prevPlaylist.shuffleMode;
						expander.repeatMode = prevPlaylist.repeatMode;
						playlist = expander.expand(
								urls, titles, descrips, trackTypes).build();							
					}
				}
			}			
			
			if ((expander != null) && (expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				
			} else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the previous playlist, and it is called before the current
				// playlist is switched to the expanded one.
				AudioService.onPlaylistExpanded(prevPlaylist);
				
				if (playlist != null) {
					
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
	
					setCurrentPlaylist(playlist);
			        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(i);
				}
				
				// The save overwrites the EXPANDED status with SAVING and then SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}

		} else if (ACTION_SAVE.equals(action)) {
			
			// Marks SAVING before any checks, so pollers see the service as busy even if
			// savePlaylist then rejects the input.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand.
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once. Handled in
	 * onHandleIntent, it would only be seen after the running job finished. The flag and state
	 * changes are picked up by the worker through the volatile fields.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Stop any running load or expansion.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also triggers onDestroy, which repeats the cancellation for any
			// loader or expander still active.
			stopSelf();
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
}
