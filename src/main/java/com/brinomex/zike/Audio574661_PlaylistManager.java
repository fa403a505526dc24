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
 * Playlist operations service
 */
public class Audio574661_PlaylistManager extends IntentService {
	// Playlist Manager-specific extras used with Intents
	public static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Playlist Manager-specific intent action strings
	private static final String ACTION_LOAD = "com.brinomex.zike.Audio574661.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brinomex.zike.Audio574661.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brinomex.zike.Audio574661.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brinomex.zike.Audio574661.PlaylistManager.action.CANCEL";

	// Playlist Manager-specific broadcast intent action strings
	public static final String BROADCAST_ERROR = "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Keys for storing preference values
	public static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.brinomex.zike.Audio574661.PlaylistManager";
	public static String getPreferencesPrefix() { return "com.brinomex.zike.Audio574661.PlaylistManager."; }

	// Playlist last loaded or expanded
	private static Playlist currentPlaylist = null;


	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread in onHandleIntent, so they are volatile to make a cancel visible mid-request.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;


	/**
	 * ACTION_LOAD is private, so load requests can be built only through this method.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio574661_PlaylistManager.ACTION_LOAD, null, context, Audio574661_PlaylistManager.class);
		// Specify the playlist file to load
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of '0' disables the check for a stale file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the matching
	 * status is already set when it returns.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Storing the loader in the field lets a CANCEL or onDestroy reach it while load() runs.
		if ((playlistFile = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);			// Read the playlist file

				// Can only continue processing the loaded file if reading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long diff = now - playlistFile.timestamp;

					// Discard loaded file if it is beyond the max age allowed
					if ((maxAge > 0) && ((diff < 0) || (diff > maxAge))) {
						// With maxAge above zero, a negative diff (file timestamp ahead of now)
						// also counts as stale. Example: maxAge 86,400,000 and a file written two
						// days ago gives diff 172,800,000, so STALE is set and null is returned.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create a Playlist object from the loaded file
						playlist =  playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let AudioService know about the loaded Playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant, since valueOf
				// throws IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		// Save the status in memory
		this.status = status;

		// Persist the status so it can be read through readStatus()
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio574661_PlaylistManager.PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus() called from another component
				// sees the new status at once.
				editor.commit();
			}
		}
	}

	public Audio574661_PlaylistManager() {
		super("Audio574661_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the local broadcast manager
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading currently in progress, unless a save is running
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop any expansion currently in progress
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Do sanity checks on parameters
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// A missing playlist or an empty or null filename is reported as ERROR_SAVING; a null
			// filename is left out of the broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before playlistFile is replaced with the saver, so onDestroy sees SAVING
		// and leaves the save alone.
		setStatus(PlaylistStatus.SAVING);

		// Initialize the PlaylistLoader object to use for saving the playlist
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Let anyone who cares know that the playlist has been saved, and give them the filename
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for a CANCEL action
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Indicate that processing of current request should be cancelled
			cancelled = true;
			// Stop any loading currently in progress
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Stop any expander operation in progress
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stop the service
			stopSelf();
		}

		// Let base class put all intents into queue for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}


	/* This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call stopSelf().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;

		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				setStatus(PlaylistStatus.LOADING);

				// Load a playlist - default to 1 day max file age
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get one day, 1000*60*60*24 = 86,400,000 ms; the
				// product fits in an int before widening to long. createLoadIntent passes 0
				// instead, which turns the age check off.
				long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAge);
					// A cancel from any source discards the loaded result and is reported as an
					// error broadcast with CANCELLED_LOADING.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Make sure we have a Playlist object
					if (playlist != null) {
						if (playlist != null) {
							// Indicate that we're done loading the Playlist from the file
							Intent intentSuccess = new Intent();
							intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;		// Keep track of the Playlist as the current one
							intentSuccess.putExtra(EXTRA_FILENAME, filename);
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentSuccess);
						}
					} else {
						Intent intentError = new Intent();
						intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentError.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) tells
						// receivers why no playlist was loaded.
						intentError.putExtra(EXTRA_STATUS, status.name());
						intentError.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentError);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one, the error broadcast has neither a filename nor an id.
				if (originalPlaylist != null) {
					// Get the Playlist id
					String id = originalPlaylist.id;

					// Resource ids of the arrays used to expand the Playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					// Make sure we haven't been cancelled before we start any expanding
					Playlist playlist;
					// Checked before any resources are read, so a cancel that came before this
					// request skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the given Playlist
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								// Get the arrays for the playlist that we're expanding
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy the settings of the original Playlist to the expander
								playlistExpander.folder = originalPlaylist.folder;
								playlistExpander.source = originalPlaylist.source;
								playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
								playlistExpander.repeatMode = originalPlaylist.repeatMode;

								// Start expanding the data
								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// The expander can be cancelled from the main thread while expand() runs; its
					// result is then thrown away.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know about the expanded Playlist
						AudioService.onPlaylistExpanded(originalPlaylist);

						// Indicate that we're done expanding the Playlist
						if (playlist != null) {
							Intent intentSuccess = new Intent();
							intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after expansion succeeds, so a
							// failed or cancelled expansion keeps the previous one.
							currentPlaylist = playlist;		// Keep track of the Playlist as the current one
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentSuccess);
						}

						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(ACTION)) {
				// savePlaylist overwrites this status with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else {
				// Cancelling is handled in onStartCommand()
				if (ACTION_CANCEL.equals(ACTION)) {
				}
			}
		}
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the in-memory field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
