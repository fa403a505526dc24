/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress goes both into a volatile
 * field and into shared preferences, so static helpers such as getStatus and isLoadingOrExpanding
 * can query it from any context. The loaded or expanded playlist is kept in a static field,
 * replaced before the success broadcast is sent, and read back by EXPAND and SAVE requests. So
 * those requests need an earlier load or setPlaylist call, otherwise they end in an error status.
 * A CANCEL request is acted on in onStartCommand on the main thread, which flags the running
 * loader or expander; onHandleIntent then turns that flag into a CANCELLED status and an error
 * broadcast.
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

public class Audio574677_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance in the process and is shared with
     * getPlaylist and setPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile along with the other mutable fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio574677_PlaylistManager() {
        super("Audio574677_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brinomex.zike.Audio574677.PlaylistManager.action.LOAD", null, context, Audio574677_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 skips the staleness test in loadPlaylist, so a playlist built by this
        // intent loads whatever its timestamp. Without this extra the default of 86400000 ms (24
        // hours) would apply.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist results. A cancelled or failed loader returns early
     * without changing the status, so the caller's LOADING status is still in place when
     * onHandleIntent decides what to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The current time is captured before loading, so the time spent in load is not
                // counted toward the playlist's age.
                long age = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                    return playlist;

                // a positive maximum age rejects playlists that are older or dated in the future
                age -= this.loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 172800000 ms before the captured
                // time, age is 172800000, which is greater than maxAge, so the result is STALE.
                // With maxAge 0 the whole test is skipped.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
                Playlist loadedPlaylist = this.loader.getPlaylist(this);
                playlist = loadedPlaylist;
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status most recently committed by setStatus, or UNKNOWN if none was ever saved.
     * valueOf works on the stored string because setStatus always writes an enum name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        if ((settings = context.getSharedPreferences("com.brinomex.zike.Audio574677.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            if (settings.contains("STATUS"))
                savedStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Matches the start of every action and broadcast string used here, but not the extra keys,
     * which begin with com.brinomex.zike.PlaylistManager.extra. instead.
     */
    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574677.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING with an
     * error broadcast. An IOException during save also falls through to that same path, because
     * only the success path returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);

                // Receivers get only the filename here; the playlist itself is read through
                // getPlaylist.
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is up to date before any broadcast that
     * follows, and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings;
        if ((settings = getSharedPreferences("com.brinomex.zike.Audio574677.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = settings.edit()) != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so every caller sets the failure
     * status before calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus;
        return ((savedStatus = getStatus(context)) == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus;
        return ((savedStatus = getStatus(context)) == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING status is not flagged as cancelled here, so a save that is still
        // running is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String actionOrFilename = intent.getAction();
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            if ("com.brinomex.zike.Audio574677.PlaylistManager.action.LOAD".equals(actionOrFilename)) {
                setStatus(PlaylistStatus.LOADING);
                actionOrFilename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((actionOrFilename == null) || ("".equals(actionOrFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(actionOrFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(actionOrFilename, maxAge);
                    // The cancellation checks come before the playlist check, so a cancelled
                    // request reports CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(actionOrFilename, null);
                    } else if ((this.loader != null) && (this.loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(actionOrFilename, null);
                    } else if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(actionOrFilename, null);
                    } else if (playlist != null) {
                        Intent broadcast;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");

                            // Stored before the broadcast, so receivers that call getPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", actionOrFilename);
                            broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // STATUS carries whatever loadPlaylist left behind, such as STALE or
                        // NOT_FOUND, or LOADING if the loader failed without an exception.
                        broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", actionOrFilename);

                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.EXPAND".equals(actionOrFilename)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id must name a string array. A missing extra yields 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so if SAVE_AFTER_EXPANDING is
                    // set, savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The expander copies folder, source, shuffle and repeat modes
                                // from the current playlist, so these settings carry over to the
                                // expanded copy.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.source = playlist.source;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expand, because a CANCEL arriving on the main thread
                    // during expansion flags the expander.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");

                            // The expanded playlist replaces the current one before the broadcast
                            // and before any save, so later SAVE requests write the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            this.broadcastManager.sendBroadcast(intent);
                        }
                        // The save runs on this same worker call, so EXPANDED is followed by
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.SAVE".equals(actionOrFilename)) {
                // savePlaylist sets SAVING again when its inputs are valid. A null currentPlaylist
                // leads instead to ERROR_SAVING and an error broadcast with the filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.CANCEL".equals(actionOrFilename)) ; // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent is delivered, not after the
        // queued requests, so this can interrupt a load or expand in progress.
        if ((intent != null) && ("com.brinomex.zike.Audio574677.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on to IntentService and so queued, where
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
