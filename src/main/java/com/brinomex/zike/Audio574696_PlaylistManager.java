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

public class Audio574696_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.brinomex.zike.Audio574696.PlaylistManager";

    /**
     * getActionPrefix() is callable here even though it is declared further down, because it
     * returns a constant and reads no static fields that might not be set yet.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_INTENT = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_INTENT + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT + "PLAYLIST_NOT_LOADED";

    // extras use a different prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This is static, so it is shared by every instance and stays set after the service is
     * destroyed, for as long as the process lives. Load and expand set it only on success.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and a cancel must be seen by the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent for loading the specified playlist.
     * @param context - The context to use to create the service intent.
     * @param filename - The filename of the playlist.
     * @return - The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574696_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
        // apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the last status saved to the prefs.  The status is set before loading or expanding
     * actually begins, so it may be an interim status.
     * @param context - The context to use to read the status.
     * @return - The last known status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be the name of a PlaylistStatus constant, since valueOf
                // throws IllegalArgumentException for any other string. Renaming a constant
                // affects values already stored.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return The action string prefix for PlaylistManager actions.
     */
    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574696.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist - The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Determines whether the specified playlist is currently expanding.
     * @param context - The context to use to read the status.
     * @return - True if the status is EXPANDING, as read from the prefs.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the specified playlist is currently loading or expanding.
     * @param context - The context to use to read the status.
     * @return - True if the status is LOADING or EXPANDING, as read from the prefs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the specified playlist is currently saving or expanding (and saving).
     * @param context - The context to use to read the status.
     * @return - True if the status is SAVING or EXPANDING, as read from the prefs.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand may save its result to a file afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist from the given file.
     * @param filename - The filename of the playlist.
     * @param maxAgeMilliSecs - The maximum age of the file; 0 or less disables the check.
     * @return - The loaded playlist, or null if it was stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null) {
            try {
                // The start time is taken before loading, so the time spent reading the file does
                // not count toward its age.
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check if stale file.
                    long fileAge = startTime - loader.timestamp;

                    // A negative age means the file's timestamp is later than the start time; that
                    // counts as stale too. For example, with the 86,400,000 ms default, a file
                    // stamped 90,000,000 ms before start is stale.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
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
     * Saves a playlist.
     * @param playlist - The playlist to save.
     * @param filename - The filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename never touches a file. It ends as
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy and cancel act on the save loader from
            // here on.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // save playlist
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // notify listeners that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and saves it to Android prefs.
     * @param status - The status to set.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes before it returns, so a readStatus call made after setStatus
                // returns sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param filename - The filename of the playlist that had the error.
     * @param playlistId - The id of the playlist that had the error.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status is current, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    public Audio574696_PlaylistManager() {
        super("Audio574696_PlaylistManager");
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled, since every result and error is sent through it as
        // a local, in-process broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, loader holds the save loader (see savePlaylist), so it is left alone so
        // the write is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // The status is set before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 24*60*60*1000 = 86,400,000 ms, one day. It applies only when the intent has no
                // max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is reported as cancelled and is not made current.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // save off reference to current playlist.
                            // note:  this reference is only set after the playlist has been loaded.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    // if result is null, handle error
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader was cancelled or reported
                        // failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // have happened earlier in this process.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // All four array ids must name real resources. 0 is never a valid id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so the flag can still be true.
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveToFileFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                            if (expander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after expanding, so a cancel during expand wins over a built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else  if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // save off reference to current playlist.
                            // note:  see load for note.  same implications.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveToFileFlag) {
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
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // IntentService queues intents and handles them one at a time, so a cancel must act here.
        // Otherwise it would wait until the running load or expand finished. The intent is still
        // passed to super and reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
