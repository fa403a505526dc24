/*
 * Shows one playlist of audio tracks and drives a bound AudioService to play it, with play, pause,
 * stop, previous, next, seek, shuffle and repeat controls. onStart binds the service and registers
 * local receivers for the service, the ringtone service and Audio574706_PlaylistManager, and
 * onStop undoes each step. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager, which answers with broadcasts. Whenever the service connects
 * or a playlist arrives, the activity reconciles which Playlist object it and the service hold and
 * which track is current. A long press on a row offers track info, ringtone, notification and
 * alarm sounds, sharing and cache actions; shuffle and repeat modes are kept in shared
 * preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * refreshList hands this activity to TrackListAdapter's constructor three times, so the same
 * instance receives button clicks, row clicks and context menu creation for rows.
 */
public class Audio574706 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    //<editor-fold desc="Constants">
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * onCreate reads both of these from the launch intent: the AutoPlayTrack int, which defaults
     * to -1, becomes autoPlayTrack, and the notification flag is read with a default of false.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    //</editor-fold>

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * "material" argument.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Filled from AppInfo.getAccentColor in onCreate only while it still holds -1. The value is
     * later passed to AppInfo.getAppName when the share text falls back to the app name.
     */
    int appKey = -1;

    //<editor-fold desc="Fields">
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view has not been found. It
     * is saved under StatusText and restored in onCreate, and it is compared with
     * R.string.no_track to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    //<editor-fold desc="Music service">
    private AudioService audioService;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so the null check
     * in onStart prevents a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection reports a connection and cleared when it reports a disconnect.
     */
    private boolean cacheBound;

    /**
     * Non-null once the cache connection has fired. While it is null, the context menu actions
     * either send intents to AudioCacheService or skip the work, and CacheSyncTask does no
     * reconciling.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. Every receiver registration in onStart and onStop goes through it, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * onStop cancels it with interruption allowed and then drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the info dialog (dialog 2). It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows
     * and reapplied after layout in onPrepareDialog, and showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. onPrepareDialog hides a section when its value is null
     * or empty. All six are saved and restored under their own keys so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog (dialog 3) is up. It is saved
     * as a Parcelable, so after recreation onCreate treats the info flow as still active. It is
     * cleared when the result is shown, when the fetch is cancelled and when the asset cannot be
     * opened.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Background task reading the pending item's metadata. onDestroy and the progress dialog's
     * cancel listener both cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * isNewHtml compares item URLs against this value: a live item whose URL equals it skips the
     * stream query and shows empty stream info. Being volatile, a write on one thread is visible
     * to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable finds that the resource track list needs expanding. Such a
     * playlist is loaded from and saved to Audio574706_playlist.json through the playlist manager,
     * and onStop and onRestart act only when this flag is set.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the service exist. onServiceConnected
     * or refreshList consumes it, whichever first runs with both available. Each onCreate starts
     * it at false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retained;
    //</editor-fold>

    protected RecyclerView recyclerView;
    /**
     * refreshList uses it to scroll to the saved row, and savePlaylistState uses it to read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    //<editor-fold desc="Menu">
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should show although the refresh menu item did not exist
     * yet; onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    //</editor-fold>

    boolean showingTrackInfo;

    /**
     * The list the adapter shows. onServiceConnected and the playlist manager receiver can replace
     * it with the service's or a loaded instance, so it may be the very object the service holds.
     */
    private Playlist playlist;

    /**
     * Nulled when the cache service disconnects and by clearCacheBinding.
     */
    private CacheBinding cacheObserver;

    /**
     * These views are found lazily by the helpers below. onStop nulls seekBar and trackTitleView
     * so they are looked up again, and refreshControls re-reads seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Pending request code
     */
    private int pendingRequestCode = -1;
    /**
     * Pending track index
     */
    private int pendingTrackIndex = -1;
    /**
     * Which player to use
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Editable toast;
     */
    private Toast toast = null;

    /**
     * The color of active controls
     */
    private int activeColor = -536870913;
    /**
     * The color of inactive controls
     */
    private int inactiveColor = -536870913;

    /**
     * Connection for binding/unbinding service
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared only in onStop after an unbind, so onStart does
     * not issue a second bind while a connection is pending. serviceBound turns true only in
     * onServiceConnected.
     */
    private boolean serviceBinding = false;

    //<editor-fold desc="Context menu options">
    private boolean ringtoneEnabled = true;
    /**
     * onCreateContextMenu adds an entry, and onContextItemSelected acts on its selection, only
     * while the matching flag is true. All of them start true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * onCreateOptionsMenu uses this to choose between pinning the share item to the action bar
     * with an icon and removing the item.
     */
    private boolean showShareAction = true;
    //</editor-fold>

    /**
     * The blinker visibility
     */
    private boolean blinkOn = false;
    /**
     * The handler to use for posting dialog updates
     */
    private final Handler handler = new Handler();
    /**
     * Last saved orientation.
     */
    private int lastRotation = -1;

    /**
     * Track to auto-play if non-negative.
     */
    private int autoPlayTrack = -1;
    //</editor-fold>

    //<editor-fold desc="Service Connector">
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds. It refreshes the controls, restarts the
        // pause blink, decides which Playlist object the activity and the service share, consumes
        // any autoplay request and redraws both mode indicators. Everything that touches the
        // playlist requires both playlist and audioService to be non-null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service itself, so after unwrapping it the
            // activity calls service methods directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Rest of the controls
            refreshControls();

            // The blinker starts only when the service is paused on this playlist, so that the
            // current time flashes during the pause.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // Blink the current time while paused
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If we have an active audio service, override the content of the
            // playlist with what the service has if it is non-empty. Otherwise
            // set the content of the active playlist
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that matches ours wins: the activity adopts that
                // instance, so both sides share one object and one current index. A non-empty
                // playlist that does not match is left alone, and ours is not pushed to the
                // service.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist))
                    {
                        playlist = activePlaylist;

                        // As with every handover in this class, the service's start index is set
                        // back to 0 and its autoplay is switched off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so that the list and the
                        // service read the same playlist.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // Update the list
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else
                {
                    // Set active playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Decide what should auto-play
                if (autoPlayTrack >= 0)
                {
                    // Play the track chosen
                    playTrack(autoPlayTrack);
                    // Clearing both requests here keeps refreshList from starting a track a second
                    // time when it runs later.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Play the first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn even when playlist is null, since getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it, so code that only checks audioService can still reach the old service.
            serviceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService. On connect it stores the service, selects the shared cache
     * file and asks the service to merge this screen's own cache file into it and delete that
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is unwrapped the same way as for the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Select the audio cache file
            audioCacheService.selectCache("audio_cache.dat");

            // Clean up audio cache
            audioCacheService.mergeAndDelete("Audio574706_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheObserver = null;
        }

    };
    //</editor-fold>

    /**
     * Blinker animation for the current time while paused
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each run flips the current time view between visible and invisible; blinkOn holds the
        // state to apply next, so two runs bring the view back to where it started.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //<editor-fold desc="Accessors kept for callbacks defined outside this class">
    static int clearAutoPlayTrack(Audio574706 audio)
    {
        // Each clear helper in this group sets one field of the given activity to its empty value
        // and returns that same value, so a caller can reset the field and use the result in one
        // expression.
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearPendingAutoPlay(Audio574706 audio)
    {
        audio.pendingAutoPlay = false;
        return false;
    }

    static CacheBinding clearCacheBinding(Audio574706 audio)
    {
        audio.cacheObserver = null;
        return null;
    }

    /**
     * Fills the info dialog fields for a stream item the same way showTrackInfo does, but posts
     * and shows nothing. Artist, album and year are set to empty strings, so onPrepareDialog hides
     * those sections.
     */
    static void fillStreamTrackInfo(Audio574706 audio, AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcast;
        // The comparison with empty() is by reference, so only the exact object that
        // ShoutcastInfo.empty() returns counts as having no stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSep = System.getProperty("line.separator");
            // With a song title, the dialog title gets two line separators between the item title
            // and the song. For example, "Station A" and "Song B" give "Station A", a blank line,
            // then "Song B". An empty song title leaves the item title alone.
            audio.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : item.title;
            // Builds five lines joined by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted from a string resource.
            shoutcast = audio.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + audio.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSep
                    + audio.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            audio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static boolean alwaysTrue()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service derives from that name. A null service or an empty name returns false
     * without touching the disk.
     */
    static boolean isFileCached(Audio574706 audio, String fileName)
    {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Uses the same TimeFormatter as the seek bar's current and total time texts.
     */
    static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Gives outside code the posting, dialog-switching version of the info display, as opposed to
     * fillStreamTrackInfo, which only fills the fields.
     */
    static void showStreamTrackInfo(Audio574706 audio, AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Hands a playlist to the service, first carrying over the track the service is playing. When
     * the service has no playlist, the argument is handed over unchanged. When the service holds a
     * different list that does not match the argument, the method returns without handing anything
     * over.
     */
    static void handPlaylistToService(Audio574706 audio, Playlist playlist)
    {
        if (audio.audioService != null && playlist != null)
        {
            Playlist activePlaylist = audio.audioService.getPlaylist();
            if (activePlaylist != null)
            {
                // Playlist.prepare is called before each isIdentical check in this class.
                Playlist.prepare();
                // The identity test is against the activity's playlist field. When the service
                // already holds that exact object, no index is copied and only the playback state
                // is set.
                if (!activePlaylist.isIdentical((Object) audio.playlist))
                {
                    // A playlist argument that does not match the service's list is never handed
                    // over.
                    if (!activePlaylist.matches(playlist))
                    {
                        return;
                    }
                    // The service playlist's index is trusted only if the item at that index is
                    // the one the service is playing. Otherwise the playing item is looked up in
                    // the argument by item, then by URL. Example: the service list has index 3 on
                    // item X while the service plays Y, which is at position 5 of the argument, so
                    // currentTrack becomes 5.
                    int currentTrack = activePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(activePlaylist.getItem(currentTrack),
                            audio.audioService.getCurrentItem()))
                    {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = playlist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the argument leaves the argument's own current
                    // index unchanged.
                    if (playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The argument takes over the service's playback state, so it carries the same
                // playing, paused or stopped state.
                playlist.playbackState = audio.audioService.getState();
            }
            // Also reached when the service had no playlist; the start index is reset just as in
            // every other handover.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    static boolean alwaysFalse()
    {
        return false;
    }

    static boolean alsoAlwaysTrue()
    {
        return true;
    }

    static boolean alsoAlwaysFalse()
    {
        return false;
    }

    static int clearPendingRequestCode(Audio574706 audio)
    {
        audio.pendingRequestCode = -1;
        return -1;
    }

    static int clearPendingRequestTrack(Audio574706 audio)
    {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio574706 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574706 audio)
    {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574706 audio)
    {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Mirrors the Stopped handling in AudioServiceReceiver: find the seek bar again if the field
     * was dropped, set it to zero and show 0:00.
     */
    static void resetPlaybackProgress(Audio574706 audio)
    {
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * Starts the pause blink of the current time view.
     */
    static void startStatusBlinker(Audio574706 audio)
    {
        if (audio.blinker != null)
        {
            audio.blinker.start();
        }
    }

    /**
     * Redraws both mode indicators from getShuffleMode and getRepeatMode, which read preferences
     * before the playlist or the service.
     */
    static void refreshModeIcons(Audio574706 audio)
    {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }
    //</editor-fold>

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the recycler view, because onCreate uses it without a
        // null check; the music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574706_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Connects the screen to its services each time it becomes visible: it reads the player type,
     * binds AudioService unless a bind is done or pending, registers the three local receivers and
     * refreshes the controls. onStop undoes each step, and the flag and null checks keep a
     * repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine which player to use
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService returns, so another onStart that comes before
        // onServiceConnected does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
            // the service if it is not running. The connection callback then reconciles the
            // playlists.
            Intent serviceIntent = new Intent("com.brinomex.zike.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up audio service broadcast receiver
        if (this.audioServiceReceiver == null)
        {
            // Filter for the five service broadcasts that AudioServiceReceiver handles; each
            // filter in this method also carries the DEFAULT category.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Set up the set ringtone broadcast receiver
        if (this.setRingtoneReceiver == null)
        {
            // Filter for the ringtone service's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Set up playlist manager broadcast receiver
        if (this.playlistManagerReceiver == null)
        {
            // Filter for the playlist manager's loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // refreshControls works from whatever audioService holds; after a stop and restart that is
        // the reference from the previous binding until onServiceConnected runs again.
        this.refreshControls();
    }

    /**
     * Undoes onStart and stops background work: it stops the blink, saves an expandable playlist,
     * cancels the cache task, unbinds, unregisters the three receivers, drops the cached title and
     * seek bar views and hides the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (blinker != null)
        {
            blinker.stop();
        }

        // Save an expandable playlist unless the manager is busy with it
        if (this.playlistExpandable && !Audio574706_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylist calls Audio574706_PlaylistManager.setCurrentPlaylist, so skipping it
            // while the manager is busy leaves the manager's current playlist untouched.
            this.savePlaylist();
        }

        if (this.cacheTask != null)
        {
            // cancel(true) allows doInBackground to be interrupted, and its loops also check
            // isCancelled before each item.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound)
        {
            // Unbinding does not clear audioService; only serviceBound and serviceBinding are
            // reset here.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these forces setTrackTitle and refreshControls to look the views up again after
        // a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Removes the spinner and clears startProgressWhenReady, so a rebuilt menu does not show
        // it again.
        this.hideRefreshProgress();
    }

    /**
     * Shows the info dialog for an item, using stream info when a non-empty ShoutcastInfo is
     * given. The work is posted to the handler, which was created with the activity, so it runs on
     * the main thread even when a task callback calls this method. It closes the progress dialog,
     * fills the six fields and then shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // The fetch is over, so the task and pending item are cleared at once, before the posted
        // work runs; from now on onSaveInstanceState stores no pending item.
        metadataTask = null;
        gettingTrackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog is used rather than dismissDialog, so the next info request
                    // builds a fresh progress dialog through onCreateDialog.
                    removeDialog(3);

                    String shoutcast;

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep +
                                shoutcastInfo.getSongTitle() : item.title;

                        shoutcast =
                                getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lineSep
                                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners)
                                        + lineSep
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + lineSep
                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        + lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;

                    // A new track always starts at the top of its description; only a restored
                    // dialog keeps a saved scroll.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }

            });
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text for one item: the title with bracketed artist, album and year, plus
     * the URL for a stream, or the URL alone when there is no title. The result is always passed
     * through the listening_to format string, even when the item is null and the built text is
     * empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        //<editor-fold desc="Build nowPlayingText string, including audio item metadata">
        String nowPlayingText = "";
        if (item != null)
        {
            String track = item.title;
            if (track != null && track.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts go inside the brackets, separated by a comma and a space.
                // Artist and year give "Song (Artist, 1999)", album alone gives "Song (Album)",
                // and no parts leave "Song" bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " " + "(";
                    if (hasArtist)
                    {
                        track += artist;
                        if (hasAlbum)
                        {
                            track += ", " + album;
                        }
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        track += album;
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        track += year;
                    }
                    track += ")";
                }
                // A stream also gets its URL after a space, so "Song" streamed from u becomes
                // "Song u".
                nowPlayingText = item.isStream()
                        ? (track.length() > 0 ? track + " " : track) + item.url : track;
            }
            else
            {
                // Without a title, the URL stands in; with neither title nor URL, the built text
                // stays empty.
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = item.url;
                }
            }
        }
        //</editor-fold>

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop always go to the service as
     * intents. Previous and next go to the service only while it holds this playlist; otherwise
     * they only move this list's current index. The shuffle and repeat indicators change the modes
     * and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Make sure service has the active playlist
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    // Create the service intent
                    Intent serviceIntent =
                            new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current index, so a selection moved by
                    // previous or next while idle is what plays; index 0 is sent when there is no
                    // playlist.
                    serviceIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", this.playlist != null ? this
                            .playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (!(id == R.id.pause))
            {
                // This branch covers every id other than play and pause; pause is handled by the
                // final else.
                if (id == R.id.stop)
                {
                    //<editor-fold desc="Start AudioService with Stop intent">
                    if (this.audioService != null)
                    {
                        // Create the service intent
                        Intent serviceIntent =
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    //</editor-fold>
                }
                else if (id == R.id.prev)
                {
                    //<editor-fold desc="Start AudioService with Previous intent">
                    if (this.isPlayingThisPlaylist())
                    {
                        // Create the service intent
                        Intent serviceIntent =
                                new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    else
                    {
                        // Not playing this playlist, so only move the selection
                        if (this.playlist != null)
                        {
                            // previous and advance only move this playlist's current index. The
                            // adapter is notified so that the rows redraw from the new index.
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    //</editor-fold>
                }
                else if (id == R.id.next)
                {
                    //<editor-fold desc="Start AudioService with Next intent">
                    if (this.isPlayingThisPlaylist())
                    {
                        // Create the service intent
                        Intent serviceIntent =
                                new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    else
                    {
                        // Not playing this playlist, so only move the selection
                        if (this.playlist != null)
                        {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    //</editor-fold>
                }
                else if (id == R.id.indicator_shuffle)
                {
                    //<editor-fold desc="Shuffle mode toggle">
                    // Get current shuffle mode and toggle it
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                    // Any mode other than SEQUENTIAL counts as on, so a tap from such a mode turns
                    // shuffle off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    //</editor-fold>
                }
                else if (id == R.id.indicator_repeat)
                {
                    //<editor-fold desc="Repeat mode toggle">
                    // Get current repeat mode and advance it
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast names
                    // the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    //</editor-fold>
                }

            }
            else if (this.audioService != null)
            {
                // Create the service intent
                Intent serviceIntent =
                        new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
        }
    }

    /**
     * Builds the screen: it inflates the music controls, wires the buttons, sets up the recycler,
     * restores saved state, reads the autoplay extra, and either builds the playlist from
     * resources or asks the playlist manager for it. Finally it loads the content ad, records the
     * display rotation and colors the controls from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        this.setToolbarTitle(R.string.Audio574706_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // NO_ID keeps the inflated layout's own root id instead of giving that view the stub's id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                // Hide the stub because we didn't inflate anything
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons; previous, next
        // and the two mode indicators only get this activity as their click listener.
        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Get the prev button
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Get the next button
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Get the shuffle mode button
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Get the repeat mode button
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The track list
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appKey == -1) {
            appKey = AppInfo.getAccentColor(Audio574706.this);
        }

        // True when the info dialog was open or a fetch was pending before recreation; it selects
        // a maximum age of zero for the playlist load below.
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending item means the progress dialog was up; restoring it may run
            // onPrepareDialog(3) again, which restarts the fetch for this item.
            if (this.gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown right away, before the service reconnects.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Every launch intent sets autoPlayTrack, to -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // pendingAutoPlay starts false on each creation; only the AutoPlayTrack extra asks for
        // playback from here.
        this.pendingAutoPlay = false;

        // When the manager is idle, the playlist is set up here: an expandable list is requested
        // from the manager and arrives later through PlaylistManagerReceiver, while a plain list
        // is built at once from the four resource arrays.
        if (!Audio574706_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the list is expandable from resources
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574706_track_types, R.array.Audio574706_track_files);

            if (this.playlistExpandable)
            {
                // An expandable list gets the refresh action. LOAD is sent with a maximum age of 0
                // while info state is being restored, and 86,400,000 ms, which is 24 hours,
                // otherwise.
                this.needRefreshAction = true;

                // Load playlist from file
                this.loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ?
                        0 : 24 * 60 * 60 * 1000);  // 24 hours
            }
            else
            {
                // Init the playlist from the embedded resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The key joins the screen name and a playlist name with a slash; expandPlaylist
                // builds the identical key.
                playlistExpander.key = "Audio574706" + "/" + "playlist_1014689_794668_574706";
                playlistExpander =
                        playlistExpander.fromResources(this, R.array.Audio574706_track_files,
                                R.array.Audio574706_track_titles,
                                R.array.Audio574706_track_descriptions,
                                R.array.Audio574706_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat settings.
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();

                // Associate a name with this playlist
                playlistExpander.playlistId = this.getClass().getName();

                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // list.
                this.playlist = playlistExpander.build();

                // refreshList attaches the adapter and may start an autoplay if the service is
                // already bound.
                this.refreshList();
            }
        }
        else
        {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null)
            {
                // On a fresh start both flags are computed here; after recreation the restored
                // values are kept.
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio574706_track_types,
                                R.array.Audio574706_track_files);
            }

            // Check if expanding
            if (Audio574706_PlaylistManager.isExpanding(this))
            {
                // At this point the options menu has not been built, so updateRefreshMenu only
                // records startProgressWhenReady for onCreateOptionsMenu.
                this.updateRefreshMenu();
            }
        }
        // Hint to the system that this app plays media
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id selects the action and its item
     * id carries the row position. With Menu.FIRST equal to 1, the groups are 6 for info, 1 for
     * ringtone, 2 for notification, 3 for alarm and 4 for share, the values onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            // Set menu title
            if (item != null)
            {
                // The info entry is only offered when the row has an item.
                menu.setHeaderTitle(item.title);

                //<editor-fold desc="Add info menu item">
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                //</editor-fold>
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled)
            {
                //<editor-fold desc="Add set ringtone menu item">
                // Don't allow setting ringtone if no phone service
                if (this.hasPhoneService())
                {
                    // Ringtone needs telephony; hasPhoneService also treats a missing
                    // TelephonyManager as present.
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                //</editor-fold>
            }

            if (this.notificationEnabled)
            {
                //<editor-fold desc="Add set notification sound menu item">
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                //</editor-fold>
            }

            if (this.alarmEnabled)
            {
                //<editor-fold desc="Add set alarm sound menu item">
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                //</editor-fold>
            }

            if (this.shareEnabled)
            {
                //<editor-fold desc="Add share menu item">
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
                //</editor-fold>
            }
        }
    }

    /**
     * Runs the chosen context action for the row whose position is the item id; the group id
     * chooses the action. Group 6 opens the info flow, groups 1 to 3 start the sound permission
     * steps, 4 shares, and 11 to 19 cover download, play, pause, stop, rewind and cache deletion.
     * Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info: the item is stored as pending and dialog 3 is shown, and onPrepareDialog(3) then
        // starts the fetch that suits the item's type.
        if (groupId == 6)
        {
            // Show the track info
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    this.gettingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (this.ringtoneEnabled)
                {
                    // Changing a sound needs permission to write system settings first. Without
                    // it, a dialog leads to the settings screen, and onActivityResult with code 50
                    // resumes the stored request.
                    if (this.canWriteSettings())
                    {
                        this.applySoundWithPermission(1, itemId);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.applySoundWithPermission(2, itemId);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.applySoundWithPermission(3, itemId);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (this.shareEnabled)
                {
                    Intent sharingIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String nowPlayingText = this.getNowPlayingText(audioItem);
                            // Falls back to the app name when the item text is empty.
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appKey));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null)
                    {
                        this.startActivity(sharingIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Case 11 builds a PendingIntent that starts AudioService with PLAY for
                        // this row and gives it to the cache download together with the autoplay
                        // setting.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null)
                        {
                            // These extras identify this playlist to the service: its id, the
                            // manager's action prefix and a PendingIntent that would start the
                            // manager's load of Audio574706_playlist.json.
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574706_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574706_PlaylistManager.newLoadIntent(this,
                                "Audio574706_playlist.json");
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // does not match an earlier one that differs only in its extras.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops the action with a toast, and the item is
                        // still reported as handled.
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is used directly when available; otherwise a
                        // DOWNLOAD intent carries the same URL, the autoplay flag and the play
                        // intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download the track
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Case 12 queues a download without autoplay; live and non-cacheable items are
                    // skipped without feedback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (this.playlist != null && this.audioCacheService != null)
                {
                    // Case 13 cancels a download; it needs the bound cache service and has no
                    // intent fallback.
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                this.playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the track if it is the current one
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop act only when the row is the current track of a playlist that
                    // matches the service's; other rows are ignored.
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if it is the current one
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to the start
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    // Case 18 rewinds: the service's current track is also sought to 0, while any
                    // other row only has its stored cache progress reset, which needs the cache
                    // service. The list redraws only when something changed.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded track
                if (this.playlist != null)
                {
                    // Case 19 deletes the cached file through the bound cache service, or with a
                    // DELETE intent when the service is not bound.
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Any other group goes to the superclass, and its result is returned.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Code 50 is the return from the write-settings screen that requestWriteSettingsPermission
     * opens. Permission is checked again because the user can leave without granting it. On
     * success the stored request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Check permission again to set ringtone
            if (this.canWriteSettings())
            {
                // Apply the sound, but check permission again
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.applySoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // Every result, code 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.gettingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the options menu, then either pins the share item with its icon or removes it, and
     * either keeps the refresh item, applying a deferred spinner request, or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu to add items
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //<editor-fold desc="Share Action Item handling">
        if (this.showShareAction)
        {
            // Add share icon to the action bar if it exists
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the action bar and given the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }
        //</editor-fold>

        //<editor-fold desc="Refresh action handling">
        // Add refresh icon to the action bar if we need it
        if (this.needRefreshAction)
        {
            // The refresh item is kept so updateRefreshMenu and hideRefreshProgress can swap its
            // action view; a spinner requested before the menu existed is shown now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.updateRefreshMenu();
            }
        }
        else
        {
            // Without the refresh action the field is nulled, so the spinner helpers leave the
            // menu alone.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        //</editor-fold>

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, checks the radio items in the shuffle and repeat submenus against the
     * current modes. ONE_TRACK selects single, ALL_TRACKS selects all, and any other repeat mode
     * selects off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs, each once per id until removeDialog: 2 is the info dialog
     * built around trackInfoView, and 3 is an indeterminate progress dialog shown while info
     * loads. Their content is set in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so the saved
                                        // state no longer reports the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling tears down only when a task exists; removeDialog then drops
                        // this dialog, so the next request creates a new one and runs
                        // onPrepareDialog again.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;

                            Audio574706.this.removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the info fields, or for dialog 3 starts the metadata fetch for the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The view is filled only while showingTrackInfo is set. Each section's heading, rule
            // and text are all shown, or all set to GONE when the section's text is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // Title
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the scroll view has not laid out the
                            // new text yet, and scrollTo clamps to the current content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio574706.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for gettingTrackInfoItem. One of three tasks is chosen by
            // the kind of item and stored in metadataTask so it can be cancelled.
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // Live streams get their info from the stream server
                    if (isNewHtml(item.url))
                    {
                        // A live item whose URL differs from lastBadHtml is queried with Fetcher,
                        // whose listener receives the stream info for this item.
                        this.gettingTrackInfoItem = item;
                        Audio574706StreamInfoListener callback = new Audio574706StreamInfoListener(this, item);
                        Fetcher task = new Fetcher(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A live URL equal to lastBadHtml goes straight to the dialog with empty
                    // stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                Audio574706TrackInfoListener callback = new Audio574706TrackInfoListener(this, item);
                // Bundled assets are read through a file descriptor. The path is prefixed with the
                // playlist folder when one is set, so URL a.mp3 in folder music opens music/a.mp3.
                if (item.isAsset())
                {
                    // Read the metadata from the bundled asset
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.metadataTask = task;
                    try
                    {
                        String url = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If openFd fails, the pending state is cleared and the fallback runnable
                        // for this item is posted.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Audio574706TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Read the metadata from the url
                TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                // Every other item has its metadata read from its URL.
                this.metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // With no pending item, the failure runnable is posted instead.
            if (this.handler != null)
            {
                this.handler.post(new Audio574706TrackInfoFailure(this));
            }
        }
    }

    /**
     * Handles the options menu. Items this method does not mark handled, including both shuffle
     * entries and the repeat entries when there is no playlist, are passed to the superclass, and
     * its answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (this.audioService != null)
                {
                    // Create the service intent
                    Intent serviceIntent =
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the list position and playback state before expanding the playlist
                // again.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries change the mode without a toast and leave handled false, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_off:
                // MenuItem checkable set after selection
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // MenuItem checkable set after selection
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries need a playlist; without one nothing changes and the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                // MenuItem checkable set after selection
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // MenuItem checkable set after selection
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // MenuItem checkable set after selection
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share current track
                String nowPlayingText = "";
                // The share text comes from the service's now-playing text, skipped when it is the
                // no_track placeholder, plus the URL for a stream; otherwise from the list's
                // current item; otherwise from the app name.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            this.getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream())
                    {
                        // A text T and a stream URL u give "T u"; with an empty text the URL
                        // stands alone.
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.getNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appKey));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(sharingIntent);

                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;

    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus, and clears
     * retained.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        this.retained = false;
    }

    /**
     * Finishes a sound change after the storage permission prompt. Request codes 1, 2 and 3 map to
     * sound types 1, 2 and 4, and the track comes from pendingTrackIndex. A denied or empty result
     * starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.startSetSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.startSetSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.startSetSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist reacts. After AdManager.reset, a manager status of EXPANDED
     * starts a fresh expansion, SAVED loads with a maximum age of 86,400,000 ms, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio574706_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the info dialog and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set, so its absence restores as null.
        if (this.gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    //<editor-fold desc="Receiving local broadcasts">
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist, keeps the user's modes, is reconciled with the service's list and is shown; a list
     * that was not loaded is expanded instead; an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaying is decided against the old playlist, before it is replaced: the
                // service exists and either has no playlist or holds one matching ours.
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                // The modes are read before the swap and applied to the loaded list, so a loaded
                // file cannot change shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the audio items and sources to the active playlist
                Playlist loadedPlaylist = Audio574706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        // Sync the current track and state with the service's playlist
                        // when both are the same playlist
                        Playlist activePlaylist = audioService.getPlaylist();
                        // samePlaylist starts true, so a service with no playlist receives the
                        // loaded one. It turns false only when the service holds a list that does
                        // not match, which is then left alone.
                        boolean samePlaylist = true;
                        if (activePlaylist != null)
                        {
                            Playlist.prepare();
                            if (!activePlaylist.isIdentical((Object) playlist))
                            {
                                // Check if playlists are the same
                                samePlaylist = activePlaylist.matches(playlist);
                                if (samePlaylist)
                                {
                                    // The current track is recovered the same way as in
                                    // handPlaylistToService.
                                    int currentTrack = activePlaylist.getCurrentIndex();
                                    if (currentTrack == -1 ||
                                            !AudioItem.areSame(activePlaylist.getItem(currentTrack),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            currentTrack = playlist.indexOf(item);
                                            if (currentTrack == -1)
                                            {
                                                currentTrack = playlist.indexOf(item.url);
                                            }
                                        }
                                        else
                                        {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrack))
                                    {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                }
                            }
                            if (samePlaylist)
                            {
                                playlist.playbackState = audioService.getState();
                            }
                        }

                        if (samePlaylist)
                        {
                            // Set active playlist to the service
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // refreshList attaches the new playlist to the adapter and may start a pending
                    // autoplay.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager at once.
                    savePlaylist();

                    // A second handover for the isPlaying case covers a service whose playlist was
                    // null or matched the old list; it may repeat the one above.
                    if (isPlaying)
                    {
                        // Set active playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // As in onServiceConnected, the controls refresh and a paused service on this
                    // playlist restarts the time blink.
                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // Blink the current time while paused
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }

            }
            else if ("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();

            }
            else if ("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded case repeats the loaded case without saving and without
                // refreshControls; expandPlaylist already asked the manager to save after
                // expanding.
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the audio items and sources to the active playlist
                Playlist loadedPlaylist = Audio574706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        // Sync the current track and state with the service's playlist
                        // when both are the same playlist
                        Playlist activePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = true;
                        if (activePlaylist != null)
                        {
                            Playlist.prepare();
                            if (!activePlaylist.isIdentical((Object) playlist))
                            {
                                // Check if playlists are the same
                                samePlaylist = activePlaylist.matches(playlist);
                                if (samePlaylist)
                                {
                                    int currentTrack = activePlaylist.getCurrentIndex();
                                    if (currentTrack == -1 ||
                                            !AudioItem.areSame(activePlaylist.getItem(currentTrack),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            currentTrack = playlist.indexOf(item);
                                            if (currentTrack == -1)
                                            {
                                                currentTrack = playlist.indexOf(item.url);
                                            }
                                        }
                                        else
                                        {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrack))
                                    {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                }
                            }
                            if (samePlaylist)
                            {
                                playlist.playbackState = audioService.getState();
                            }
                        }

                        if (samePlaylist)
                        {
                            // Set active playlist to the service
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying)
                    {
                        // Set active playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The spinner started by expandPlaylist is removed whether or not a playlist came
                // back.
                hideRefreshProgress();

            }
            else if ("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved
            }
            else if ("com.brinomex.zike.Audio574706.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus with valueOf, which throws for a
                // name outside the enum; only ERROR_EXPANDING changes the screen, by hiding the
                // spinner.
                String status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts. Every action is ignored unless the
     * service holds a playlist matching this one, so playback of another list does not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only handle the service while it plays this activity's playlist
            if (isPlayingThisPlaylist())
            {
                if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                    intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState; a missing or unknown
                    // name throws.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                // Preparing shows the new title and the pause button and resets
                                // progress to 0:00 before playback begins.
                                Audio574706.this.setTrackTitle(
                                        Audio574706.this.audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }

                        case Paused:
                        {
                            // Paused shows the play button and starts the time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;
                        }

                        case Playing:
                        {
                            // Playing refreshes every control, which also restarts the
                            // once-a-second progress updates.
                            refreshControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;
                        }

                        case Stopped:
                        {
                            // Stopped resets progress, shows the play button and blanks the title
                            // unless it already shows no_track.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Notify that data set has changed
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A position only moves the bar once the bar has been found; the text uses the
                    // same formatter as the totals.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while stopped
                    // blanks the title, unless the title is already no_track, in which case the
                    // new text replaces it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        // Nothing playing
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() ==
                            AudioService.
                                    PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    // Set the title to the track information if available
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do on track changes
                }
                else if ("com.brinomex.zike.broadcast.ERROR".equals(action))
                {
                    // Get the error message, if possible
                    String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    if (errorMessage != null)
                    {
                        // Display the error
                        setTrackTitle(errorMessage);
                    }

                }
            }
        }
    }
    //</editor-fold>

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; the task reads the playlist and both services through it
         * from the worker thread.
         */
        Audio574706 activity;

        /**
         * Reconciles the cache service's records with the playlist on a worker thread and returns
         * whether any record changed. For each tracked URL it checks pinned and downloaded files,
         * restarts queued downloads and corrects stale playing states; with a bound service it
         * then marks the item being played. Nothing happens without a playlist or a bound cache
         * service.
         */
        @Override
        protected final Object doInBackground(Object[] task)
        {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // fileExists can only be true on Wi-Fi. Off Wi-Fi, every pinned item gets
                // setFlag(url, false) and every DOWNLOADED item is set to NONE without the disk
                // being checked.
                boolean onWifi = NetworkUtils.isWifi();
                boolean autoDownload = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist =
                            (activity.audioService != null &&
                                    activity.playlist.matches(activity.audioService.getPlaylist()));

                    // Get the audio item for the audio service
                    AudioItem audioServiceItem =
                            isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled; items are read by index
                    // from the activity's playlist.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isSameItem = item.matches(audioServiceItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);

                                // A pinned item loses its flag only when the file is not found; a
                                // found file leaves it as it is.
                                if (cacheItem.pinned)
                                {
                                    // Check if file exists
                                    boolean fileExists =
                                            (onWifi &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());
                                    if (!fileExists)
                                    {
                                        // Turn off caching for the url
                                        activity.audioCacheService.setFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if file exists
                                    boolean fileExists =
                                            (onWifi &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());
                                    // A DOWNLOADED item is flagged when its file exists and reset
                                    // to NONE otherwise; either way the list counts as changed.
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Set the status of the item
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While online, a QUEUED record restarts its download for
                                // cacheable, non-live tracks. A record still marked PLAYING or
                                // STREAMING that is not the service's current item on this
                                // playlist becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Track is queued - re-start download
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isSameItem))
                                {
                                    // No longer playing this item
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                    cacheUpdated = true;
                                }
                            }

                            // Update the status if this track is playing
                            if (isPlayingThisPlaylist && isSameItem)
                            {
                                // The service's current item gets STREAMING or PLAYING while it
                                // plays, or PAUSED while paused; otherwise its record keeps its
                                // state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                }
                                // Check if paused
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and DOWNLOADED checks run.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    // Check if file exists
                                    boolean fileExists =
                                            (onWifi &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());
                                    if (!fileExists)
                                    {
                                        // Turn off caching for the url
                                        activity.audioCacheService.setFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if file exists
                                    boolean fileExists =
                                            (onWifi &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Set the status of the item
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Return an indication of whether the cache changed
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache leaves the list alone.
            Boolean cacheUpdated = (Boolean) result;

            // Sync the list if the cache changed
            if (!this.isCancelled() && cacheUpdated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Update the list
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * From API 23, writing system settings is a runtime grant checked with
     * Settings.System.canWrite; earlier versions need no such grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Any phone type other than NONE counts as phone service, and so does a missing
     * TelephonyManager.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //<editor-fold desc="Ringtone, notification and alarm sounds">
    private void applySoundWithPermission(int requestCode, int index)
    {
        // Second permission step: writing to external storage. The request is stored first so the
        // dialog and onRequestPermissionsResult can finish it. When permission is already granted,
        // the sound starts at once, with request codes 1, 2 and 3 mapped to the sound types 1, 2
        // and 4 that getSoundTypeLabel accepts.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the confirm dialog explains first and OK
            // requests the permission with the stored code; Cancel, any other button or dismissal
            // clears the request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574706.this, new
                                                String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else
            {
                // Without a rationale the permission is requested directly, and the answer arrives
                // in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(Audio574706.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    this.startSetSound(index, 1);
                    break;

                case 2:
                    this.startSetSound(index, 2);
                    break;

                case 3:
                    // Alarm uses sound type 4; getSoundTypeLabel throws for 3.
                    this.startSetSound(index, 4);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks through the confirm dialog. OK opens the system screen for
     * this package's write-settings grant with result code 50, while Cancel or dismissal clears
     * the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.brinomex.zike"));
                                Audio574706.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    //</editor-fold>

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load Audio574706_playlist.json with the given maximum age in
        // milliseconds; PlaylistManagerReceiver handles the broadcast that answers.
        Intent serviceIntent = new Intent("com.brinomex.zike.Audio574706.PlaylistManager.action.LOAD", null, this,
                Audio574706_PlaylistManager.class);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574706_playlist.json");
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * The same click listener serves OK and Cancel, so it must branch on which button; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface
            .OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // If we are playing this activity's playlist, show the pause button, otherwise show the play
        // button
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the current image with the active color; SEQUENTIAL and any other mode
     * restore the shuffle image and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, saves PLAYLIST_MODE and shows a non-empty toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Set active playlist shuffle mode and mark a new shuffle order if enabling shuffle
        if (this.playlist != null)
        {
            // Turning shuffle on draws a new order for this list each time.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // Set the service's playlist
        Playlist activePlaylist = null;
        if (this.audioService != null)
        {
            activePlaylist = this.audioService.getPlaylist();
        }
        // The service's list gets the same mode. It is reshuffled only when there is no playlist
        // here or hasSameOrder reports a different order from ours.
        if (activePlaylist != null)
        {
            // Set the shuffle mode
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Mark a new shuffle order if playlists are different and enabling shuffle
                if (this.playlist == null || !activePlaylist.hasSameOrder(this.playlist))
                {
                    activePlaylist.shuffle();
                }
            }
        }

        // Update the visual playlist mode indicator
        this.updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change synchronously, and getShuffleMode reads this key before
                // anything else.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both in the active
     * color; OFF and any other mode show the repeat image in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up in the
                    // active color with SRC_IN, like ONE_TRACK.
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to this playlist's field,
     * redraws the indicator, saves REPEAT_MODE and shows a non-empty toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set repeat mode in the service
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode in the playlist
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        // Update the visual playlist mode indicator
        this.updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name. Since valueOf never returns null, repeatMode is
     * null only when getPrefs returns null, and only then do the playlist, the service and finally
     * OFF decide. A stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Saved mode first, then the playlist's, then the service's
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Saved mode first, then the playlist's, then the service's
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Final step of a sound change. It checks in turn for mounted external storage, a playlist, an
     * item at the index, a non-live item and, for a ringtone (type 1), phone service, showing a
     * toast for the first check that fails. Then it starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void startSetSound(int trackIndex, int type)
    {
        // Ensure SD card is available
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                // Get audio item
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams can't be used as sounds
                    if (item.type.isLive())
                    {
                        Toast
                                .makeText(this,
                                        this.getString(R.string.unable_to_set_live_stream,
                                                this.getSoundTypeLabel(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // Don't allow setting ringtone if no phone service
                        boolean hasPhoneService = this.hasPhoneService();
                        if (!hasPhoneService && type == 1)
                        {
                            Toast
                                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                            .LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            // Set the ringtone
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent
                                    .putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent
                                    .putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                // Give a feedback that nothing happened
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.
                                LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast
                    .makeText(this,
                            this.getString(R.string.unable_to_set_no_external_storage,
                                    this.getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Like setCurrentTime below, finds the view on first use, keeps it in a field and ignores the
     * text if the layout lacks the view.
     */
    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's own preferences; refreshList reads
     * listIndex back to restore the scroll.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // Save scroll position and playlist state
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null)
                    {
                        // Active playlist state
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();

                }
            }
        }
    }

    /**
     * Also forces the time view visible, since the blinker may have stopped while the view was
     * hidden.
     */
    private void stopBlinking()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decided by Playlist.matches against whatever the service holds, not by identity, so a
     * matching separate instance also counts; false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml; the callers pass item URLs.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(this.lastBadHtml));
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Syncs the whole control strip with the service. While the service holds this playlist it
     * enables seeking, sets range, position, times and title, schedules progress updates and picks
     * play or pause; otherwise it resets everything to idle and shows no_track.
     */
    private void refreshControls()
    {
        // The seek bar is looked up on every call, because onStop drops the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null &&
                    this.isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    // The seek bar range is the service's duration, and positions from the service
                    // use the same unit.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Set the title to the track information if available
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track)))
                    {

                        // The service's title is taken over only when the title view has not been
                        // found yet or the status text is null or no_track, so other text set
                        // earlier stays.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Set the track progress
                    String currentTime = "0:00";
                    int position = this.audioService.getPosition();
                    // A position of -1 means none; the bar and the text then show zero.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTime(currentTime);

                    // Set the total time
                    String totalTime = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    this.setTotalTime(totalTime);

                    // While playing, progressUpdater is posted to run after 1000 ms and keeps
                    // reposting itself.
                    if (this.audioService.isPlaying())
                    {
                        // Update the progress bar to reflect current playback position
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service holds this playlist, but the time text follows the drag in either case.
                this.seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser)
                            {
                                // Playback progress changed
                                if (fromUser && audioService != null)
                                {
                                    // Update the audio media service playback position
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(
                                            TimeFormatter.format(progress));
                                }
                            }
                        });

                // Set the pause/play button according to the player state
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar
                this.seekBar.setEnabled(false);
                // With this playlist not playing, every control returns to its idle state and the
                // list redraws.
                this.seekBar.setProgress(0);

                // Hide/display pause/play buttons
                this.updatePlayPauseButtons(false);

                // Reset active time text views
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));

                // Stop blinking the current time
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Update the list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs through the seek bar's message queue once a second while the service plays: it copies
     * the position to the bar and the text, then posts itself again. It stops once isPlaying is
     * false or the service or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the progress bar to reflect current playback position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //<editor-fold desc="UI Helpers">
    private void showToast(String message)
    {
        // One Toast instance is reused, with its text changed, instead of a new one per message;
        // null and empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                //<editor-fold desc="Create the toast">
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
                //</editor-fold>
            }

            if (this.toast != null)
            {
                //<editor-fold desc="Set the message">
                this.toast.setText(message);
                //</editor-fold>

                //<editor-fold desc="Show the Message">
                this.toast.show();
                //</editor-fold>
            }
        }
    }

    /**
     * A value of -1 derives the active color from the toolbar theme's primary color; any other
     * value is used directly. If the theme attribute does not resolve, a -1 call leaves
     * activeColor as it was. The inactive color is the theme's tint of the active color, or the
     * active color itself without a theme. Play, pause, previous, next and the three texts get the
     * active color, and the two mode indicators the inactive one.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeTemplateAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeTemplateAttr != 0)
            {
                int themeDefaultColor = ThemeUtils.obtainTheme(this, themeTemplateAttr);
                toolbarColor = ThemeUtils.primaryColor(themeDefaultColor);
                this.activeColor = toolbarColor;
            }
        }
        else
        {
            this.activeColor = toolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int themeTemplateAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeTemplateAttr != 0)
        {
            int themeDefaultColor = ThemeUtils.obtainTheme(this, themeTemplateAttr);
            this.inactiveColor = ThemeUtils.getTintColor(themeDefaultColor, this.activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        // Update time views
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        // Update the prev button
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the next button
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the shuffle mode indicator
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the repeat mode indicator
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the total time view
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their labels; any other type, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type)
        {
            case 4:
                return this.getString(R.string.alarm_sound);
            case 2:
                return this.getString(R.string.notification_sound);
            case 1:
                return this.getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which savePlaylistState and refreshList use for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A toolbar color other than -1 also paints the music controls' background; the control color
     * then goes to applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
    {
        // Color the music controls to match the toolbar
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(controlColor);

    }

    /**
     * Loads the content ad into contentAdLayout again after the superclass handles the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad
        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //</editor-fold>

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the adapter to the current playlist, restores the saved scroll row and settles any
     * pending autoplay once both playlist and service exist.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // Associate the list with the playlist
        if (this.recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity three times, as the listener objects it takes, plus
            // the row layout for this screen.
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio574706));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            // Initialize the selected position of the list
            if (this.layoutManager != null)
            {
                // listIndex is the row savePlaylistState stored, or 0 when none was saved.
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Start any pending auto-play
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // The requested track plays only if the service is stopped, or paused on a
                // different list, because && binds tighter than ||. Example: paused on this same
                // list, nothing plays, and the request is still dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.pendingAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(0);
                }
            }
            // Reached from both branches; the early return skips it only when nothing was pending.
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Passes the playlist to the manager through setCurrentPlaylist, then sends SAVE for
     * Audio574706_playlist.json.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.brinomex.zike.Audio574706.PlaylistManager.action.SAVE", null,
                this, Audio574706_PlaylistManager.class);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                "Audio574706_playlist.json");
        Audio574706_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Starts a rebuild by the manager. An expander with the same key, modes and id as onCreate's,
     * but without reading the resource arrays itself, becomes the manager's current playlist. The
     * four resource array ids go in the intent instead, with SAVE_AFTER_EXPANDING set, and the
     * spinner shows until PlaylistManagerReceiver handles the result.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.brinomex.zike.Audio574706.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio574706_PlaylistManager.class);

        // Init the playlist from the embedded resources
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio574706" + "/" + "playlist_1014689_794668_574706";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio574706_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574706_track_files);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574706_track_titles);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574706_track_descriptions);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574706_track_types);
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                "Audio574706_playlist.json");
        serviceIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);

        this.updateRefreshMenu();
    }

    /**
     * Removes the spinner action view and cancels any deferred request to show it.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            //<editor-fold desc="hide the refresh action view">
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
            //</editor-fold>
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshMenu()
    {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null)
        {
            //<editor-fold desc="show the refresh action view">
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_progress);
            //</editor-fold>

            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Plays one row. It moves the playlist's current index, hands the playlist to the service and
     * sends PLAY with the row index, then either binds again or refreshes the controls. Nothing is
     * sent without an adapter item or a service reference.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        // The recycler must exist. The item comes from the adapter, so a position the adapter
        // cannot resolve plays nothing, although the playlist index has already moved.
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null && this.audioService != null)
        {
            // Make sure service has the active playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // Create the service intent
            Intent serviceIntent =
                    new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
            serviceIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);

            // Nulling the title view makes refreshControls replace the title with the service's
            // text.
            this.trackTitleView = null;
            // If the binding was lost, binding again with the play intent reconnects and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!this.serviceBound)
            {
                // Bind to the service
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.refreshControls();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

}
