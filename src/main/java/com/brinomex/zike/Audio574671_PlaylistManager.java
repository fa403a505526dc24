/*
 * Runs playlist loading, expansion and saving as queued background work, each started by an intent
 * whose action string picks the task and whose extras carry its inputs. Each outcome goes out as a
 * local broadcast. Every status change is stored both in a volatile field and in a private
 * SharedPreferences entry, so the static helpers such as isLoading can read it from other
 * components. The working playlist lives in a static field: a load or expand replaces it, and
 * expand and save read it, so one of those must run first. A cancel intent is caught in
 * onStartCommand on the main thread, which marks the running loader or expander; onHandleIntent
 * checks those marks once the work returns.
 */
package com.brinomex.zike;

import static com.brinomex.zike.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574671_PlaylistManager
extends IntentService
{
	/**
	 * Each action is built from getActionPrefix during static initialisation, and receivers must
	 * filter on these exact strings.
	 */
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String PREFS_NAME = "com.brinomex.zike.Audio574671.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Extra keys use a different prefix from the actions, so callers must use these constants
	 * rather than building keys from getActionPrefix.
	 */
	private static final String PLAYLIST_FILENAME_KEY = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_KEY = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_KEY = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS_KEY = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the playlist outlives one service instance and is shared by all intents and
	 * callers of the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written in onStartCommand on the main thread and read on the worker thread, which is why it
	 * and the fields below are volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Reused: loadPlaylist puts a reading loader here and savePlaylist replaces it with one
	 * wrapping the playlist to write, so cancellation acts on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager = null;


	public Audio574671_PlaylistManager()
	{
		// The name labels the single worker thread that handles queued intents.
		super("Audio574671_PlaylistManager");
	}


	/**
	 * Falls back to UNKNOWN when no status was ever written; a stored name matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		return status;
	}


	/**
	 * The caller passes the result to startService; without the max-age extra, onHandleIntent
	 * would apply its one-day default of 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// A maximum age of 0 accepts a saved copy of any age
		final long maxAgeMillisecs = 0;
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574671_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_KEY, fileName);
		intent.putExtra(MAX_AGE_MILLISECS_KEY, maxAgeMillisecs);
		return intent;
	}


	/**
	 * Expansion counts as loading: a stored EXPANDING gives true here and in isExpanding, while
	 * SAVING gives false here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}


	/**
	 * Not synchronised; the worker thread writes the field during load and expand.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio574671_PlaylistManager.currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public static String getActionPrefix()
	{
		return "com.brinomex.zike.Audio574671.PlaylistManager.";
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * While saving, the loader holds the playlist being written, so it is not marked cancelled; an
	 * expander is cancelled in any status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				// Mark the running loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			// Cancel the running expander
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Intents are handled one at a time in arrival order, so a save queued after a load sees the
	 * playlist that load stored. Each branch sets an in-progress status first, then a final status
	 * and a broadcast that carries or reflects it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);

				// Get filename extra
				final String fileName =
					intent.getStringExtra(PLAYLIST_FILENAME_KEY);

				// Get maximum file age extra (defaults to one day)
				final long maxAgeMillisecs =
					intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
										86400000L);

				if (fileName == null || "".equals(fileName))
				{
					// Invalid filename
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Load playlist
					Playlist playlist =
						loadPlaylist(fileName, maxAgeMillisecs);

					// Any of the three cancel signals wins over the result, so a playlist loaded
					// just before a cancel is dropped and never stored.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						// Loading complete; if no result at this point, either
						// stale or not found or simply error
						if (playlist == null)
						{	
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure;
							// receivers read it to tell these apart.
							Intent broadcastIntent = null;

							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_KEY, status.name());
							broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else // playlist != null
						{
							// Save loaded playlist
							setCurrentPlaylist(playlist);

							// Send broadcast about loaded playlist
							if (playlist != null)
							{
								Intent broadcastIntent = null;

								broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, fileName);
								// Only the id travels; receivers get the playlist itself through
								// getCurrentPlaylist.
								broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);

				// Get playlist to expand -- should be non-null!
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					// Nothing to expand
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept so error broadcasts can name the playlist even when expansion yields
					// nothing.
					String playlistId = playlist.id;

					// Get files string-array resource ID extra
					final int filesResId =
						intent.getIntExtra(FILES_RES_ID_KEY, 0);

					// Get titles string-array resource ID extra
					final int titlesResId =
						intent.getIntExtra(TITLES_RES_ID_KEY, 0);

					// Get descriptions string-array resource ID extra
					final int descriptionsResId =
						intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);

					// Get track-types string-array resource ID extra
					final int trackTypesResId =
						intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);

					// Get filename extra
					final String fileName =
						intent.getStringExtra(PLAYLIST_FILENAME_KEY);

					// Get save-after-expanding extra
					final boolean saveAfterExpanding =
						(!"".equals(fileName))
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

					Playlist expandedPlaylist = null;

					// Expand playlist
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						Resources resources = null;
						if (playlist != null &&
							null != (resources = getResources()))
						{
							// Create expander
							expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander == null)
								expandedPlaylist = null;
							else
							{
								// Get all other required parameters
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Set additional parameter values
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								// Expand and get expanded playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							// Oops, result is null?!?
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							// Expanding complete; if success:
							setStatus(EXPANDED);

							// Notify AudioService of the expanded playlist
							AudioService.onPlaylistExpanded(playlist);

							// Save expanded playlist
							setCurrentPlaylist(expandedPlaylist);

							// Send broadcast about expanded playlist
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = null;

								broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING, so
							// receivers get a saved or error broadcast after the expanded one.
							if (saveAfterExpanding)
							{
								// Assumes setStatus(SAVING);
								// will be called by savePlaylist
								savePlaylist(expandedPlaylist, fileName);
							}
						}
					}
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist checks its inputs, so a missing playlist or filename
				// still passes through SAVING before ERROR_SAVING.
				setStatus(SAVING);

				// Get playlist to save -- should be non-null!
				Playlist playlist = getCurrentPlaylist();

				// Get filename extra
				final String fileName =
					intent.getStringExtra(PLAYLIST_FILENAME_KEY);

				savePlaylist(playlist, fileName);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread for each startService call before the intent is queued, so a cancel
	 * takes effect while the worker is still busy with an earlier intent. The cancel intent is
	 * still passed on and later reaches onHandleIntent, which ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, final int flags, final int startId)
    {
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Mark the loader as cancelled
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// Cancel the expander
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
    }


	/**
	 * Returns non-null only after setting FRESH. Cancellation or loader failure returns null and
	 * leaves the status at LOADING; staleness and exceptions set their own statuses.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try
		{
			// Set timestamp of loading start
			long loadingStartTimestamp = System.currentTimeMillis();

			// Load
			loader.load(this, fileName);

			// Cancelled?
			if (loader.isCancelled() || loader.hasFailed())
			{
				return playlist;
			}

			// Compute difference between now and loading-start
			long ageDifferenceMillisecs = loadingStartTimestamp - loader.timestamp;

			// Reject stale playlist? (maxAgeMillisecs <= 0 means accept those too)
			if (maxAgeMillisecs > 0 && (ageDifferenceMillisecs < 0 || ageDifferenceMillisecs > maxAgeMillisecs))
			{
				setStatus(STALE);
				return null;
			}

			// Get up-to-date playlist
			playlist = loader.getPlaylist(this);
			setStatus(FRESH);

			// Notify AudioService of the loaded playlist
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			setStatus(NOT_FOUND);
		}
		catch (IOException saveException)
		{
			saveException.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}


	/**
	 * Success needs a playlist, a non-empty filename and a save without IOException; anything else
	 * ends in ERROR_SAVING plus an error broadcast. The saved broadcast is sent only after the
	 * status reads SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		Intent broadcastIntent = null;
		boolean success = false;

		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(SAVING);
			// Replacing the loader means a later onDestroy sees this saving loader, which it
			// leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(SAVED);

					broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, fileName);
					success = true;
				}
				catch (IOException saveException)
				{
					saveException.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}

		if (success)
			broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * readStatus elsewhere sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = null;

		errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the error kind from the status name; filename and playlist id are added
		// only when known.
		errorIntent.putExtra(STATUS_KEY, status.name());
		if (fileName != null)
			errorIntent.putExtra(PLAYLIST_FILENAME_KEY, fileName);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
}
