/*
 * Shows a track list and a bar of music controls (play, pause, previous, next, shuffle, repeat and
 * a seek bar) that drive a bound AudioService. The playlist is either built directly from resource
 * arrays in onCreate or, when it is expandable, loaded or expanded by Audio574658_PlaylistManager,
 * whose broadcasts replace the playlist and push it to the service. onStart binds the playback
 * service and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so UI updates from the service and the manager arrive only while the activity is started. The
 * track context menu can set a track as ringtone, notification or alarm sound after the
 * write-settings and storage permissions are granted, share text about it, or open a track info
 * dialog filled by background tasks. Shuffle and repeat modes are stored in shared preferences and
 * read back whenever they are needed, so they outlive both the activity and the playlist.
 */
package com.brinomex.zike;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinomex.zike.AudioService.PlaybackState;
import com.brinomex.zike.CacheItem.CacheState;
import com.brinomex.zike.Playlist.AdvanceReason;
import com.brinomex.zike.Playlist.PlaylistExpander;
import com.brinomex.zike.Playlist.PlaylistSource;
import com.brinomex.zike.Playlist.RepeatMode;
import com.brinomex.zike.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays a playlist of audio files or streams
 * that can be played in the background.
 * <p>
 * Songs can be set as notification sound, device ringtone, and
 * alarm sound.
 */
