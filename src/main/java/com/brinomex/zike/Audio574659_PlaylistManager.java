/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local in-process broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so other components
 * can poll progress through the static readStatus helpers without binding to the service.
 * Playlists are not carried in intents: the static currentPlaylist is the source for expand and
 * save, and a successful load or expand replaces it before the broadcast goes out, so receivers
 * read the playlist with getCurrentPlaylist. A cancel intent is acted on at once in onStartCommand
 * by flagging the loader and expander that the worker thread is using.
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

public class Audio574659_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Used as the default maximum age when a load intent carries no max-age extra; 1000 * 60 * 60
	 * * 24 = 86,400,000, which fits in an int.
	 */
	private static final int LOAD_EXPIRATION_MILLISECS = 1000 * 60 * 60 * 24;	// 24 hours

	// Actions we perform
	public static final String ACTION_LOAD = "com.brinomex.zike.Audio574659.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.brinomex.zike.Audio574659.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.brinomex.zike.Audio574659.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.brinomex.zike.Audio574659.PlaylistManager.action.CANCEL";

	// Actions we broadcast
	public static final String ACTION_PLAYLIST_LOADED = "com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.brinomex.zike.Audio574659.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The name of our preferences file
	private static final String PREFERENCES_FILE = "com.brinomex.zike.Audio574659.PlaylistManager";
	public static String getKeyPrefix() { return PREFERENCES_FILE + "."; }
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Mirrors the value last written by setStatus; broadcastError and the not-loaded path read it
	 * to report which step failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	// The playlist loader/expander/saver
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both are replaced on each run, so a cancel always reaches the loader or expander most
	 * recently created.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// The currently-loaded playlist
	private static Playlist currentPlaylist;

	public Audio574659_PlaylistManager() {
		super("Audio574659_PlaylistManager");
	}

	/**
	 * Reads the persisted status, falling back to UNKNOWN when nothing has been stored yet. The
	 * stored text always comes from setStatus via name(), so valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The playlist set here is what the next ACTION_EXPAND uses as its source and what ACTION_SAVE
	 * writes out.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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

				stopSelf();		// Shut down the service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader/saver (left alone while saving):
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander:
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Creates an intent to load a playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness test in loadPlaylist, so playlists loaded
		// through this intent are never rejected as too old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/*
	 * Handles the load, expand and save requests
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the 24-hour limit applies.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_EXPIRATION_MILLISECS);

				if (filename == null || "".equals(filename)) {
					// No file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					// Try to load an internal type of playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading because loadPlaylist returns null when
					// the loader was cancelled, which would otherwise be reported as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// This was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// It was not loaded or too old
						broadcastNotLoaded(status, filename);

					} else {
						// It was loaded
						broadcastLoaded(playlist, filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the source playlist that was passed in
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					// NO PLAYLIST WAS PASSED IN!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);

				} else {
					// A playlist was passed in
					String originalPlaylistId = sourcePlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Whether to save or not when done expanding
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// This only catches a cancel that arrived before expansion started; a cancel
					// during expansion is detected through the expander afterwards.
					if (cancelled) {
						// This was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);

					} else {
						// Create a copy of the playlist
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded copy keeps the folder, source, shuffle and repeat
								// settings of the source playlist.
								expander.folder = sourcePlaylist.folder;
								expander.source = sourcePlaylist.source;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								// Now add the (internal) playlist
								Playlist.PlaylistExpander e = expander.expand(files, titles, descriptions, trackTypes);
								expandedPlaylist = e.build();
							}
						}
					}

					// Checked before the null test so that a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// This was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylistId);

					} else if (expandedPlaylist == null) {
						// There was an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, originalPlaylistId);

					} else {
						// It expanded successfully
						setStatus(PlaylistStatus.EXPANDED);

						// Update the service's internal playlist configuration variable
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Broadcast the expanded playlist
						broadcastExpanded(expandedPlaylist, filename);

						// If requested, save it
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand made current; savePlaylist reports
				// ERROR_SAVING if that is still null.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/*
	 * Loads an internal playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Stored in the field so a cancel in onStartCommand or onDestroy can reach this loader
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before loading, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// The loader was cancelled or failed
					return null;

				} else {
					long ageMillisecs = now - loader.timestamp;
					// A zero max age skips the test. With a limit of 86,400,000 and a timestamp 25
					// hours old, age is 90,000,000 and the playlist is stale; a timestamp in the
					// future gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;

					} else {

						Playlist playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Update the service's internal playlist configuration variable
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// Reported as NOT_FOUND, separately from other I/O errors, so listeners can tell a
				// missing file from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy sees a saving loader and, with the status
			// SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// Broadcast that we saved it
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/*
	 * Broadcast to listeners that the playlist was loaded. The playlist is loaded from a file.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// Broadcast that the playlist was loaded
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Set the currently-loaded playlist
			setCurrentPlaylist(playlist);

			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}

			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/*
	 * Broadcast to listeners that the playlist was NOT loaded. The playlist is expected to be
	 * loaded from a file, but it has an error, doesn't exist, or is too old
	 */
	private void broadcastNotLoaded(PlaylistStatus status, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Which error code?
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/*
	 * Broadcast to listeners that the playlist was expanded
	 */
	private void broadcastExpanded(Playlist playlist, String filename) {
		if (playlist != null) {
			// Broadcast that the playlist was expanded
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Set the currently-loaded playlist
			setCurrentPlaylist(playlist);

			// As with a load, only the id is sent; the expanded playlist itself is reached through
			// getCurrentPlaylist.
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/*
	 * Reports a message about what happened (if something went wrong).
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		// Broadcast the error
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the status field, so every caller sets the failure or cancel status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourcePlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The field serves this service; the preferences copy serves readStatus and the is* helpers
	 * called from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status can be read back as soon as this
				// returns, before any broadcast that follows.
				editor.commit();
			}
		}
	}
}
