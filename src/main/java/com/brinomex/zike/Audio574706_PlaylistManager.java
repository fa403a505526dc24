/*
 * Runs playlist work on a background queue: it loads a playlist from a file, expands it with track
 * data taken from string-array resources, and saves it, one intent at a time, reporting each
 * result as a local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can query progress through the static readStatus helpers
 * without binding to the service. The playlist that was loaded or expanded is kept in a static
 * field shared with callers, and expand and save act on whatever it holds, so a load or
 * setCurrentPlaylist must come first. Cancel intents take effect on the main thread in
 * onStartCommand by flagging the running loader or expander, and the worker checks those flags
 * after each step.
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

public class Audio574706_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.brinomex.zike.Audio574706.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brinomex.zike.Audio574706.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brinomex.zike.Audio574706.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brinomex.zike.Audio574706.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_LOADED";  // filename, playlist id
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  // status, filename
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  // playlist id
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_SAVED";  // filename
	public static final String BROADCAST_ERROR = "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.ERROR";  // status, filename, playlist id
	
	/**
	 * Shares its prefix with the action and broadcast strings; the EXTRA_ keys use a shorter
	 * prefix without the Audio574706 segment.
	 */
	public static final String ACTION_PREFIX = "com.brinomex.zike.Audio574706.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Key that setStatus writes and readStatus reads, both in the same preferences file name.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance, which the IntentService base
	 * destroys once its queue empties; receivers of the loaded and expanded broadcasts read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, so a
	 * cancel reaches whichever loader or expander is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set it is never cleared, so every later intent handled by this instance is treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.brinomex.zike.Audio574706.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio574706_PlaylistManager.PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(Audio574706_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return Audio574706_PlaylistManager.ACTION_PREFIX;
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
	 * Max age 0 turns off the staleness check in loadPlaylist; a load intent without this extra
	 * falls back to one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio574706_PlaylistManager.ACTION_LOAD, null, context, Audio574706_PlaylistManager.class);
		intent.putExtra(Audio574706_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio574706_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // zero means no expiry
		return intent;
	}

	public Audio574706_PlaylistManager()
	{
		super("Audio574706_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancel actions synchronously
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio574706_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (loader != null)
				{
					// loadPlaylist and onHandleIntent read this state through isCancelled once
					// load returns and then discard the result.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; when it reaches onHandleIntent it
		// matches the empty cancel branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// abort a running load, except while saving
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// abort a running expansion
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called on the worker thread for one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Audio574706_PlaylistManager.ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio574706_PlaylistManager.EXTRA_FILENAME);
				// Defaults to DateUtils.DAY_IN_MILLIS when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(Audio574706_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel overrides the outcome: even a playlist that loaded fine is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status extra holds whatever loadPlaylist left; if the loader failed
					// without throwing, it is still LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());  // e.g. STALE, NOT_FOUND or ERROR_LOADING
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			else if (Audio574706_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Works on the shared playlist, so a successful load or setCurrentPlaylist must
				// come first.
				final Playlist playlistToExpand = Audio574706_PlaylistManager.currentPlaylist;
				if (playlistToExpand == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				
				Playlist expandedPlaylist = null;
				
				// All four ids must name string-array resources; a missing extra yields 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(Audio574706_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio574706_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio574706_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio574706_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio574706_PlaylistManager.EXTRA_FILENAME);
				// Only the empty string is excluded here: with a null filename and the flag true,
				// saving is still attempted and savePlaylist reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(Audio574706_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (playlistToExpand != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copying these fields lets the expanded playlist keep the folder,
								// source, shuffle and repeat settings of the one it replaces.
								expander.folder = playlistToExpand.folder;
								expander.source = playlistToExpand.source;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}			
					}
				}
				
				// The expander can be cancelled mid-expansion by onStartCommand or onDestroy; its
				// result is then dropped.
				if (expander != null && expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as it was before expansion, since the
					// shared playlist is replaced only in the next block.
					AudioService.onPlaylistExpanded(playlistToExpand);
					
					if(expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs in this same worker call, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if (Audio574706_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				// When no playlist is current, savePlaylist rejects the null and reports
				// ERROR_SAVING.
				Playlist loadedPlaylist = Audio574706_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio574706_PlaylistManager.EXTRA_FILENAME);
				
				savePlaylist(loadedPlaylist, filename);
			}
			
			else if (Audio574706_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancel actions are handled synchronously in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on each failure and leaves the reason in status; the new loader is stored in
	 * the field so a cancel can reach it. For example, with now 10,000, a file timestamp of 4,000
	 * and a max age of 5,000, the age is 6,000, so the result is STALE; a timestamp later than now
	 * gives a negative age, which is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();   // GMT
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// aborted
					loadedPlaylist = null;
					return loadedPlaylist;
				}
				final long loadedAt = loader.timestamp;
				long age = now - loadedAt;
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
				{
					// too old
					loadedPlaylist = null;
					this.setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent publishes it as current
				// and sends the loaded broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Stores in preferences the NOT_FOUND or ERROR_LOADING value that the catch block
			// assigned.
			this.setStatus(status);
		}
		return loadedPlaylist;
	}

	/**
	 * Writing goes through a PlaylistLoader wrapped around the playlist; putting it in the loader
	 * field while the status is SAVING keeps onDestroy from cancelling it. A null playlist, an
	 * empty or null filename, or an IOException all end in ERROR_SAVING plus an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				this.setStatus(status);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		status = PlaylistStatus.ERROR_SAVING;
		this.setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value; blocking here is acceptable because every call in this class runs on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// save to preferences
		SharedPreferences prefs = this.getSharedPreferences("com.brinomex.zike.Audio574706.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(Audio574706_PlaylistManager.PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so each caller sets the failure status before calling
	 * this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());                // e.g. error saving
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);               // filename
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);          // id of the playlist
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