public class Audio574658 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.ItemClickListener,
               TrackListAdapter.ContextMenuListener {

    /**
     * Interval between progressUpdater runs, and the delay of its first post from updatePlayerUi,
     * so the seek bar and the current time move about once a second while a track plays.
     */
    private static final int REFRESH_PROGRESS_DELAY_MS = 1000; // Milliseconds

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO
     * is the progress dialog whose preparation starts the info fetch, and DIALOG_SHOW_TRACK_INFO
     * displays the fields that fetch collected.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The "maximum age" a playlist can have before we load it again.
     */
    private final static long AUDIO_574658_MAX_AGE = 86400000L; // once a day

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent can be reached,
     * passing this activity and the "material" key.
     */
    private static AndromoActivity.ActivityChecker themeHelper = new AndromoActivity.ActivityChecker();

    /**
     * Holds the TrackListAdapter created by refreshPlaylistAdapter. Several methods cast its
     * adapter to TrackListAdapter or just call notifyDataSetChanged on it to redraw row states.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState to store the first fully visible row, and used by
     * refreshPlaylistAdapter to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate. The three receivers are registered through it in onStart and
     * unregistered in onStop, so they only hear in-process local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Holds the current track title text.
     */
    private String statusText;

    /**
     * This is our {@code AudioService} and other service variables.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cacheConnection callbacks: true once the cache service connects and false when it
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Several context menu actions fall back to sending
     * intents straight to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded and
     * error broadcasts; unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSession;
    /**
     * Background cache state sync; cancelled with interruption and dropped in onStop so it doesn't
     * keep running once the activity is stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created on the thread that constructs the activity; task callbacks post dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track info dialog state.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it, and showTrackInfoDialog resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields are filled by applyTrackInfo and read by onPrepareDialog; a null or empty
     * value hides that section's heading, line and text. All of them are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
     * read in onPrepareDialog, and cleared once the info dialog is shown, the fetch is cancelled
     * or fails, or the activity is destroyed. Saved as a parcelable so a recreated activity knows
     * a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the main thread. isNewBadUrl compares
     * against it; a live item whose url equals it skips the network fetch and shows empty stream
     * info.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfoDialog until the info dialog is confirmed or cancelled.
     * onPrepareDialog fills the dialog only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * These are the UI widgets used to show the current position of a track
     * and to provide a control interface.
     */
    private boolean blinkVisible = false;
    /**
     * Its max is the service's duration and its progress the service's position, in the units
     * TimeFormatter formats. onStop nulls it; updatePlayerUi and resetProgress look it up again,
     * and progressUpdater stops reposting once it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and setCurrentTotalPlaceholder the first time they are
     * needed.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Nulled in onStop and playTrackAt. updatePlayerUi treats null as a sign that the title must
     * be refreshed from the service, and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * is false; startRefreshAnimation defers through progressStartPending while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates if we are in the middle of binding to the service
     * so we don't bind more than once.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart doesn't bind again before the connection arrives;
     * cleared together with serviceBound in onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Flags to control which context menu actions
     * are enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * All four start as true. onCreateContextMenu adds an action only while its flag is true, and
     * the ringtone action also needs telephony; onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options menu's share item is forced to show as an action; when false, the
     * item is removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * These control whether an animation appears during a refresh.
     */
    private boolean needRefreshAction;
    /**
     * True when startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found. Saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between the
     * manager path and a direct build in onCreate, and gates saving in onStop and resyncing in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the service connects or the adapter is refreshed with a bound
     * service. onCreate always resets it to false.
     */
    private boolean refreshPlaylistPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo. It is passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound action and track are waiting for a
     * permission; -1 means nothing is waiting. Both are cleared once the request is settled or
     * rejected.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this activity shows. It may be null until the manager answers, is replaced by
     * manager broadcasts, and is swapped for the service's own instance in onServiceConnected when
     * the two match.
     */
    private Playlist playlist;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the shown one.
     */
    private Toast toast = null;

    /** Toolbar theme colors */
    private int activeColor = -536870913;
    /**
     * Both are overwritten in applyToolbarTheme. activeColor tints playback controls and enabled
     * modes; inactiveColor tints disabled shuffle and repeat indicators.
     */
    private int inactiveColor = -536870913;

    /**
     * Receives the {@code AudioService} once it is bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs after bindService in onStart or playTrackAt succeeds. It wires the service to this
        // playlist and then carries out any autoplay requested before the service was available.
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the null
            // checks below cover a null result from get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refresh right away so the seek bar, times and buttons reflect the service's current
            // state.
            updatePlayerUi();

            // When the service is paused on this playlist, the current time starts blinking,
            // matching the Paused handling in AudioServiceReceiver.
            if (audioService != null
                && isCurrentPlaylistPlaying()
                && audioService.getState() == PlaybackState.Paused) {
                // only start the animation when the song is paused
                startBlinking();
            }

            // If the service already holds a playlist that matches ours, its instance is adopted
            // so the activity shows the service's current index and state. Otherwise ours is
            // handed over. Autoplay is turned off in both cases so attaching doesn't start
            // playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // sync list adapter
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An autoplay track from the intent wins over a pending refresh. Both flags are
                // cleared so the request fires only once; for example, "AutoPlayTrack" 3 plays
                // track 3 here and then autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                } else if (refreshPlaylistPending) {
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }

            // Shuffle and repeat buttons are redrawn from the stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect, the shared cache file is selected before
     * this activity's own cache file name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574658_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheSession with the connection keeps a stale session from outliving the
            // service.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Toggles the visibility of the current time while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run shows the time view if blinkVisible was true and hides it otherwise, then flips
        // the flag, so successive runs alternate. Nothing happens while the view hasn't been
        // looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while the service is playing, so it stops on pause or stop, and
            // it stops for good once onStop nulls the seek bar. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio574658.this.progressUpdater, REFRESH_PROGRESS_DELAY_MS);
                    }
                }
            }
        }
    };

    /**
     * Accessor for classes outside this file.
     */
    static void showStreamTrackInfo(Audio574658 activity, AudioItem item, ShoutcastInfo info) {
        // Lets classes outside the activity, such as the info listeners, deliver a finished fetch;
        // it just forwards to showTrackInfoDialog.
        activity.showTrackInfoDialog(item, info);
    }

    /**
     * These helpers clear one field of the given activity and return the cleared value, so callers
     * can reset state in a single expression.
     */
    static int resetTrackInfoScroll(Audio574658 a) { a.trackInfoScrollY = 0; return 0; }

    static AudioItem clearPendingItem(Audio574658 a) { a.pendingTrackItem = null; return null; }

    static TrackInfoTask clearTrackInfoTask(Audio574658 a) { a.trackInfoTask = null; return null; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the shared ActivityChecker accepts this activity
        // with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the class is first created.
     *
     * @param savedInstanceState May be {@code null}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the toolbar and content view exist before the views below
        // are looked up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574658_activity_title);

        // The music controls layout is inflated into the stub. NO_ID keeps the inflated root's own
        // id instead of replacing it, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control lookup is null-checked so a layout without a button still works; this
        // activity handles each click in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list has no null check, so the layout must contain R.id.recycler. A fixed size lets
        // the list skip re-measuring itself when its items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value restored earlier in the lifetime is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // true if a track info dialog is shown or being prepared
        boolean restoringTrackInfo = false;
        // The keys read here are the ones onSaveInstanceState writes. A restored dialog flag or a
        // restored pending item both count as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was under way when the activity went away, so the
            // dialog path counts as being restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back into the controls before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags resume a deferred refresh animation and keep the refresh menu item
            // and the expandable path as they were before recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A missing "AutoPlayTrack" extra gives -1, which means no autoplay.
        Intent theIntent = getIntent();
        if (theIntent != null) {
            autoPlayTrack = theIntent.getIntExtra("AutoPlayTrack", -1);
            theIntent.getBooleanExtra("fromNotification", false);
        }

        // A refresh requested by a previous instance is never carried over.
        refreshPlaylistPending = false;

        // While the manager is idle, the code decides between the manager path and a direct build
        // from resources.
        if (!Audio574658_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574658_track_types,
                R.array.Audio574658_track_files);
            if (playlistExpandable) {
                // The manager is asked for a saved playlist no older than one day, or with 0 when
                // a track info dialog is shown or being restored; its answer arrives through
                // PlaylistManagerReceiver.
                needRefreshAction = true; // the animation starts in onCreateOptionsMenu()
                // Then, sync with {@code Audio574658_PlaylistManager}
                schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? AUDIO_574658_MAX_AGE : 0L);

            } else {
                // A non-expandable playlist is built directly from the file, title, description
                // and type arrays with the stored modes. The id is the class name,
                // com.brinomex.zike.Audio574658, which is the same id expandPlaylist uses.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio574658/playlist_1014689_794668_574658";
                PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio574658_track_files,
                    R.array.Audio574658_track_titles,
                    R.array.Audio574658_track_descriptions,
                    R.array.Audio574658_track_types
                );
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else { // manager is busy
            // With the manager busy, the expandable flag is only computed on a fresh start; after
            // recreation it comes from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574658_track_types, R.array.Audio574658_track_files);
            }
            // Did we step out in the middle of a long-running operation?
            if (Audio574658_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save the list position and playback state when the Activity is pushed out of the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position, player state and current track are saved each time the activity
        // leaves the foreground.
        savePlaybackState();

        // Reset here and set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blinker != null) {
            // The blinker is stopped so it doesn't keep toggling a view nobody sees.
            blinker.stop();
        }

        // An expandable playlist is saved unless the manager is already saving, so no second save
        // is started.
        if (playlistExpandable && !Audio574658_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only if bound; both flags are cleared so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views forces fresh lookups after restart, and the null seek bar also ends
        // progressUpdater's reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Binds to the {@code AudioService} and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start in case the preference changed.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 0 and BIND_AUTO_CREATE, which creates the
        // service if needed. serviceBinding blocks a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver is registered for state, now-playing text, position, track and error
        // broadcasts; the DEFAULT category lets intents with no category or DEFAULT match.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The receiver is registered for the SetRingtoneService's success and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // All five manager outcomes come through one receiver; PlaylistManagerReceiver branches on
        // the action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed right away from whatever state is known, before any broadcast
        // or the service connection arrives.
        updatePlayerUi(); // do this now, don't wait for service state change
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the manager path needs resyncing after a restart. An EXPANDED status triggers a new
        // expansion, while SAVED triggers a load of a playlist up to a day old.
        if (playlistExpandable) {
            AdManager.reset();

            // sync with {@code Audio574658_PlaylistManager}
            PlaylistStatus status = Audio574658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(AUDIO_574658_MAX_AGE);
            }
        }
    }

    /**
     * Set the playlist on the service, keeping the current track when the service
     * already plays the same playlist.
     */
    private void syncPlaylist(Playlist playlist) {
        // Hands the playlist to the service while keeping its place. If the service's playlist
        // isn't identical to this activity's and doesn't match the new one, the method returns and
        // the service is left alone. Otherwise the old current index is reused unless it is -1 or
        // no longer points at the service's current item. In that case the service item is looked
        // up in the new playlist, by item then by url; for example, found at 5, the new current
        // index becomes 5. The service's playback state is copied over too.
        if (audioService != null && playlist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                AudioItem item;
                int index;
                Playlist.prepare();
                if (!old.isIdentical(this.playlist)) {
                    if (!old.matches(playlist)) {
                        return;
                    }
                    index = old.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                        // restore the current position
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission starts the system
        // write-settings screen with. If the permission is granted on return, the remembered
        // action continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the music control buttons.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and sends its play action with the current index,
        // or 0 without a playlist; player type 0 goes along too. Pause and stop send the service's
        // matching actions. Nothing happens while the service isn't connected.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn to show it, and
                // a missing playlist gives an error toast.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when an item in the list is clicked. This method is called from {@link TrackListAdapter}.
     *
     * @param index
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at <code>index</code> in the <code>playlist</code>.
     */
    private void playTrackAt(final int index) {
        // The current index is set first, then the item is taken from the adapter. Playback only
        // starts when that item exists and the service is connected; the service gets the playlist
        // and a play intent carrying the index. trackTitleView is nulled so updatePlayerUi
        // re-reads the title, and if the service isn't bound yet the same intent is used to bind
        // it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Populates the context menu of a track. This method is called from {@link TrackListAdapter}.
     *
     * @param menu The context menu being built.
     * @param v The index of the track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int v) {
        // The menu group id names the action and the item id carries the track index, which
        // onContextItemSelected reads back. For example, holding track 4 with the ringtone action
        // enabled adds an item with group 1 and id 4. Out-of-range indexes or a missing playlist
        // add nothing.
        if (playlist == null || !playlist.isValidIndex(v)) {
            return;
        }

        AudioItem item = playlist.getItem(v);
        // Only a real item gets its title as the header and the track info entry; otherwise the
        // generic title is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, v, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone action is only offered on devices that have telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, v, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, v, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, v, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, v, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a context menu item is selected.
     * @return <code>true</code> if the menu has been handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, so -1 means the item isn't one of the track actions and
        // goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Groups 1 to 3 follow the same steps: without the write-settings permission the user
            // is asked first, then setSoundWithPermission handles the storage permission. Types 1,
            // 2 and 3 are later turned into sound types 1, 2 and 4.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Share sends a plain-text ACTION_SEND with the track description, falling back to the
            // app-name text when it is empty; a missing item or playlist gives a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent chooseIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            chooseIntent = new Intent(Intent.ACTION_SEND);
                            chooseIntent.setType("text/plain");
                            chooseIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }  else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooseIntent != null) {
                        startActivity(chooseIntent);
                    }
                }
                break;

            // Track info only stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for that item.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLive();
                        pendingTrackItem = item1;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download and play works only for cacheable, non-live items. A play intent for
            // AudioService carries the index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist. Wrapped in a PendingIntent, it is
            // handed to the cache download so playback starts once the file is available. Each
            // PendingIntent gets a fresh IdGenerator request code so they stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio574658_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574658_PlaylistManager.createLoadIntent(this,
                            "Audio574658_playlist.json");
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, /* higherPriority */ false, /* selectFirst */ true, intent);
                            } else {
                                Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent;
            // only cacheable, non-live items qualify.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.url);
                        } else {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the service plays this playlist and the
            // chosen index is its current track, so other rows can't interrupt playback.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // Restarting from the beginning seeks the service to 0 for the current track and also
            // resets the cached progress through setProgress2. For any other track only the cached
            // progress is reset, and only when the cache service is bound. The list is redrawn
            // only if something changed.
            case 18:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item1.url);
                        } else {
                            Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a pending track info task and releases the service.
     */
    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it can't deliver to a destroyed activity; the service
        // reference is dropped before the base class finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the types setSoundWithPermission passed to requestPermissions.
        // A grant maps them to sound types 1, 2 and 4 for setAsSound; a denial does nothing. The
        // pending state is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        // The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach it. Both OK and cancel clear showingTrackInfo.
        Dialog dialog;
        switch (which) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            // The indeterminate progress dialog can be cancelled; doing so aborts the fetch,
            // forgets the item and removes the dialog so the next showDialog creates and prepares
            // a fresh one.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(which);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     *
     * @param menu The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item, when enabled, is always shown as an action with the share icon. The
        // refresh item stays only when needRefreshAction is set, and an animation deferred by
        // startRefreshAnimation starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the same layout after the base class's delayed load.
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu: refresh, share, stop, shuffle and repeat modes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Going to the current track only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the list position and playback state before asking the manager to
            // re-expand the playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Repeat choices apply only when a playlist exists; otherwise the item is left
            // unhandled for the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Share text prefers the service's now-playing text unless it is the "no track"
            // placeholder, and appends the url of a stream. Without a service track, the
            // playlist's current item is described, and an empty result falls back to the app
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            // Shuffle choices apply the mode but leave handled false, so the item also goes to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default: {
                handled = false;
                break;
            }
        }
        // If we've handled the menu item return TRUE so no further processing takes place
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Prepare the dialog box for use. This method is called each time a dialog is shown.
     *
     * @param which The ID of the dialog.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its value is non-empty and hides all three otherwise. Views are
        // filled only while showingTrackInfo is set, and an empty title shows the "no title" text.
        super.onPrepareDialog(which, dialog);

        switch (which) {
            case DIALOG_SHOW_TRACK_INFO : {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored in a posted runnable so it runs
                            // after the dialog has laid out its text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live items whose url differs from lastBadUrl are fetched by a Fetcher with the
            // stream listener; a url equal to lastBadUrl shows the dialog at once with empty
            // stream info. Other items are read from an asset or fetched from their url.
            case DIALOG_GET_TRACK_INFO: { // called just before the dialog is shown by showDialog()
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        if (isNewBadUrl(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            Audio574658StreamInfoListener receiver = new Audio574658StreamInfoListener(this, trackItem);
                            Fetcher fetcher = new Fetcher(receiver);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Audio574658TrackInfoListener receiver = new Audio574658TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;
                            try {
                                String path = trackItem.url;
                                // An asset path is prefixed with the playlist folder when there is
                                // one; for example, folder "music" and url "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio574658TrackInfoFallback(this, trackItem));
                                }
                            }
                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // Without a pending item, for example after it was cleared, a failure is
                    // posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio574658TrackInfoFailure(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching each stored mode is checked: shuffle off or on, and repeat
        // off, single or all, with off as the default.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                menuItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default: {
                        break;
                    }
                }
                menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
        // A primary color of -1 leaves the controls' background as it is. The accent goes to
        // applyToolbarTheme, which also treats -1 as "use the theme".
        if (swatchPrimary != -1) {
            toolbarColor = swatchPrimary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchAccent);
    }

    /**
     * Colors the media controls. With {@code -1} the color is taken from the toolbar theme.
     */
    private void applyToolbarTheme(int swatch) {
        // activeColor comes from the swatch, or from the toolbar theme's primary color when the
        // swatch is -1. inactiveColor is a tint of it taken from that theme, or equals activeColor
        // when the theme attribute isn't set. Playback controls and times get the active color;
        // shuffle and repeat start inactive, and their indicator updates raise them to active when
        // enabled.
        if (swatch == -1) {
            int themeIndex = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                activeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeIndex));
            }
        }
        else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;
        int themeIndex = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeIndex), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Saves the track info dialog state and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The pending item is written only when present, so a restore reads null otherwise. The
        // scroll offset is read from the live dialog only while it is shown; otherwise no key is
        // written and the restore falls back to 0.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Synchronizes the cache states of the playlist items with the
     * {@code AudioCacheService} and the {@code AudioService}.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute. doInBackground reads this activity's playlist and services
         * from a background thread.
         */
        Audio574658 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned. The loop tests isCancelled each pass, so onStop's cancel ends it early.
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // currentItem is the service's item only when the service plays this playlist;
                    // otherwise an empty item, so no row counts as current.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry keeps its flag only on Wi-Fi with its cached file
                                // present; otherwise the flag is cleared. An unpinned DOWNLOADED
                                // entry gets the flag under the same condition and falls back to
                                // NONE otherwise. For example, a pinned entry while not on Wi-Fi
                                // loses the flag.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.isCachedFile(cacheItem.filename))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFile(cacheItem.filename)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are enqueued again while online if still
                                // cacheable and not live. Entries marked PLAYING or STREAMING that
                                // aren't the service's current item are set to STOPPED.
                                CacheState state = cacheItem.state;
                                if (online && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isCurrent || !current)) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // entry is left as it is.
                            if (isCurrent && current) {
                                CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pinned and downloaded rules apply;
                    // play states aren't touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.isCachedFile(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFile(cacheItem.filename)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task wasn't cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist.
            if (!isCurrentPlaylistPlaying()) { // ignore broadcasts about another playlist
                return;
            }

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, the pause button and a zero position. Stopped
                // resets progress, shows the play button and clears a real title. Playing
                // refreshes the whole player, which restarts the progress updates. Paused starts
                // the blinking time. The list is redrawn afterwards so the rows show the new
                // state.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra moves the seek bar and the time label, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows the "no track" placeholder. While the service is
                // stopped and a real title is shown, the title is cleared instead of replaced.
                String text = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                String newText = text != null && text.length() != 0 ?
                    (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))
                        ? "" : text) : getString(R.string.no_track);
                setTrackTitle(newText);
            }
            else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playOnLoad is decided before the playlist field is replaced: true only when the
                // service exists and has no playlist or one matching the old playlist. The loaded
                // playlist then takes the stored modes, is synced to the service, shown, and
                // saved.
                boolean playOnLoad = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playOnLoad = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // Blinking resumes when the service is paused on the loaded playlist.
                    if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getState() == PlaybackState.Paused) {
                        // only start the animation when the song is paused
                        startBlinking();
                    }
                }
            }
            else if ("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding. The animation stops even if no
                // playlist came back.
                boolean playOnLoad = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playOnLoad = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among the error statuses only a failed expansion changes the UI, by stopping the
                // refresh animation.
                String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Show the current time again and stop blinking.
     */
    private void stopBlinking() {
        // The time view is forced visible so it isn't left hidden partway through a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink the current time while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Return the seek bar and the current time to zero.
     */
    private void resetProgress() {
        // The seek bar is looked up again if onStop nulled it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the list position and the playback state of the playlist.
     */
    private void savePlaybackState() {
        // The first fully visible row is saved, with -1 (no row fully visible) stored as 0. With a
        // playlist, its playback state name and current index are saved too. These go to the
        // activity's own preferences, not getPrefs, and commit writes them at once.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expand the playlist from the resources through the {@code Audio574658_PlaylistManager}.
     */
    private void expandPlaylist() {
        // The playlist is built with the same key, source, modes and id as the direct build in
        // onCreate but without the resource arrays; the manager fills those in from the ids sent
        // in the intent. It is set as the manager's current playlist before the service starts.
        // The result comes back as PLAYLIST_EXPANDED and is saved to the JSON file afterwards.
        Intent intent = new Intent("com.brinomex.zike.Audio574658.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio574658_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.key = "Audio574658/playlist_1014689_794668_574658";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();

        Playlist playlist = playlistExpander.build();
        Audio574658_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio574658_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio574658_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio574658_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio574658_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
            "Audio574658_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the pause button while playing the current playlist, else the play button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button appears only when the caller reports playing and the service is playing
        // this playlist; otherwise the play button shows.
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return {@code true} if the service plays this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True only when the service is connected, a playlist exists and the two playlists match.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private static String getAnalyticsEventName() {
        // Lowercasing gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings permission, so the check
        // always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The request is remembered first. Since showConfirmDialog gives both buttons this
        // listener, it branches on which: positive opens the system write-settings screen for this
        // package with request code 50, which onActivityResult picks up. Negative, any other
        // button or cancelling drops the request.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Sets the sound once the storage permission is granted, else asks for it.
     */
    private void setSoundWithPermission(final int type, final int index) {
        // The pending values are set first because the rationale dialog and the permission
        // callback read them. Without storage permission the user gets a rationale dialog or a
        // direct request, with the type as request code. With it, the sound is set now: type 3
        // becomes alarm type 4, so an alarm request for track 2 calls setAsSound(2, 4).
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                this.onPermissionRejected();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                this.onPermissionAccepted();
                                break;
                            default:
                                this.onPermissionRejected();
                                break;
                        }
                    }

                    private void onPermissionAccepted() {
                        // pendingRequestCode still holds the type here, so
                        // onRequestPermissionsResult receives the same code as the direct request.
                        ActivityCompat.requestPermissions(Audio574658.this,
                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                    }

                    private void onPermissionRejected() {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, /* ringtone */1);
                    break;
                case 2:
                    setAsSound(index, /* notification sound */2);
                    break;
                case 3:
                    setAsSound(index, /* alarm sound */4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager to load the playlist.
     *
     * @param newerThanMillis Maximum age of the saved playlist.
     */
    private void schedulePlaylistLoad(long newerThanMillis) {
        // The manager's answer arrives through PlaylistManagerReceiver as loaded or not loaded;
        // not loaded triggers an expansion.
        Intent intent = new Intent("com.brinomex.zike.Audio574658.PlaylistManager.action.LOAD",
            null, this, Audio574658_PlaylistManager.class);

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574658_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", newerThanMillis);

        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With real stream info, the title gets a blank line and the current song added; for
        // example, "Radio" and song "Tune" give "Radio", two line breaks, then "Tune". The stream
        // section lists online status, current and unique listeners, peak, max and bitrate, one
        // per line. Artist, album and year are always cleared, so those sections stay hidden.
        if (info != null && info != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + line + line + info.getSongTitle() : item.title;
            trackInfoShoutcast = getString(info.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)) + line +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + line +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + line +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared immediately. The dialog swap is posted so it runs on the
        // handler's thread after the caller returns: the progress dialog is removed, the fields
        // are filled, the scroll is reset, and showingTrackInfo is set before showDialog so
        // onPrepareDialog fills the views.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadUrl(item.url);
                }
            });
        }
    }

    /**
     * @return {@code true} if the url is not the last one that failed.
     */
    private boolean isNewBadUrl(String url) {
        // A null url is never new; anything else is new unless it equals lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * @return {@code true} if the cached file of the path exists.
     */
    private boolean isCachedFile(String path) {
        // The cache service is needed to resolve the path, so without it, or with a null or empty
        // path, the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Set the track title.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title still gets saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set the current time display.
     */
    private void setCurrentTime(String timeIndex) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeIndex);
        }
    }

    /**
     * Set the total time display.
     */
    private void setCurrentTotalPlaceholder(String timeIndex) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeIndex);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Update the shuffle button.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        // Sequential restores the shuffle icon with the inactive tint. Shuffle keeps the icon and
        // tints it with the active color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Update the repeat button.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        // Off shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active,
        // and ALL_TRACKS shows the plain icon active.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (mode) {
            case OFF: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the shuffle mode and save it in {@code Preferences}.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        // Setting SHUFFLE shuffles this activity's playlist. The service's playlist takes the mode
        // too, but is shuffled only when there is no activity playlist or hasSameOrder reports a
        // different order. The mode is then shown, stored under "PLAYLIST_MODE" and announced when
        // a message is given.
        Playlist service = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !service.hasSameOrder(playlist) : true)) {
                service.shuffle();
            }
        }
        // update button state
        updateShuffleIndicator(newMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode and save it in {@code Preferences}.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        // The service and the playlist get the mode first, then it is shown, stored under
        // "REPEAT_MODE" and announced when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // update button state
        updateRepeatIndicator(newMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to "SEQUENTIAL" when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks are only reached when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedName = prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(storedName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same as getShuffleMode for "REPEAT_MODE", with OFF as the default name and final fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(storedName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the shuffle and repeat modes of the playlist.
     */
    private SharedPreferences getPrefs() {
        // Uses a fixed preferences file name, separate from the activity preferences
        // savePlaybackState writes.
        return getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Display basic information about the song and
     * update the controls to reflect whether it's playing.
     */
    private void updatePlayerUi() {
        // The seek bar is enabled only while the service plays this playlist. Then its max is the
        // duration, the title is re-read only when the view was reset or the title is missing or
        // the placeholder, position and total time are shown (0:00 for -1), and progress updates
        // start when playing. Otherwise everything is zeroed, the title shows "no track", blinking
        // stops and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setCurrentTotalPlaceholder(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. It acts only on user moves, seeking
                // only while this playlist is playing, and updates the time label right away.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setCurrentTotalPlaceholder("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the {@code Audio574658_PlaylistManager} to save the playlist.
     */
    private void savePlaylist() {
        // The playlist is set as the manager's current playlist before the service starts, so the
        // SAVE action writes it to Audio574658_playlist.json.
        Intent intent = new Intent("com.brinomex.zike.Audio574658.PlaylistManager.action.SAVE",
            null, this, Audio574658_PlaylistManager.class);

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574658_playlist.json");

        Audio574658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * @return The text to share for the item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Artist, album and year are appended in brackets in that order, skipping empty ones; for
        // example, "Song" with artist "Band" and album "Live" gives "Song (Band, Live)". Streams
        // add their url after a space. Without a title only the url is used. The result is always
        // passed through the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the <em>ringtone</em>, default <em>notification sound</em>,
     * or default <em>alarm sound</em> through the {@code SetRingtoneService}.
     */
    private void setAsSound(int trackIndex, int type) {
        // External storage must be mounted, the item must exist and not be a live stream, and a
        // ringtone (type 1) needs telephony. Each failure shows a toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return The display name of the sound type.
     */
    private String getSoundTypeName(int type) {
        // Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException. setAsSound
        // only receives these three.
        int r;
        switch (type) {
            case 1:
                r = R.string.ringtone;
                break;
            case 2:
                r = R.string.notification_sound;
                break;
            case 4:
                r = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(r);
    }

    /**
     * Sets the playlist on the list adapter and restores the list position.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once, with this activity as context and as both listeners, and
        // later only given the new playlist. The list then scrolls to the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final TrackListAdapter adapter = new TrackListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio574658);

            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay or a pending refresh plays only when the service is stopped, or paused on
        // another playlist, so an active session isn't interrupted. Without a service the flags
        // stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPlaylistPending) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPlaylistPending = false;
        }
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // The progress layout replaces the refresh item's view when the item exists; otherwise the
        // start is deferred until onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The refresh item's normal view comes back, and any deferred start is cancelled.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Shows a dialog with the same listener for both buttons.
     *
     * @param message The permission rationale.
     * @param okListener Called when the user clicks a button.
     * @param cancelListener Called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share okListener, which tells them apart by the button argument;
        // cancelListener covers dismissal with back or outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Does the current device have telephony?
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
