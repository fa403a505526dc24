/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a saved playlist and
 * rejects it as stale when it is older than the requested age; on success it becomes the shared
 * current playlist. An expand builds a new playlist from the current one plus four string-array
 * resources, may save it, and then replaces the current playlist. Each stage records a status both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * the static readers without a service instance. A cancel request is handled on the main thread as
 * soon as it arrives, so it can stop work the worker is still doing.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time in arrival order, so an expand queued after a load sees the playlist
 * that load produced.
 */
public class Audio574684_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance while the process lives and is shared with
     * callers through the static getter and setter; expansion has nothing to work on until a load
     * or setCurrentPlaylist fills it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.brinomex.zike.Audio574684.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, which differs from the action prefix, so receivers must use
     * these constants rather than building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the status enum's name() as a string on broadcasts, so receivers convert it back
     * with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The product, 86,400,000, fits in an int before it is widened to long; it applies only when a
     * load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // stale after one day

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread reads and cancels these while the worker thread replaces
     * them for each request.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    public Audio574684_PlaylistManager() {
        super("Audio574684_PlaylistManager");
    }

    /**
     * Runs on the main thread, not the worker, so a cancel takes effect while an earlier request
     * is still being processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly, and the expander
                    // through its cancel method; the worker checks both after its call returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it is dropped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes out through this local manager, so only receivers
        // registered with it in the same process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread and follows each status change with a broadcast of
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename is broadcast as an error with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded rather than published.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success; failed or cancelled
                            // loads leave the previous one in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through the expansion.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
                else {
                    final String originalPlaylistId = originalPlaylist.id;
                    // A missing extra leaves an id of 0, which is not a valid resource id, so
                    // getStringArray in expandPlaylist throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string rules out saving here; a null filename passes this test
                    // and is rejected later inside savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylist.id);
                        playlist = null;
                    }
                    else {
                        playlist =
                            expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The expander's own cancel flag wins over a finished result, as in the load
                    // branch.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original playlist, before currentPlaylist
                        // is switched to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker call, so its SAVING, SAVED or
                        // ERROR_SAVING status follows EXPANDED directly.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request reaches the worker; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist or null, and leaves the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING or FRESH. A cancelled or failed loader returns null without changing the
     * status set by the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so time spent loading does not add to the
                // computed age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // Example with the default limit of 86,400,000: a playlist stamped 25 hours ago
                // gives an age of 90,000,000, which exceeds the limit, so it is STALE. A timestamp
                // in the future gives a negative age and is also STALE.
                long ageMilliSecs = currentTimeMillis - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist whose id and name come from the original, and returns null when there
     * is no playlist or no resources.
     */
    private Playlist expandPlaylist(
            final Playlist playlist,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    // The four arrays are passed to the expander side by side; how their lengths
                    // are matched is left to expand.
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Folder, source, shuffle and repeat settings are carried over so the expanded
                    // playlist behaves like the original.
                    playlistExpander.folder = playlist.folder;
                    playlistExpander.source = playlist.source;
                    playlistExpander.shuffleMode = playlist.shuffleMode;
                    playlistExpander.repeatMode = playlist.repeatMode;
                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Every path that does not return after a successful save falls through to ERROR_SAVING and an
     * error broadcast, including a null playlist, a null or empty filename and an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a later onDestroy inspects this loader and
            // not the one used for loading.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously before returning, so a readStatus call that follows at once sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences =
                getSharedPreferences("com.brinomex.zike.Audio574684.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always attaches the current status, so callers set the error status before calling this; a
     * null filename or playlist id is simply left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A max age of 0 turns the staleness check off, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio574684_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status, so it works from any component and reflects the last value
     * written even after the service has stopped. UNKNOWN is returned when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences("com.brinomex.zike.Audio574684.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus;
                // setStatus only ever stores name() values.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Receivers build broadcast action names by appending suffixes such as
     * "broadcast.PLAYLIST_LOADED" to this value.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks poll the persisted status, so they report what was last recorded, not
     * whether work is running at this moment.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A loader still running while status is SAVING is left alone, so stopping the service
        // does not cancel a save in progress; loaders for any other status are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
