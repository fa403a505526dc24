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
 * Loads, expands and saves playlists on a worker thread. The current status is kept in shared
 * preferences so other components can query it, and results are reported through local
 * broadcasts. A loaded playlist older than the requested maximum age (24 hours when the intent
 * does not specify one) is treated as stale.
 */
public class Audio574702_PlaylistManager extends IntentService {

    // Shared preferences file and key holding the current status
    public static final String PREFS = "com.brinomex.zike.Audio574702.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    // Incoming actions that this service handles
    public static final String ACTION_LOAD = Audio574702_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = Audio574702_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = Audio574702_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = Audio574702_PlaylistManager.getActionPrefix() + "action.CANCEL";
    // Constants for name of the extras that can be included on the intent used to start this service
    public static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Constants for actions that will be sent to broadcast listeners about the status of the Playlist
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio574702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = Audio574702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audio574702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Audio574702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Audio574702_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    // Extras included in the broadcasts
    public static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
    // Holds the currently loaded playlist
    private static Playlist loadedPlaylist;

    /**
     * Returns the prefix prepended to intents, preferences, etc. that this class uses.
     *
     * @return the action prefix for intents, preferences, etc. that this class uses.
     */
    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574702.PlaylistManager.";
    }

    public Audio574702_PlaylistManager() {
        super("Audio574702_PlaylistManager");
    }

    /**
     * Returns an Intent instance suitable for getting a load request sent to his intent service.
     * This intent triggers loading the playlist from the given filename.
     *
     * @param context context to use for creating new Intent.
     * @param filename filename of the Playlist to load.
     * @return new Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio574702_PlaylistManager.ACTION_LOAD, null, context, Audio574702_PlaylistManager.class);
        intent.putExtra(Audio574702_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. So loads built here never
        // come back STALE. The 24 hour default applies only when the extra is absent.
        intent.putExtra(Audio574702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The playlist is static, so it outlives each service instance and is shared with every caller
     * in the process.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio574702_PlaylistManager.PREFS, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio574702_PlaylistManager.PREFS_STATUS)) {
                String statusStr = prefs.getString(Audio574702_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name. setStatus only ever stores val.name().
                stat = PlaylistStatus.valueOf(statusStr);
            }
        }
        return stat;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the time spent loading does not add
                // to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only continue if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the playlist is older than the allowed max age
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning a
                    // timestamp later than now, counts as stale. Example: with maxAge 86400000 (24
                    // h), a playlist saved 25 h ago has an age of 90000000 and is STALE. Then
                    // loaded stays null and the caller broadcasts PLAYLIST_NOT_LOADED with status
                    // STALE.
                    if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build the playlist from the loaded data and return it
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist plist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (plist!= null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Instantiate a loader with the playlist we want to save
            loader = new Playlist.PlaylistLoader(plist);
            if (loader == null) {
                return;
            }
            try {
                // Save it to disk
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_SAVED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bintent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on invalid arguments or when the save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus val) {
        status = val;
        // Persist the status so other components can read it via readStatus
        SharedPreferences prefs = getSharedPreferences(PREFS, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString(PREFS_STATUS, val.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                edt.commit();
            }
        }
    }

    private void broadcastError(String filename, String pid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status as of the call, so callers set the error status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the file loader or expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // let the parent finish the rest
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;
        Playlist expanded = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // With no filename, no loader is created and only an error is broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAge);
                    // Discard the result if loading or expanding was cancelled
                    if (cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        // send a broadcast about the loaded playlist
                        if (loaded != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load. A failed
                            // or stale load keeps the previous one.
                            loadedPlaylist = loaded;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        // Report that no playlist was loaded, with the status
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so that setCurrentPlaylist calls made during expansion do
                // not change the playlist being expanded.
                final Playlist current = loadedPlaylist;
                // If we have a loaded playlist, then expand it
                if (current != null) {
                    // Needed for broadcasting later in this method
                    final String pid = current.id;
                    // A missing extra gives resource id 0, which is never a valid resource, so
                    // getStringArray below throws. All four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Check if they want to save the new expanded playlist to disk
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename falls through to the
                    // boolean extra, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanded = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Skip expanding if the service was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy the details of the loaded playlist to the expander
                                expander.folder = current.folder;
                                expander.source = current.source;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancel during expansion discards a
                    // result even if one was built.
                    if (expander != null && expander.isCancelled()) {
                        // Discard the result if expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service with the playlist as it was before expanding
                        AudioService.onPlaylistExpanded(current);
                        // send a broadcast about the expanded playlist
                        if (expanded != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stored playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded one.
                            loadedPlaylist = expanded;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // save it
                        if (saveAfterExpanded) {
                            // savePlaylist overwrites the EXPANDED status with SAVING, then with
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Report that expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save it
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a missing or empty filename, leads to ERROR_SAVING
                // and an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued behind running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread.
            // The flag is never set back to false, so every later LOAD or EXPAND handled by this
            // instance is reported as cancelled.
            cancelled = true;
            // Cancel the loader or the expander
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which cancels any loader or expander still
            // running or pending.
            stopSelf();
        }
        // The cancel intent is still queued as usual. onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
