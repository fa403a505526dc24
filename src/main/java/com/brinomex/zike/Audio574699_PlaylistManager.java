/*
 * Runs playlist loading, saving and expansion on an IntentService worker thread, one queued intent
 * at a time. Each step records its PlaylistStatus both in a field and in private shared
 * preferences, so other components can query progress through the static helpers even when no
 * service instance exists. Results go out as local broadcasts. A loaded or expanded playlist is
 * kept in a static field that later save and expand requests read. A cancel request is acted on in
 * onStartCommand on the main thread, which sets flags and loader or expander states that the
 * worker checks after each long step.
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
public class Audio574699_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast action name here starts with this prefix, so outside code can use
	 * it to match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Actions
	private static final String ACTION_PREFIX = "com.brinomex.zike.Audio574699.PlaylistManager.";
	/**
	 * The load, save and expand actions are dispatched in onHandleIntent; the cancel action is
	 * acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, which differs from the action prefix.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Resource ids of the four string arrays that an expand request reads; each defaults to 0 when
     * the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * All results are sent through the local broadcast manager with CATEGORY_DEFAULT, so only
	 * receivers in this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The status is persisted here under PREF_KEY_STATUS as the enum constant's name, which
	 * getStatus turns back into the enum.
	 */
	private static final String SHARED_PREFS = "com.brinomex.zike.Audio574699.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives between service instances; load and expand set it, save and expand
	 * read it.
	 */
	private static Playlist currentPlaylist;

    public Audio574699_PlaylistManager() {
        super("Audio574699_PlaylistManager");
    }
	
	/**
	 * A max age of 0 accepts a saved playlist of any age and overrides the 24-hour default used
	 * when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio574699_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is missing, when the saved
	 * copy is too old, or on an I/O error. A cancelled or failed loader leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return p;
				}
				// Age is measured from just before loading began. For example, start 1,000,000 and
				// timestamp 400,000 give an age of 600,000, which is stale under a max of 300,000.
				// A timestamp later than start gives a negative age, which counts as stale unless
				// the max is non-positive.
				long age = start - loader.timestamp;
				// A non-positive maximum age accepts a saved playlist of any age
				if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(p);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException e) {
				// p is still null here, so the caller broadcasts PLAYLIST_NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance; it is
	 * UNKNOWN if nothing was ever stored. Enum valueOf throws IllegalArgumentException for a
	 * stored string that is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context
        		.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read preferences and do not need a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing. Success
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { // Should never happen
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
	        Context.MODE_PRIVATE);
	    if (prefs == null) {
	    	return;
	    }
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor == null) {
	    	return;
	    }
	    editor.putString(PREF_KEY_STATUS, status.name());
	    editor.commit();
	}
	
	/**
	 * Carries the current status name as the reason, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in the class uses this manager, which IntentService creates before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is marked cancelled unless a save is in progress; a
		// save is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000); // 24 hours
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked only after loadPlaylist returns, and it takes precedence
                // over whatever result was produced.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                	return;
                }
                
                // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
                // cancelled or failed loader.
                if (p == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(p);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever load or expand last stored; if that is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	// The id is kept because the cancel path below sets playlist to null, and the
            	// error broadcasts still need to name it.
            	String oldExpanderPlaylistId = playlist.id;
            	Playlist expandedPlaylist = null;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// A null filename passes the empty check, so saving can still be attempted;
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	// Setting playlist to null skips expansion, so expandedPlaylist stays null for the
            	// checks below.
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
                }
            	
            	if (playlist != null) {
                	Resources res = getResources();
                	if (res == null) {
                		playlist = null;
                	}
                	else {
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                	if (expander == null) {
	                		playlist = null;
	                	}
	                	else {
		                	// Each id must name a string-array resource. getStringArray throws
		                	// Resources.NotFoundException otherwise, including for the default id
		                	// 0.
		                	String[] files = res.getStringArray(filesResId);
		                	String[] titles = res.getStringArray(titlesResId);
		                	String[] descriptions = res.getStringArray(descriptionsResId);
		                	String[] trackTypes = res.getStringArray(trackTypesResId);
		                	
		                	// Copy the playlist's attributes to the expander
		                	expander.folder = playlist.folder;
		                	expander.source = playlist.source;
		                	expander.shuffleMode = playlist.shuffleMode;
		                	expander.repeatMode = playlist.repeatMode;
		                	
		                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                	}
                	}
            	}
                
                // Catches a cancel sent from the main thread while expand was running.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldExpanderPlaylistId);
                	return;
                }
                
                if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Replacing the current playlist first lets a later save request write the
	                    // expanded playlist.
	                    setCurrentPlaylist(expandedPlaylist);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
	                    broadcastManager.sendBroadcast(broadcastIntent);
                	}
					
					if (saveAfterExpanding) {
						// Runs on the same worker thread, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
            	}
            	else {
					// Reached when the resources or expander were unavailable, or when a cancel
					// set playlist to null without a cancelled expander.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldExpanderPlaylistId);
            	}
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread. The cancel intent is still queued, and onHandleIntent
        // ignores it. The cancelled flag stays true for the rest of this instance's life, and
        // stopSelf leads to onDestroy.
        if (intent != null) {
	        final String action = intent.getAction();
	        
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
        
        return super.onStartCommand(intent, flags, startId);
    }
}
