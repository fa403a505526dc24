/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Load reads a
 * file through Playlist.PlaylistLoader and turns it down if it is older than a maximum age. Expand
 * builds a new playlist from four string-array resources through Playlist.PlaylistExpander and may
 * then save it. Save writes the current playlist back through a loader. The current playlist lives
 * in a static field shared across requests, and each status change is committed to shared
 * preferences so other components can poll it with readStatus.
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

public class Audio574698_PlaylistManager extends IntentService
{
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; load and expand
	 * replace it, while save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Used for saving as well as loading; savePlaylist replaces it with a loader wrapping the
	 * playlist to write, which is why onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Set on the main thread by a cancel request and never cleared, so each later load or expand
	 * in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
    public Audio574698_PlaylistManager()
    {
        super("Audio574698_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy()
	{
		// A loader used for an in-progress save is left alone; cancelling a loader here only
		// changes its state field and makes no call into it.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
		{
			// mark the loader as cancelled
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
    	// with an earlier request.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    	{
        	cancelled = true;
        	if (loadTask != null)
        	{
        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expandTask != null)
        	{
        		expandTask.cancel();
        	}
        	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before validation, so isLoadingOrExpanding reports true for the whole
				// request, including one that fails at once.
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which disables
				// the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRY_MILLISECS);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading because the cancel flags are set from the main thread
				// while loadPlaylist runs; an expandTask left cancelled by an earlier expand also
				// leads here.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent loadedIntent = new Intent();
				        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
				        loadedIntent.putExtra(EXTRA_FILENAME, filename);
				        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Reached when loadPlaylist returned null, so EXTRA_STATUS carries the reason
					// it set, such as STALE or NOT_FOUND.
					Intent notLoadedIntent = new Intent();
			        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// current playlist
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String currentPlaylistId = currentPlaylist.id;
				
	            // expansion resources
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
				// expansion parameters	
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the empty string is excluded here; a null filename passes and is then
				// rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				// expand the current playlist
				
	            Playlist playlist = null;
				
				// Checked before building the expander, so a cancel that arrived while this
				// request was queued skips the resource reads.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else if (currentPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
			            expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
			            if (expandTask != null)
			            {
			            	// Four parallel string arrays, each read from its own resource id in
			            	// the intent, passed to the expander in this order.
			            	String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = expandTask;
							expander.folder = currentPlaylist.folder;
							expander.source = currentPlaylist.source;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes)
                                               .build();
			            }
					}
				}
				
				// Cancellation takes priority over a result, so a playlist built before the cancel
				// arrived is thrown away.
				if ((expandTask != null) && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the playlist as it was before expansion, because the static field
					// is only replaced afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
				        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio574698_PlaylistManager.currentPlaylist = playlist;
				        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(expandedIntent);
					}
					
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static current playlist holds at this moment, which may be
				// null if nothing was loaded.
				setStatus(PlaylistStatus.SAVING);
			
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// NOP
			}
		}
	}
    
    /**
     * Returns a playlist only when loading succeeded and the file is fresh enough; a null return
     * follows a status set here (STALE, NOT_FOUND, ERROR_LOADING) or a cancelled or failed loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				
				loadTask.load(this, filename);
			
				if (loadTask.isCancelled() || loadTask.hasFailed())
				{
					return playlist;
				}
				
				// Age is measured from just before loading began. With maxAgeMillisecs 60000 and a
				// timestamp 90000 ms before start, age is 90000 and the playlist is STALE; a
				// timestamp later than start gives a negative age, also STALE.
				long age = start - loadTask.timestamp;
				if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only reached for a fresh playlist, so the audio service is not told about
				// cancelled, failed or stale loads.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass; this
				// order keeps a missing file distinct from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Checked before SAVING is set, so a bad request goes straight to ERROR_SAVING and
    	// broadcastError reports that status.
    	if ((playlist == null) || (filename == null) || ("".equals(filename)))
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		// Replaces loadTask, so after a save onDestroy sees this loader rather than the last one
		// used for loading.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask != null)
		{
			try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
		        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        savedIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(savedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
    }
    
    /**
     * Each change is committed synchronously, so a component calling readStatus right afterwards
     * sees the new value; broadcastError reads this field, so setStatus has to run before it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus; 

    	SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.Audio574698.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
	    	SharedPreferences.Editor edit = prefs.edit();
	        if (edit != null)
	        {
				edit.putString("STATUS", status.name());
				edit.commit();
	        }
        }
    }
    
    /**
     * The 0 maximum age means the loaded playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Matches the start of the ACTION and BROADCAST constants, but not the EXTRA keys, which use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
    	return "com.brinomex.zike.Audio574698.PlaylistManager.";
    }
    
    /**
     * Extras are added only when non-null, so receivers must treat the filename and playlist id as
     * optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN until a status has been committed; valueOf throws if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.brinomex.zike.Audio574698.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Reads the persisted value, so the answer reflects the last status written, whether or not a
     * service instance is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	public static final String ACTION_LOAD = "com.brinomex.zike.Audio574698.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brinomex.zike.Audio574698.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brinomex.zike.Audio574698.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brinomex.zike.Audio574698.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.brinomex.zike.Audio574698.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.brinomex.zike.Audio574698.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.brinomex.zike.Audio574698.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_PLAYLIST_EXPIRY_MILLISECS = 86400000L;
}
