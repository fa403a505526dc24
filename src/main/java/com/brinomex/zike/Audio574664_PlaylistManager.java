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
	Loads, expands and saves playlists in the background. This is an IntentService; only one playlist
	operation runs at a time. The current status is kept in shared preferences.
 */
public class Audio574664_PlaylistManager extends IntentService {
	//--Actions:
	private static final String ACTION_PREFIX = "com.brinomex.zike.Audio574664.PlaylistManager.";
	/**	Name of the shared preferences holding the status	*/
	private static final String PREFERENCES_NAME = "com.brinomex.zike.Audio574664.PlaylistManager";
	/**	Action to load a playlist:	@see #createLoadIntent	*/
	private static final String ACTION_LOAD_PLAYLIST =	ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST =	ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST =	ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST =	ACTION_PREFIX + "action.CANCEL";
	/**	Local broadcast action to indicate successful playlist loading	*/
	private static final String ACTION_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =	ACTION_PREFIX + "broadcast.ERROR";
	//--Extras:
	private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.";
	/**	Extra in internal load intent with filename	 to load playlist from	@see #createLoadIntent	*/
	private static final String EXTRA_FILENAME =	EXTRA_PREFIX + "extra.FILENAME";
	/**	Extra in internal load intent with maximum age of playlist to load	@see #createLoadIntent	*/
	private static final String EXTRA_MAX_AGE_MILLISECS =	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =	EXTRA_PREFIX + "extra.STATUS";

	/** Default maximum age of a playlist to load when the load intent does not give one	*/
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	/**
		Singleton current active playlist.
	 */
	private static Playlist currentPlaylist;
	/** Local broadcast manager for sending local intents which cannot be seen outside the application	*/
	private LocalBroadcastManager localBroadcastManager;
	/** Current playlist status; saved in shared preferences for cross-process status	*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Loader used by the latest load or save, if any	*/
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** Expander used by the latest expansion, if any	*/
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Cancelled by cancel intent	*/
	private volatile boolean cancelled;

	/**
		Creates an intent to load the specified filename as a playlist, without a maximum age.

		@param	context	mandatory context
		@param	filename	name of file to load as a playlist; if null or blank playlist loading will fail
		@return	an Intent that may be used to start the service to load the specified playlist file;
				will never return null
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent =
			new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio574664_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra, loading would fall back to the one-day
		// default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}


	//Constructor must take no arguments:
	public Audio574664_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio574664_PlaylistManager");
	}

	/**
		Loads a playlist from a file at the specified pathname and hands it to AudioService.

		If loading is successful, raises {@link com.brinomex.zike.PlaylistStatus#FRESH FRESH}
		If the playlist is too old raises {@link com.brinomex.zike.PlaylistStatus#STALE STALE}
		If there was a read error raises {@link com.brinomex.zike.PlaylistStatus#ERROR_LOADING ERROR_LOADING}
		If there was a file not found error raises {@link com.brinomex.zike.PlaylistStatus#NOT_FOUND NOT_FOUND}

		@param	pathname	pathname of playlist to load
		@param	maxAgeMillisecs	maximum age in milliseconds of playlist before considered stale; 0 or less for no limit

		@return loaded playlist or null if cancelled, stale or an error occurred
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			// Taken before the load, so age is measured from when loading began, not from when
			// reading finished.
			long savedFreshMillisecs = System.currentTimeMillis();

			playlistLoader.load(this, pathname);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				//--How old is it?
				long ageMillisecs = savedFreshMillisecs - playlistLoader.timestamp;
				// Age is checked only when a positive limit is given. A timestamp later than the
				// start time (negative age) also counts as stale. Example: with a limit of
				// 86,400,000 ms, a playlist saved 90,000,000 ms ago is stale. With a limit of 0
				// any age is accepted.
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
					//--Stale
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistLoader.getPlaylist(this);
					// Status is set before AudioService is told, so anything reading the status
					// during that call sees FRESH.
					setStatus(PlaylistStatus.FRESH);
					//--Let service broadcast
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is an IOException, so it must be caught before the general
			// IOException handler to report NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}


		return playlist;
	}

	/**
		Reads our current status from our shared preferences, or {@link com.brinomex.zike.PlaylistStatus#UNKNOWN UNKNOWN} if
		none is found.

		@param	app	any context wrapper
	 	@return	reads our current status from our shared preferences, or {@link com.brinomex.zike.PlaylistStatus#UNKNOWN UNKNOWN} if
				none is found.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The "STATUS" key must match the one written in setStatus.
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must exactly match a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
		Action prefix of this service.

		@return our action prefix string
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
		Sets the current loaded playlist to the specified playlist.

		@param	playlist	the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio574664_PlaylistManager.currentPlaylist = playlist;
	}

	/**
		Save the specified playlist content to a local file under the specified filename.

		@param	playlist	playlist to save; if null will cause an error state to be raised
		@param	filename	filename to save to; if null or blank will cause an
							error state to be raised
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//--Immediate post to broadcast manager:
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				// localBroadcastManager is set in onCreate, which runs before any intent is
				// handled.
				localBroadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached both for a null playlist or blank filename and after a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		//--Publish immediate error state
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		//--Save to shared preference so other Processes and tasks can get status
		SharedPreferences myPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (myPrefs != null) {
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes before returning, unlike apply, so the status is stored once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
		Convenience method to broadcast an error--should be called only after status is set:  pulls
		latest status from current object status.

		@param	filename	filename of the playlist, or null
		@param	playlistId	ID of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads this.status, so callers must set the status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		//--We may not have a filename (expansion without immediate saving)
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		//--We might not have an ID
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
		@return	the current playlist; may be null if no current playlist is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
		Indicate whether we are expanding a playlist.

		@param	app App instance wrapper to be used
		@return	true if we're expanding as per our status in persistent shared preferences,
				else false
	 */
	static boolean isExpanding(ContextWrapper app) {
		boolean expanding = false;

		expanding = (readStatus(app) == PlaylistStatus.EXPANDING);

		return expanding;
	}

