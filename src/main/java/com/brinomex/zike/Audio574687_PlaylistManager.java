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

/** Service to load, save, and manage playlists asynchronously. */
public class Audio574687_PlaylistManager extends IntentService
{


    // Actions
    private static final String PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";


    // Broadcast Actions
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, and receivers match on these action strings.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    // Extras
    private static final String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.extra.";
    /**
     * Extras use their own fixed prefix, not the one from getActionPrefix.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    // Constants
    private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * This is 86,400,000 ms, computed in int arithmetic. It stays below Integer.MAX_VALUE, so it
     * does not overflow before widening to long.
     */
    private static final long MAX_AGE_MILLISECS_ONE_DAY = 1000 * 60 * 60 * 24;

    // File data
    private static Playlist currentPlaylist;

    /** Flag set when a cancel action has been received. */
    private volatile boolean cancelled;

    // Load data
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcasting
    private LocalBroadcastManager broadcastManager;


    /** Constructor. */
    public Audio574687_PlaylistManager()
    {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio574687_PlaylistManager");
    }


    /**
     * Create an Intent to asynchronously load a Playlist.
     *
     * @param context The Context to use to create the Intent.
     * @param filename The file to load.
     * @return The Intent to use to start loading the Playlist.
     */
    static Intent createLoadIntent(
        Context context,
        String filename)
    {
        Intent result =
            new Intent(ACTION_LOAD, null, context, Audio574687_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }


    /**
     * Load a Playlist from file.
     *
     * @param filename The file from which to load the Playlist.
     * @param maxAgeMillisecs The maximum age, if any, for loaded data.
     * @return The Playlist, if any.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs)
    {

        // Declare variables
        Playlist result;


        // Initializations
        result = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            // This local hides the status field. Each catch assigns it before the shared setStatus
            // call below.
            PlaylistStatus status;

            try
            {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Returns null without changing the status, so the caller's LOADING status stays
                // until onHandleIntent checks for cancellation.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    return result;
                }

                // For example, now = 90,000,000 and timestamp = 3,000,000 gives an age of
                // 87,000,000 ms. That is over the one-day limit of 86,400,000, so the data is
                // STALE. A timestamp later than now gives a negative age.
                long dataAge = now - this.loader.timestamp;

                // A negative age counts as stale too
                if (maxAgeMillisecs > 0 && (dataAge < 0 || dataAge > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(result);

                // do not continue to set final status
                return result;
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // set final status
            setStatus(status);
        }

        return result;

    }


    /**
     * Get the status of the PlaylistManager from SharedPreferences.
     *
     * @param context The Context from which to access SharedPreferences.
     * @return The last saved PlaylistManager status, or UNKNOWN if no status
     *         was previously saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {

        // Declare variables
        PlaylistStatus result;
        SharedPreferences settings;


        // Initializations
        result = PlaylistStatus.UNKNOWN;
        // PREF_NAME is the action prefix without its trailing dot, so both names change together.
        settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if ((settings != null) && (settings.contains(PREF_STATUS)))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name. The default only matters when the key is absent, and contains has already
            // ruled that out.
            result =
                PlaylistStatus.valueOf(
                    settings.getString(
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
        }

        return result;

    }


    /**
     * Get the action prefix.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix()
    {
        // Must end with a dot: action names append to it and PREF_NAME strips the last character.
        return "com.brinomex.zike.Audio574687.PlaylistManager.";
    }


    /**
     * Set the current Playlist.
     *
     * @param playlist The current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Save a Playlist to file.
     *
     * @param playlist The Playlist to save.
     * @param filename The file to which to save the Playlist.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename)
    {

        // Validate parameters
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Proceed with saving
        Intent intent;

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) return;

        try
        {
            // SAVED and the broadcast happen only if save returns without throwing. An IOException
            // falls through to ERROR_SAVING below.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);

            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Persist PlaylistManager status to SharedPreferences.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status)
    {

        // Declare variables
        SharedPreferences settings;
        SharedPreferences.Editor editor;


        // Initializations
        this.status = status;
        settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);


        if (settings != null)
        {
            editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new status as soon as this returns.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast playlist errors.
     *
     * @param filename The file name to include, if any.
     * @param playlistId The playlist ID to include, if any.
     */
    private void broadcastError(String filename, String playlistId)
    {

        // Declare variables
        Intent intent;


        // Broadcast as appropriate
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field as it stands, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);

    }


