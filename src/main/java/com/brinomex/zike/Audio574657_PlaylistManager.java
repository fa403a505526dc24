/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static helpers can query progress from any component.
 * Each outcome is reported through LocalBroadcastManager with the filename, playlist id or status
 * as extras. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * intents read, so a LOAD must succeed before they have anything to work on. Cancellation arrives
 * on the main thread through onStartCommand and reaches the worker through volatile fields.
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
 * <p>IntentService dedicated to loading/expanding/saving Playlist objects</p>
 *
 */
public class Audio574657_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and the static accessors; replaced on each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread in onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    public Audio574657_PlaylistManager() {
        super("Audio574657_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the saved file however old it is; an intent
     * built without this extra gets 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brinomex.zike.Audio574657.PlaylistManager.action.LOAD", null, context, Audio574657_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws; only the
     * last three update the status, so a cancelled or failed load leaves it at the LOADING set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before loading, so the age is measured from the moment this
                // load started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.hasFailed()) {
                    return null;
                }
                long age = now - this.loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.updateStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by updateStatus, falling back to UNKNOWN when none is
     * stored; Enum.valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brinomex.zike.Audio574657.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            return playlistStatus;
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574657.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio574657_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast before any storage is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.updateStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so onDestroy sees it; the SAVING status set just before keeps
        // onDestroy from cancelling this loader mid-save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit blocks the worker thread until the preferences are written, so the stored status is
     * persisted before the next step runs.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brinomex.zike.Audio574657.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set it through updateStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio574657_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True when the stored status is LOADING or EXPANDING; any other status, including UNKNOWN,
     * gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio574657_PlaylistManager.readStatus(contextWrapper);
        PlaylistStatus playlistStatus2 = PlaylistStatus.LOADING;
        boolean result = true;
        if (playlistStatus != playlistStatus2) {
            playlistStatus2 = PlaylistStatus.EXPANDING;
            result = playlistStatus == playlistStatus2 ? result : false;
        }
        return result;
    }

    /**
     * Same test with SAVING in place of LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio574657_PlaylistManager.readStatus(contextWrapper);
        PlaylistStatus playlistStatus2 = PlaylistStatus.SAVING;
        boolean result = true;
        if (playlistStatus != playlistStatus2) {
            playlistStatus2 = PlaylistStatus.EXPANDING;
            result = playlistStatus == playlistStatus2 ? result : false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, and every broadcast it sends, runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; a pending or running load, and any pending or
        // running expansion, is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            Playlist.PlaylistLoader playlistLoader = this.loader;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is stored before validation; an empty or missing filename then turns it into
            // ERROR_LOADING with an error broadcast.
            if ("com.brinomex.zike.Audio574657.PlaylistManager.action.LOAD".equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during loading wins over any result, even a loaded
                // playlist.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader reported failure.
                Intent broadcast = new Intent();
                broadcast.setAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // EXPAND needs a current playlist from an earlier LOAD; without one it reports
            // ERROR_EXPANDING with no playlist id.
            if ("com.brinomex.zike.Audio574657.PlaylistManager.action.EXPAND".equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Four string-array resource ids supply the new tracks; missing extras default
                    // to 0.
                    int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                    // Saving also needs the flag; an empty filename turns it off, while a missing
                    // one leaves it on and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        expanded = null;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        // The new expander replaces the field so CANCEL and onDestroy can reach it
                        // while expand runs.
                        if (resources != null && (this.expander = new Playlist.PlaylistExpander(current.id, current.name)) != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Hands the current playlist's folder, shuffle, repeat and source
                            // settings to the expander before the tracks are added.
                            playlistExpander.folder = current.folder;
                            playlistExpander.shuffleMode = current.shuffleMode;
                            playlistExpander.repeatMode = current.repeatMode;
                            playlistExpander.source = current.source;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel during expansion discards the result and reports
                    // CANCELLED_EXPANDING with the original id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            this.updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion, since
                            // currentPlaylist is replaced only a few lines later.
                            AudioService.onPlaylistExpanded(current);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expanded;
                                broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // so its SAVED or ERROR_SAVING result always follows it.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, filename);
                            }
                            return;
                        }
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // SAVE writes whatever playlist is current; with none, savePlaylist reports
            // ERROR_SAVING.
            if ("com.brinomex.zike.Audio574657.PlaylistManager.action.SAVE".equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL does its work in onStartCommand; its queued copy reaches this point only
            // after earlier work and is ignored.
            if ("com.brinomex.zike.Audio574657.PlaylistManager.action.CANCEL".equals(action)) return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread as the intent arrives, because the worker would reach a
        // queued CANCEL only after the current LOAD, EXPAND or SAVE finishes.
        if (intent != null && "com.brinomex.zike.Audio574657.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                Playlist.PlaylistLoader playlistLoader = this.loader;
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander once more.
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
