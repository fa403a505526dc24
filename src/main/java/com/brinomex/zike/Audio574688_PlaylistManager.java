/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, driven by intents
 * whose action is the prefix plus LOAD, EXPAND, SAVE or CANCEL. Each outcome is reported as a
 * local broadcast and a status is written to shared preferences, so the static query helpers can
 * read it from any component. The most recent playlist is kept in a static field: EXPAND and SAVE
 * work on that field, so LOAD or setLoadedPlaylist has to run first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags and stops the loader or expander that is
 * currently in use.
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

public class Audio574688_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets callers append action and broadcast suffixes; the preferences file
	 * name is this prefix with that last character removed.
	 */
	public static String getActionPrefix() {
		return "com.brinomex.zike.Audio574688.PlaylistManager.";
	}

	/**
	 * Static so the playlist outlives each service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while the worker
	 * may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by CANCEL and never reset, so every later LOAD handled by the same instance also
	 * ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio574688_PlaylistManager.class);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead.
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio574688_PlaylistManager() {
		super("Audio574688_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled or fails (status stays LOADING), when the file is
	 * stale, or when an IOException occurs. For example, with maxAgeMillis 86,400,000 and a file
	 * timestamp two days old, age is 172,800,000, so the status is STALE. A timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Read before load so the time spent loading does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				long age = now - playlistFile.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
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
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE will use without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, a null filename or an empty filename skips saving and goes straight to
		// ERROR_SAVING and an error broadcast.
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the error kind apart by this status, because every error uses the same
		// action.
		broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as cancelled even if a playlist came back.
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getLoadedPlaylist
							// gets this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource id defaults to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int fileRefId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleRefId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descRefId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeRefId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, because "".equals(null) is false, so
					// saving can be requested; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						expandedPlaylist = null;
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(fileRefId);
									String[] titles = res.getStringArray(titleRefId);
									String[] descs = res.getStringArray(descRefId);
									String[] types = res.getStringArray(typeRefId);
									// The expander copies the loaded playlist's folder, source,
									// shuffle and repeat settings so the expanded playlist keeps
									// them.
									playlistExpander.folder = playlist.folder;
									playlistExpander.source = playlist.source;
									playlistExpander.shuffleMode = playlist.shuffleMode;
									playlistExpander.repeatMode = playlist.repeatMode;
									expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
								}
							}
						}
					}
					// Checked after expand because onStartCommand can cancel the expander while it
					// is running on the worker thread.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so later SAVE
							// intents and getLoadedPlaylist return the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself; it is set here too so that even a null
				// filename passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onHandleIntent would see it only after the current job
		// ends; it is still queued, where it does nothing.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; Android calls onCreate before any onStartCommand or
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; loading and expanding are stopped.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is stopped whatever the status, unlike the loader above.
		if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These read the stored status, not the field, so they work from any context even when no
	 * service instance exists; the value is the last one written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Null until a LOAD succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
