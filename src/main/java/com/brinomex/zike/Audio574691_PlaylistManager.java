/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, and keeps the latest
 * result in a static field that other classes read and replace through getCurrentPlaylist and
 * setCurrentPlaylist. Load, expand and save requests each set a status that is held in a volatile
 * field and also written to private shared preferences, so the static helpers can report progress
 * given only a ContextWrapper. Outcomes go out as local broadcasts (loaded, not loaded, expanded,
 * saved or error) with filename, playlist id or status-name extras. A cancel action is caught in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * expander, so worker code sees it at its next check.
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

public class Audio574691_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service; a successful load or expand
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status, read when building the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = com.brinomex.zike.PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio574691_PlaylistManager() {
        super("Audio574691_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so loadPlaylist skips its age check and accepts a stored playlist of
     * any age; intents without this extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brinomex.zike.Audio574691.PlaylistManager.action.LOAD", null, context, Audio574691_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data or an I/O error, and sets STALE,
     * NOT_FOUND or ERROR_LOADING where relevant; on cancel or failure the status stays as the
     * caller left it (LOADING).
     */
    private com.brinomex.zike.Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            com.brinomex.zike.PlaylistStatus errorStatus;
            try {
                // Time is taken before loading, so the age below is measured from the start of the
                // load.
                long age = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // age of the stored playlist; a positive maximum age rejects older ones
                age -= loader.timestamp;
                // Example with maxAge 86400000 and a timestamp two days old: age is 172800000,
                // which is greater than maxAge, so the result is STALE. A negative age (timestamp
                // in the future) is rejected too.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(com.brinomex.zike.PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(com.brinomex.zike.PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = com.brinomex.zike.PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = com.brinomex.zike.PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when none was stored; Enum.valueOf
     * throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        com.brinomex.zike.PlaylistStatus defaultStatus = com.brinomex.zike.PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.brinomex.zike.Audio574691.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            return com.brinomex.zike.PlaylistStatus.valueOf(settings.getString("STATUS", com.brinomex.zike.PlaylistStatus.UNKNOWN.name()));
        else
            return defaultStatus;
    }

    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574691.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING plus an error
     * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(com.brinomex.zike.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(com.brinomex.zike.PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        } else {
            try {
                loader.save(this, filename);
                setStatus(com.brinomex.zike.PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error reporting below, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(com.brinomex.zike.PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.brinomex.zike.Audio574691.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the STATUS extra from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader as cancelled unless a save is in progress, and cancels a
     * pending or running expander.
     */
    @Override
    public void onDestroy() {
        if (status != com.brinomex.zike.PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time, so a load, expand
     * and save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(com.brinomex.zike.PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
            // Without the extra a stored playlist older than one day (86400000 ms) is rejected as
            // stale.
            long maxAge = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading and takes precedence, so a playlist that
            // finished loading is discarded and CANCELLED_LOADING is broadcast.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else {
                // The STATUS extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come first;
        // otherwise the result is ERROR_EXPANDING.
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(com.brinomex.zike.PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            com.brinomex.zike.Playlist expandedPlaylist = null;
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
            // True only when the flag is set and the filename is not empty. Example: filename "x"
            // with the flag set gives true. A null filename passes this test, but savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename) || !intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (cancelled) {
                // reported here, then the outcome checks below still run
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the id and name here; folder, source and the shuffle and
                    // repeat modes are copied from the current playlist below, and the four
                    // resource arrays supply the track data.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.folder = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand() wins over any result, so the expanded playlist
            // is dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(com.brinomex.zike.PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // From here a later SAVE writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs inside this same worker call, so the status moves from EXPANDED to
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            } else {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and handles a
        // null playlist or filename.
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(com.brinomex.zike.PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.brinomex.zike.Audio574691.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, even while the worker is busy, so
     * cancellation reaches the active loader or expander at once. stopSelf then stops the service,
     * which leads to onDestroy. The CANCEL intent is still passed to super like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.brinomex.zike.Audio574691.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