	/**
		Indicate whether we are loading or expanding a playlist.

		@param	app App instance wrapper to be used
		@return	true if we're loading or expanding as per our status in persistent shared preferences
				else false
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
		Indicate whether we are saving or expanding a playlist.

		@param	app App instance wrapper to be used
		@return	true if we're saving OR expanding, as per our status in persistent shared preferences
				else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//--Set up the local broadcast manager for local broadcasts:
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is shared by load and save, so the status, not the loader, tells whether a save
	 * is in progress.
	 */
	@Override
	public void onDestroy() {
		//--If loading: stop loading; if we are SAVING, however, we must keep going
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		//--If expanding: stop expanding
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day (24 × 60 × 60 × 1000 = 86,400,000
				// ms). createLoadIntent always puts 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				//If we have an invalid filename fail now
				if ((filename == null) || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					//--Publish immediate error state
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					//Raise our state in service status if we were cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Cancellation wins over a finished load: the flags are checked first, so
						// a cancelled load reports CANCELLED_LOADING and leaves currentPlaylist
						// unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						//--Publish immediate error state
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							// Stale or failed loads keep the previous playlist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//Post intent to tell listening activities
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Set before any check, so isLoading and isSavingOrExpanding report true for the
				// whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				//--Before we can expand, we must have a loaded current playlist:
				Playlist curPlaylist = currentPlaylist;
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist loadedPlaylist = null;
				// The ID is kept up front so error broadcasts can name the playlist even when
				// expansion yields nothing.
				String plid = curPlaylist.id;
				// All four array IDs must be supplied. The default of 0 is not a valid resource ID
				// for getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
				} else if (curPlaylist != null){
					Resources appResources = getResources();
					if (appResources != null) {
						playlistExpander = new Playlist.PlaylistExpander
							(curPlaylist.id, curPlaylist.name);

						if (playlistExpander != null) {
							final String[] trackFilenames = appResources.getStringArray(filesResId);
							final String[] trackTitles = appResources.getStringArray(titlesResId);
							final String[] trackDescriptions = appResources.getStringArray(descriptionsResId);
							final String[] trackTypes = appResources.getStringArray(trackTypesResId);

							//Copy the playlist info from current playlist:
							playlistExpander.folder = curPlaylist.folder;
							playlistExpander.source = curPlaylist.source;
							playlistExpander.shuffleMode = curPlaylist.shuffleMode;
							playlistExpander.repeatMode = curPlaylist.repeatMode;

							loadedPlaylist = playlistExpander.expand
								(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

				//Raise the flag if we were interrupted
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					//--Publish immediate error state
					broadcastError(null, plid);
				} else if (loadedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(curPlaylist);

					if (loadedPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before any save, and that
						// same instance is what gets saved.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					//Save if asked to (failure already broadcasts error internally)
					if (saveAfterExpanding) {
						// Saving sets SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED
						// in the stored status.
						savePlaylist(loadedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//--Publish immediate error state
					broadcastError(null, plid);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				//--Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// handles intents one at a time on a worker thread. A cancel has to be acted on here to
		// reach a load or expansion already running. The intent still goes to super, so it is also
		// queued for onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			//--Raise the cancel flag
			cancelled = true;

			//If we're loading a Playlist stop that now:
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			//If we're expanding a Playlist stop that too:
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
