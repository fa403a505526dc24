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

public class Audio574665_PlaylistManager extends IntentService {

    /**
     * The action strings used with broadcasts from the class.
     */
    private static final String ACTION_PREFIX =
            "com.brinomex.zike.Audio574665.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the shared preferences in which the status is stored.
     */
    private static final String PREFS_NAME =
            "com.brinomex.zike.Audio574665.PlaylistManager";

    /**
     * Key under which the name of the current status is stored in the shared preferences,
     * so activities can check to see if there is a playlist operation in progress.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Prefix of the keys of the extras passed in Intents.
     */
    private static final String EXTRA_PREFIX =
            "com.brinomex.zike.PlaylistManager.extra.";

    /**
     * The Playlist Manager can save a playlist after it expands it. This string is a
     * key to a value for an extra passed in an Intent, indicating that a save should be done.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * An extra used with Intents to indicate the filename to save a playlist to or load a
     * playlist from.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * An extra used with Intents to indicate the resource id of an array of filenames.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * An extra used with Intents to indicate the resource id of an array of titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * An extra used with Intents to indicate the resource id of an array of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * An extra used with Intents to indicate the resource id of an array of descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * An extra used with Intents to indicate that a playlist should be considered
     * "freshly loaded" if it was loaded fewer than this number of milliseconds ago.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * An extra used with various response Intents from the PlaylistManager, such as
     * ACTION_PLAYLIST_LOADED to indicate which playlist was loaded.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * An extra used with response Intents indicating an error. The value associated with the
     * key is the status, which describes the nature of the error.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Action used in Intents passed to startService() to load a playlist.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * Action used in Intents passed to startService() that contain
     * file(s) for a playlist, to create a playlist.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Action used in Intents passed to startService() to save a playlist.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Action used in Intents passed to startService() to cancel any save, load, or expand
     * the manager might be doing.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * The worker thread writes this field and onDestroy reads it on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The last playlist that was loaded or expanded.
     */
    private static Playlist currentPlaylist;

    // This class keeps a broadcast manager so it can communicate with activities and
    // the AudioService.
    private LocalBroadcastManager broadcastManager;

    // Flag to indicate that the user has asked to cancel.
    private volatile boolean cancelled;

    // This is the loader, of which only one is supported at the moment.
    private volatile Playlist.PlaylistLoader fileStore;

    // This is the expander, of which only one is supported at the moment.
    private volatile Playlist.PlaylistExpander expander;

    public Audio574665_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio574665_PlaylistManager");
    }

    /**
     * Creates an Intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio574665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This method is called by Android when the service is stopped. A loader or expander
     * that is still active gets cancelled here.
     */
    @Override
    public void onDestroy() {
        // A save reuses fileStore, so the SAVING check keeps the service from cancelling a save in
        // progress.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isPending() || fileStore.isRunning()) ) {
            // The state is set directly here, unlike the expander, which is cancelled through its
            // cancel() method.
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This is a service, so the Intent passed to the method tells it what to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without trying to load.
                if (filename != null && !"".equals(filename)) {
                    // Do the real work.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If the user, the loader or the expander cancelled, mark the load as
                    // cancelled and let the registered broadcast receivers know.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify registered listeners that a playlist was loaded.
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so it outlives this service instance. It
                            // changes only on a successful load or expand, or through
                            // setCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader failed without throwing, it stays LOADING.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding works on the last loaded or set playlist, so a load must come first.
                Playlist orig = currentPlaylist;
                if (orig == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origId = null;
                if (orig != null)
                    origId = orig.id;
                // All four resource ids must be supplied. A missing one defaults to 0, and
                // Resources.getStringArray throws NotFoundException for that id.
                final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileStoreName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist rejects it and broadcasts
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(fileStoreName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Stop if the user asked to cancel.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                } else {
                    if (orig != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in a field so onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(orig.id,
                                    orig.name);
                            if (expander != null) {
                                String [] fileNames = r.getStringArray(files);
                                String [] titleStrings = r.getStringArray(titles);
                                String [] descriptionStrings = r.getStringArray(descriptions);
                                String [] trackTypeStrings = r.getStringArray(trackTypes);
                                // The expanded playlist keeps the original's folder, source and
                                // playback modes.
                                expander.folder = orig.folder;
                                expander.source = orig.source;
                                expander.shuffleMode = orig.shuffleMode;
                                expander.repeatMode = orig.repeatMode;
                                playlist = expander.expand(
                                        fileNames,
                                        titleStrings,
                                        descriptionStrings,
                                        trackTypeStrings).build();
                            } else {
                                // could not create an expander
                            }
                        } else {
                            // could not get resources
                        }
                    }
                }
                // Cancellation wins over a built playlist, just as it does for loads.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell the AudioService about the expanded playlist.
                    AudioService.onPlaylistExpanded(orig);
                    if (playlist != null) {
                        // Notify registered activities that a playlist was expanded.
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after AudioService has been told, and
                        // it is set before the broadcast so receivers see the new playlist.
                        currentPlaylist = playlist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
                    // and then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileStoreName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never cleared, so once cancelled, every later load or expand
                // handled by this service instance reports a cancel.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Calling stopSelf() with no start id ends the service, so onDestroy runs too.
                stopSelf();
            }
        }
        // Every Intent, including ACTION_CANCEL, is still queued here for the worker thread; the
        // cancel work above runs at once on the main thread instead of waiting behind a running
        // load or expand.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file.
     * @return The loaded playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long before = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // The age is measured from the moment just before loading began, not after.
                    // Example: maxAge 86400000 (one day) and a timestamp 90000000 ms before that
                    // moment gives STALE.
                    long age = before - fileStore.timestamp;
                    // Mark the playlist as stale if the caller wants only recently loaded
                    // playlists and this one is too old.
                    if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces fileStore, so a cancel from onStartCommand during a save marks it
            // CANCELLED, but save() does not check that state here.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify registered listeners that the playlist was saved.
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in the field and in shared preferences. Activities read the
     * preferences, so they see the last status even after the service stops.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status so activities can retrieve it.
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so the stored status is current when this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Get the last status from storage, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            String sRet = statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant, for example after a constant is renamed.
            ret = PlaylistStatus.valueOf(sRet);
        }
        return ret;
    }

    /**
     * @return the current playlist being managed, either loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;

        // This reads the stored status, which may be left over from an earlier operation or
        // instance.
        if (getStatus(context) == PlaylistStatus.EXPANDING)
            ret = true;

        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus ps = getStatus(context);

        if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING)
            ret = true;

        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus ps = getStatus(context);

        if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING)
            ret = true;

        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Send a broadcast w/ error info
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the status as it is now, so setStatus must be called before
        // broadcastError.
        error.putExtra(Audio574665_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(Audio574665_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Audio574665_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Get the prefix used with actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
