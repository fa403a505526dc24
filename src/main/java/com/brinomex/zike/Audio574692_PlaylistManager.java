/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught on the main thread in onStartCommand so it can interrupt work already
 * running. Each request records its progress as a PlaylistStatus in a private SharedPreferences
 * file, which the static status helpers read back for other components, and ends with a local
 * broadcast of its result. A successful load or expand stores its playlist in a static field, and
 * EXPAND and SAVE work on that field, so a successful LOAD has to come first.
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
 * Background service that loads, expands and saves the playlist.
 * The progress of each operation is kept as a PlaylistStatus in the SharedPreferences
 * and reported to the application through local broadcasts.
 */
public class Audio574692_PlaylistManager extends IntentService 
{

    /**
     * Common prefix for every action and broadcast name, to which callers append "action." or
     * "broadcast." plus the operation name.
     */
    public static String getActionPrefix() {
		return "com.brinomex.zike.Audio574692.PlaylistManager.";
	}

    /**
     * Mirrors the last value written by setStatus so broadcasts can report it without reading the
     * preferences again; volatile because onDestroy reads it on the main thread while the worker
     * thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL request and checked by the worker thread between steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    
    /**
     * The loader of the current load, or of the current save, since savePlaylist replaces it; kept
     * in a field so CANCEL and onDestroy can stop it from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared with the code that
     * reads it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    public Audio574692_PlaylistManager() 
    {
        // The string names the worker thread that the IntentService creates.
        super("Audio574692_PlaylistManager");
    }
    

	/**
     * Pulls the current status from the SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Uses the same file name and key as setStatus; both have to change together or the
    	// readers lose track of the status.
    	SharedPreferences sp = context.getSharedPreferences("com.brinomex.zike.Audio574692.PlaylistManager", Context.MODE_PRIVATE);
    	// A missing key yields UNKNOWN, but a stored name that matches no enum constant makes
    	// valueOf throw IllegalArgumentException.
    	if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }

    
    /**
     * Builds a LOAD request that accepts stored data of any age, because loadPlaylist skips the
     * age check when the maximum age is 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Audio574692_PlaylistManager.class);
        intent.setAction(Audio574692_PlaylistManager.getActionPrefix() + "action." + "LOAD");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        // Without this extra, onHandleIntent would fall back to 86400000 ms, which is 24 hours.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    

    /**
     * EXPANDING also counts as loading, because an expand refines a playlist that has already been
     * loaded.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Reports the states in which the loaded playlist is being replaced or written out.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    
	/**
     * Writes the status to the SharedPreferences.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

    	// Store it in the application preferences
    	SharedPreferences sp = getSharedPreferences("com.brinomex.zike.Audio574692.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			// The enum name is stored as text so readStatus can turn it back with valueOf.
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so the new status is on disk before the worker
    			// thread goes on to send the broadcast that reports it.
    			editor.commit();
    		}
    	}
    }
    
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	// Every result and error goes through this manager, so it must exist before onHandleIntent
    	// runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    /**
     * Runs on the main thread before the request is queued, which lets CANCEL take effect while
     * the worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	if ((Audio574692_PlaylistManager.getActionPrefix() + "action." + "CANCEL").equals(action))
	    	{
	            // Raised before the running tasks are told to stop, so the worker thread sees the
	            // flag as soon as its current step returns.
	            cancelled = true;
	            // Cancel the current tasks
				if (!(playlistLoader == null))
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (!(playlistExpander == null))
					playlistExpander.cancel();
	            // Now stop the service
	            stopSelf();
	    	}
    	}
        // The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    public void onDestroy() 
    {
    	// During a save the loader field holds the save's loader, so it is left running to let the
    	// file be written in full.
    	if (status != PlaylistStatus.SAVING)
    	{
			if (!(playlistLoader == null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (!(playlistExpander == null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();
    	super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            // Load action
            if ((Audio574692_PlaylistManager.getActionPrefix() + "action." + "LOAD").equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
                
            	String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day (86400000 ms); createLoadIntent
                // always sets 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // The status is written before broadcastError because the broadcast reads the
                // status field.
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any one of the three cancellation signals is enough to drop the result, even if
                // loadPlaylist returned a playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
            	// Now fire off a message to the sender that the loading is complete.
                // A null playlist means the stored data was stale, missing or could not be loaded
            	if (playlist == null)
            	{
                	Intent broadcast = new Intent();
               		broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
               		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                	// ERROR_LOADING, so receivers can tell why nothing was loaded.
                	broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
                	broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
               		broadcastManager.sendBroadcast(broadcast);
            	}
            	else
            	{
            		if (playlist != null)
            		{
	                	// Now fire off a message to the sender that the loading is complete.
	                	Intent broadcast = new Intent();
	               		broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
	               		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	               		// The playlist is stored before the broadcast goes out, so a receiver that
	               		// calls getLoadedPlaylist gets this playlist.
	               		Audio574692_PlaylistManager.setLoadedPlaylist(playlist);
	                	broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
	                	broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	               		broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            	return;
            }
            
            // Expand action
            if ((Audio574692_PlaylistManager.getActionPrefix() + "action." + "EXPAND").equals(action))
            {
            	// EXPAND works on the playlist left by an earlier successful LOAD or EXPAND.
            	setStatus(PlaylistStatus.EXPANDING);
            	
                Playlist playlist = Audio574692_PlaylistManager.getLoadedPlaylist();
                if (playlist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
                else
                {
                    String playlistId = playlist.id;

                    // Each id names a string-array resource; the four arrays are passed together
                    // to the expander as files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId  = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId  = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                    	saveAfterExpand = intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	Playlist newPlaylist = null;
                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    }
                    else
                    {
	                	if (playlist != null)
	                	{
		                	Resources resources = getResources();
		                	if (resources != null)
		                	{
		            			// Keeps the playlist's id and name, and the lines below copy its
		            			// folder, source, shuffle and repeat modes, so the expanded
		            			// playlist carries the same settings.
		            			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		            			if (playlistExpander != null)
		            			{
		            				String[] filesArray = resources.getStringArray(filesResId);
		                			String[] titlesArray = resources.getStringArray(titlesResId);
		                			String[] descriptionsArray = resources.getStringArray(descriptionsResId);
		                			String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		                			playlistExpander.folder = playlist.folder;
		            				playlistExpander.source = playlist.source;
		            				playlistExpander.shuffleMode = playlist.shuffleMode;
		            				playlistExpander.repeatMode = playlist.repeatMode;
		                			newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		            			}
		                	}
	                	}
                    }
                    
                	// A cancel that arrives during expand wins over any playlist the expander
                	// built.
                	if (playlistExpander != null && playlistExpander.isCancelled())
                	{
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                	}
                	else
                	{
	                	if (newPlaylist != null)
	                	{
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	AudioService.onPlaylistExpanded(playlist);

	                    	if (newPlaylist != null)
	                    	{
		                		// Now fire off a message to the sender that the playlist has been expanded
		                        Intent broadcast = new Intent();
		                   		broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
		                   		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                   		// The expanded playlist replaces the shared one before the
		                   		// broadcast, as on load.
		                   		Audio574692_PlaylistManager.setLoadedPlaylist(newPlaylist);
		                    	broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		                   		broadcastManager.sendBroadcast(broadcast);
	                    	}
	                		// The save runs on the same worker thread before this request returns,
	                		// so it ends before the next queued request starts.
	                		if (saveAfterExpand)
	                			savePlaylist(newPlaylist, filename);
	                	}
	                	else
	                	{
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
	                	}
                	}
                }
            	return;
            }

            // Save action
            if ((Audio574692_PlaylistManager.getActionPrefix() + "action." + "SAVE").equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio574692_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }

            // Cancel action
            if ((Audio574692_PlaylistManager.getActionPrefix() + "action." + "CANCEL").equals(action))
            {
            	// Do nothing
            	return;
            }
        }
    }
    

    /**
     * Loads the specified playlist file.
     * 
     * @param filename The name of the file to load
     * @param maxAgeMillis The longest allowable age for stored data, in milliseconds; 0 or less accepts any age
     * @return A playlist containing the loaded data, or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null)
    		return null;

    	try
    	{
    		// Taken before the load, so the time spent reading the file does not count toward the
    		// data's age.
    		long minimumAcceptableDateTime = System.currentTimeMillis();
    		playlistLoader.load(this, filename);

    		// Do not proceed further if the loader was cancelled or failed
			if (playlistLoader.isCancelled())
				return null;

			if (playlistLoader.hasFailed())
				return null;

			// Reject stored data that is older than maxAgeMillis
			long loaderLastUpdate = playlistLoader.timestamp;
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the load
			// started, age is 90000000, which is over the limit, so the data is STALE; a timestamp
			// later than the start gives a negative age and is rejected too.
			long age = minimumAcceptableDateTime - loaderLastUpdate;
			if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
        	// Build the playlist and exit
        	playlist = playlistLoader.getPlaylist(this);
			// FRESH is written only after getPlaylist returns, so a failure while building leaves
			// the status at LOADING.
			setStatus(PlaylistStatus.FRESH);
        	
        	// Hand the loaded playlist to the AudioService
        	AudioService.onPlaylistLoaded(playlist);
    	}
    	catch (FileNotFoundException ex)
    	{
    		// A missing file is reported as NOT_FOUND, apart from other read failures, because
    		// FileNotFoundException is caught before the broader IOException.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	// Null unless every step succeeded; the status says which step failed.
    	return playlist;
    }
    
    
    /**
     * Saves the specified playlist file.
     * 
     * @param filename The name of the file to save
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Validate the parameters
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy leaves it alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null)
        		return;
        	try
        	{
				playlistLoader.save(this, filename);
    			// SAVED and the broadcast follow only when save returns without an IOException;
    			// the return skips the error report below.
    			setStatus(PlaylistStatus.SAVED);
	        	// Now fire off a message to the sender that the save is complete
	            Intent intent = new Intent();
	            intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(intent);
	            return;
        	} 
        	catch (IOException ex)
        	{
        		ex.printStackTrace();
				// Let the exit below hit the error condition message
        	}
    	}
    	// Invalid parameters or a failed save end up here
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// Reached for a null playlist, a null or empty filename, or an IOException from save.
    	broadcastError(filename, null);
    }
    
    
    /**
     * Broadcasts an error message.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Every failure, cancellation included, goes out under the single ERROR action; receivers
        // use the STATUS extra to tell which one it was.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers have to call setStatus before this method.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
			intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
			intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Replaces the shared playlist that EXPAND and SAVE use.
     */
    static void setLoadedPlaylist(Playlist playlist) 
    {
		Audio574692_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() 
	{
		return Audio574692_PlaylistManager.loadedPlaylist;
	}

}