    /**
     * Get the current Playlist.
     *
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Determine whether the PlaylistManager is currently expanding a Playlist.
     *
     * @param context A ContextWrapper from which to retrieve status
     *                values from SharedPreferences.
     * @return True if the PlaylistManager is currently expanding a Playlist,
     *         or false if it is not.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Determine whether the PlaylistManager is currently loading or expanding
     * a Playlist.
     *
     * @param context A ContextWrapper from which to retrieve status
     *                values from SharedPreferences.
     * @return True if the PlaylistManager is currently loading or expanding
     *         a Playlist, or false if it is not.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);

        // EXPANDING counts as loading too, so callers waiting for loading also wait for expansion.
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Determine whether the PlaylistManager is currently saving or expanding
     * a Playlist.
     *
     * @param context A ContextWrapper from which to retrieve status
     *                values from SharedPreferences.
     * @return True if the PlaylistManager is currently saving or expanding
     *         a Playlist, or false if it is not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through this instance, so it must exist before onHandleIntent runs.
        // Local broadcasts stay within the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel the loader while it is still working, unless saving
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop playlist expansion
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
            this.builder.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Set status
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
                intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_MILLISECS_ONE_DAY
                );

            if (filename == null || "".equals(filename))
            {
                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // builder is kept across intents, so a builder cancelled during an earlier expand also
            // makes this load report cancelled.
            if (this.cancelled
                || (loader != null && this.loader.isCancelled())
                || (this.builder != null && this.builder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast whether the playlist was loaded
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Later EXPAND and SAVE intents work on this playlist.
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(newIntent);
                }

                return;
            }
            else
            {
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING if the loader failed without throwing.
                newIntent.putExtra(EXTRA_STATUS, this.status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(newIntent);
            }
            return;

        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Set status
            setStatus(PlaylistStatus.EXPANDING);

            // This local hides the static field of the same name. Later writes to the field use
            // the class name.
            Playlist currentPlaylist = getCurrentPlaylist();

            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Retrieve extras from intent
            String playlistId = currentPlaylist.id;
            // A missing resource id stays 0, which names no resource, so getStringArray below
            // throws Resources.NotFoundException. Callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename still passes, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                (("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Expand Playlist
            Playlist playlist = null;

            if (this.cancelled)
            {
                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            }
            else if (currentPlaylist != null)
            {
                Resources resources;

                // Retrieve resources
                resources = getResources();

                if (resources != null)
                {
                    this.builder =
                        new Playlist.PlaylistExpander(
                            currentPlaylist.id,
                            currentPlaylist.name
                        );


                    if (this.builder != null)
                    {
                        String[] filenames;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;

                        // Retrieve the definitions
                        filenames = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // Set details on builder
                        this.builder.folder = currentPlaylist.folder;
                        this.builder.source = currentPlaylist.source;
                        this.builder.shuffleMode = currentPlaylist.shuffleMode;
                        this.builder.repeatMode = currentPlaylist.repeatMode;

                        // Expand playlist
                        playlist = this.builder.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Respond to whether or not Playlist was built appropriately
            if ((this.builder != null) && this.builder.isCancelled())
            {
                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                // Set status
                setStatus(PlaylistStatus.EXPANDED);

                // Indicate that the AudioService has finished expanding the
                // playlist.
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (playlist != null)
                {
                    // Broadcast playlist status
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This replaces the shared playlist with the expanded one. onPlaylistExpanded
                    // above was given the playlist from before expansion.
                    Audio574687_PlaylistManager.currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(newIntent);
                }

                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action))
        {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        int result;

        // This runs on the main thread as soon as the intent arrives, while onHandleIntent handles
        // intents one at a time on a worker thread. Handling cancel here lets it reach a load or
        // expand already in progress, which is why the flags and loader fields are volatile.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Nothing shown ever clears this flag, so every later intent handled by this service
            // instance is reported as cancelled.
            this.cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }

        result = super.onStartCommand(intent, flags, startId);

        return result;

    }


}
