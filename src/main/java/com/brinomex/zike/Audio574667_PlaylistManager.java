/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Every step records a PlaylistStatus in
 * the volatile field and in private shared preferences, so the static readStatus helpers can check
 * progress from other components without binding. A load stores its result in the static
 * currentPlaylist. An expansion reads that playlist, builds an expanded one from four string-array
 * resources, replaces it, and can save it afterwards. Cancel requests arrive on the main thread
 * through onStartCommand, which sets flags that onHandleIntent checks once its blocking work
 * returns.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves playlists in the background.
 *
 */
public class Audio574667_PlaylistManager extends IntentService 
{
	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader was created last, either by loadPlaylist for reading or by
	 * savePlaylist for writing, so its meaning depends on the current status.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so the playlist survives this service instance; an IntentService stops when its queue
	 * drains, and a later EXPAND or SAVE may run in a new instance that reads it from here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only the CANCEL branch sets this, so once it is true every later load or expand handled by
	 * this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio574667_PlaylistManager() 
	{
		super("Audio574667_PlaylistManager");			
		// This initial value stays in memory only; the preferences keep the last stored status
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Convenience method for creating the Intent that will cause Audio574667_PlaylistManager
	 * to load a Playlist.
	 * 
	 * @param context A context in which we can create the Intent
	 * @param filename The name of the file to load
	 * 
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio574667_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, through the
		// maxAgeMillisecs <= 0 test.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Broadcasts sent through this manager stay inside the app's process.
    	localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish; only a load or an expansion is cancelled when the
    	// service is destroyed.
    	if (status != PlaylistStatus.SAVING)
    	{
    		// Cancel the loader if it isn't already finished or canceled
    		if (loader != null && (loader.isRunning() || loader.isPending()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	// Cancel the expander if it isn't already finished or canceled
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is still busy with an earlier intent instead of waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;

				// Cancel the loader
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expander
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Executed in a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{	
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// If we don't have a filename, there's nothing to load
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else // start loading
				{			
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// If it's been canceled, don't broadcast
					if (cancelled || 
							((loader != null && loader.isCancelled()) ||
									(expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else // Not canceled
					{
						// A null playlist covers a missing file, an IO error, a stale file and a
						// loader failure; the status sent is NOT_FOUND, ERROR_LOADING or STALE, or
						// still LOADING when the loader failed without throwing.
						if (playlist == null) // If loading failed, notify other activities
						{	
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else // Loading succeeded. Notify other activities that it's finished
						{	
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} 
			
			else if (ACTION_EXPAND.equals(action)) 
			{	
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist left by an earlier load or by
				// setCurrentPlaylist, not on anything carried in the intent.
				final Playlist playlist = currentPlaylist;
				
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean shouldSaveAfterExpanding = false;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);		
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					shouldSaveAfterExpanding = 
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


					// If it's been canceled, don't expand
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{	
						// Get the Resources from this context
						Resources r = getResources();
						
						if (r != null)
						{
							// Construct an expander to do the expansion
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								// Each resource ID is 0 when its extra is missing.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Copying these settings lets the expanded playlist keep the
								// source playlist's folder, source, shuffle mode and repeat mode.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}		
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
					
				
				// The expander's cancel state is checked first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even when a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) // Success. Notify other activities and save if requested
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist read before expansion, not
					// expandedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers always see EXPANDED
					// before SAVED or the save error.
					if (shouldSaveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else // Failed to expand. Notify other activities of failure
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			
			else if (ACTION_SAVE.equals(action)) 
			{	
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
		} // end of null intent block
	} // end of onHandleIntent
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. For example, with the 86400000 ms default, a file whose timestamp is 90000000
	 * ms old gives STALE and null, while one 1000 ms old gives FRESH. A timestamp in the future
	 * gives a negative age and counts as stale unless maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file is not counted
				// in the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{	
					return playlist;
				}
				else
				{
					long ageOfFile = 
							(now - loader.timestamp);

					if (maxAgeMillisecs <= 0 
							|| (ageOfFile >= 0 && ageOfFile <= maxAgeMillisecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	/**
	 * Replaces the loader field with one that wraps the playlist. Success sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns early; rejected input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save the playlist
		if (playlist != null && filename != null && !"".equals(filename))
		{			
			setStatus(PlaylistStatus.SAVING);
			
			// Start the saving
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Success. Notify other activities
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Helper method for keeping the status in memory and in the shared preferences
    private void setStatus(final PlaylistStatus s)
    {
    	status = s;            	
    	
    	// This preference file name must match the one used in readStatus, or the static helpers
    	// will only see UNKNOWN.
    	SharedPreferences preferences = getSharedPreferences("com.brinomex.zike.Audio574667.PlaylistManager", Context.MODE_PRIVATE);

    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();

    		if (editor != null)
    		{
    			editor.putString(Audio574667_PlaylistManager.PREF_KEY_STATUS, status.name());
    			// commit writes before it returns, so a component that calls readStatus right
    			// after a broadcast sees the status that came with it.
    			editor.commit();
    		}
    	}
    }
    
    // Helper method for broadcasting failures
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field when sending, so the broadcast carries the status the caller has just
		// set.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /* Helper methods */
    
    /**
     * @return Returns the stored PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.brinomex.zike.Audio574667.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (preferences != null)
    	{
    		if (preferences.contains(PREF_KEY_STATUS))
    		{
    			String statusString =
    					preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			// Enum valueOf throws IllegalArgumentException if the stored string is not the
    			// name of a PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return status;
    }
    
    /**
     * @return Returns true if the current status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
		// Reads the stored status, so the answer reflects the last write even after the service
		// has stopped; a service killed during a load leaves LOADING stored.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return Returns true if the current status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Returns true if the current status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return Returns a String that contains the prefix of the action and broadcast
     * names used by this class.
     */
    public static String getActionPrefix()
    {
    	// Action and broadcast names are built from this prefix, while the extra keys use their
    	// own literal prefix.
    	return "com.brinomex.zike.Audio574667.PlaylistManager.";
    }
    
    /**
     * @return Returns the currentPlaylist
     */
    static Playlist getCurrentPlaylist() 
    {
		return currentPlaylist;
	}
    
    /**
     * @param currentPlaylist The currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) 
    {
		Audio574667_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
}
