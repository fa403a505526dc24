/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * memory and in SharedPreferences, so other components can query progress through the static
 * getStatus helpers. A successful load stores the result in the static currentPlaylist; expand and
 * save then work from that playlist, so a load is expected to come first. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the running loader or expander and the
 * cancelled field that the worker thread checks.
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

public class Audio574681_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; savePlaylist also reuses it for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist survives between service instances and can be read or replaced
     * through getCurrentPlaylist and setCurrentPlaylist without binding to the service.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.brinomex.zike.Audio574681.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brinomex.zike.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = "broadcast.";
    /**
     * Broadcast names are the action prefix plus "broadcast.", so the error name ends in
     * "broadcast.ERROR".
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public Audio574681_PlaylistManager() {
        super("Audio574681_PlaylistManager");
        // Sets only the in-memory status; the stored preference keeps whatever an earlier instance
        // wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio574681_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; the one-day default
        // in onHandleIntent applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, too old,
     * cancelled or failed. On cancel or failure no status is set here, so the status stays at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before loading so the age is measured against the moment the request
                // started, not after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, if now is 10000, the loader timestamp is 4000 and the max age
                    // is 5000, the age of 6000 is over the limit and the status becomes STALE. A
                    // negative age, meaning a timestamp later than now, is also treated as stale
                    // unless the max age is 0 or less.
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus commits, from the same preferences file and key; when no
     * status has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brinomex.zike.Audio574681.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.Audio574681.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; it relies on
     * broadcastManager, which onCreate sets.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the stored status rather than the instance field, so they work from any
     * context even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, because savePlaylist reuses the
        // loader field for the write.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Load path: validate the file name, load, then send exactly one of the error, loaded
            // or not-loaded broadcasts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing file name fails at once with ERROR_LOADING and skips the
                // loader entirely.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from onStartCommand may land during the load, so this is checked before
                // the result is used; any of the three cancel signals reports CANCELLED_LOADING
                // even if a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set inside loadPlaylist, such as STALE or NOT_FOUND, tells
                    // receivers why no playlist arrived.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean save;
                // Expansion builds a new playlist from the one already loaded; with no current
                // playlist it goes straight to ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Resource ids default to 0 when the extras are absent and are passed
                    // unchanged to getStringArray.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still allows save to be true, because only the empty string
                    // is rejected; savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, source, shuffle and repeat settings are copied from the
                                // old playlist so the expanded playlist keeps them.
                                expander.folder = oldPlaylist.folder;
                                expander.source = oldPlaylist.source;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs, so
                    // this check comes after it and ends the request before any expanded result is
                    // published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the old playlist before currentPlaylist is
                        // replaced by the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving happens only after the expanded broadcast, so receivers learn of
                        // the new playlist even if the save then fails.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the file name is empty.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still handed to the superclass, which queues it; onHandleIntent
        // then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks its inputs first, then writes the playlist through a new loader and broadcasts either
     * PLAYLIST_SAVED or an error carrying the file name.
     */
    private void savePlaylist(Playlist saved, String filename) {
        if (saved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the loader is replaced keeps onDestroy from cancelling the loader
        // during the write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(saved);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
