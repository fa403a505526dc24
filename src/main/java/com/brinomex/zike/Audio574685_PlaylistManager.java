/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time. Each step writes its PlaylistStatus to a private preferences file, so the static
 * isLoading, isExpanding and isSaving checks can read it from other components, and each result
 * goes out as a local broadcast. Loaded or expanded playlists are kept in a static field that
 * callers read through getCurrentPlaylist. A CANCEL intent arrives through onStartCommand on the
 * main thread and sets volatile flags that the worker checks after loading or expanding.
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

public class Audio574685_PlaylistManager extends IntentService {
	
	// Statics
	private static Playlist currentPlaylist = null;
	
	// Static helpers
	static Intent createLoadIntent(Context context, String fileName) {
		// The LOAD action is built from the same prefix that onHandleIntent compares against, so
		// the two strings must stay in step.
		Intent intent = new Intent(
			getActionPrefix()+"action.LOAD",
			null,
			context,
			Audio574685_PlaylistManager.class);
		intent.putExtra(
			"com.brinomex.zike.PlaylistManager.extra.FILENAME",
			fileName);
		// A maximum age of zero turns off the age check
		intent.putExtra(
			"com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		
		return intent;
	}
	
	// Static helpers
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no status has been written yet, for example before the first
		// intent is handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.brinomex.zike.Audio574685.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			// The stored value is an enum name written by setStatus; valueOf throws
			// IllegalArgumentException if it matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// Getter and setter
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Shared by all instances and by callers on other threads; the worker thread replaces it after
	 * a successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playling) {
		Audio574685_PlaylistManager.currentPlaylist = playling;
	}
	
	// Playlist loader instance
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; it is
	 * never reset, so a cancel affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * EXPANDING also counts as loading, so a caller waiting on a load also waits while the current
	 * playlist is expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
			status == PlaylistStatus.LOADING  ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, because an expand request may end in savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
			status == PlaylistStatus.SAVING  ||
			status == PlaylistStatus.EXPANDING);
	}
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	public Audio574685_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio574685_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.brinomex.zike.Audio574685.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent, savePlaylist and broadcastError all send through it,
		// and they only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread, so it can flag a cancel while the worker is still busy with
			// an earlier intent; the CANCEL intent is still passed to super and queued, where
			// onHandleIntent does nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
	
	@Override
	public void onDestroy() {
		// Immediately cancel if possible
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING, so a save started by savePlaylist is not marked cancelled;
			// otherwise only a pending or running loader is flagged.
			if (loader != null  &&  (loader.isPending()  ||  loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop expanding if still in progress
		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		if (intent != null) {
			String action = intent.getAction();
			// Status goes to LOADING here, then loadPlaylist moves it to FRESH, STALE, NOT_FOUND
			// or ERROR_LOADING; a cancel flag seen afterwards replaces that with
			// CANCELLED_LOADING.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent carry 0, which turns off the age check; only an
				// intent without the extra gets the one-day default of 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // Default to 1 day
				if (fileName != null  &&  !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel wins even if a playlist was loaded: the result is dropped and
					// reported as an error.
					if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers can fetch it
								// with getCurrentPlaylist and match it by the broadcast id.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING, or when the loader
							// failed without an exception; the status name lets receivers tell
							// these cases apart.
							broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = (playlist != null) ? playlist.id : null;
				if (playlist != null) {
					// An absent extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
					// A null file name passes this empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)  &&  intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// From resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// From current playlist
								Playlist.PlaylistExpander newExpander = expander;
								// These settings carry over from the current playlist rather than
								// coming from the resource arrays.
								newExpander.folder = playlist.folder;
								newExpander.source = playlist.source;
								newExpander.shuffleMode = playlist.shuffleMode;
								newExpander.repeatMode = playlist.repeatMode;
								expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one becomes current only below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers may see the new
						// playlist before its file is written; savePlaylist then moves the status
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
			} else
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()  &&  !loader.hasFailed()) {
					// Example: with a maximum of 86,400,000 and a timestamp two days old, the age
					// is 172,800,000, so the status is STALE and null is returned; a future
					// timestamp gives a negative age and is also STALE unless the maximum is 0 or
					// less.
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs <= 0L  ||  (ageMillisecs >= 0  &&  ageMillisecs <= maxAgeMillisecs)) {
						PlaylistStatus status = PlaylistStatus.FRESH;
						playlist = loader.getPlaylist(this);
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist was too old, report it then ignore it
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader goes into the shared loader field; since status is SAVING, onDestroy
			// leaves it uncancelled.
			if ((playlist != null) && ((loader = new Playlist.PlaylistLoader(playlist)) != null)) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify application of save success
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here means the error path below runs only for rejected input or an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Notify application of save error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// Keeps this instance's copy and mirrors it to the file readStatus reads; commit writes
		// synchronously, so a readStatus call made after setStatus returns sees the new value.
		this.status = status;
		// Write status to shared preferences
		SharedPreferences prefs = getSharedPreferences(
			"com.brinomex.zike.Audio574685.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name as the reason; file name and playlist id are added only
		// when known, so either may be absent.
		broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
