/*
 * Shows one playlist as a scrolling track list with a playback control bar and drives playback
 * through a bound AudioService. Tracks come either straight from resource arrays or from
 * Audio574692_PlaylistManager, which loads, expands and saves the playlist; results arrive as
 * local broadcasts handled by PlaylistManagerReceiver, and the finished playlist is passed through
 * that class's static loaded-playlist slot. Playback changes reach the screen through
 * AudioServiceReceiver broadcasts and through direct calls to the bound service, but they only
 * update this screen while isCurrentPlaylistActive() holds. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the activity's playlist and the service's.
 * Track details use the old managed-dialog API: dialog 3 shows progress and starts a fetch, then
 * dialog 2 shows the result.
 */
package com.brinomex.zike;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for TrackListAdapter, which is why refreshPlaylistAdapter passes this
 * three times when it creates the adapter.
 */
public class Audio574692 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether this
     * activity can reach its parent using the "material" key.
     */
    private static AndromoActivity.ActivityChecker themeChecker = new AndromoActivity.ActivityChecker();

    /**
     * Remember color.
     */
    private int toolbarColor;

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAccentColor; the share actions
     * pass it to AppInfo.getAppName to build the fallback text.
     */
    int stationId = -1;

    /**
     * Last status message.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceReference, so it can be null even after a successful bind;
     * every use below checks it first. It is kept when the service disconnects and is cleared only
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true once onServiceConnected has run; serviceBinding is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService through startService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers are registered with this manager, so they only get broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds a ringtone request (type 1, 2 or 3) and its track while a permission dialog or the
     * system write-settings screen is open; -1 in both fields means nothing is pending. The type
     * also serves as the runtime-permission request code, which lets onRequestPermissionsResult
     * map the answer back.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyToolbarTheme replaces them in onCreate when the toolbar theme
     * resolves, and again when a toolbar swatch arrives.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved across recreation and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2. fillShoutcastInfo fills them, and they go through the
     * saved-instance bundle so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value in the saved state makes onCreate
     * treat the start as a track-info restore.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * A URL that isNewHtml compares against. A live item whose URL equals it skips the network
     * fetch and shows empty stream info. It is volatile so a write from another thread is seen
     * here.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist. onServiceConnected and
     * refreshPlaylistAdapter consume it and set it back to false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. Its action view becomes a progress spinner while the playlist
     * expands. It is null before the menu exists or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply
     * it later. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The visibility the next blink step gives the current-time label.
     */
    private boolean progressBlinkOn = false;

    /**
     * Feature switches that decide which entries onCreateContextMenu adds and which of them
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with no looper argument, so it posts to the thread that built the activity, which is
     * the main thread. Fetch callbacks use it to touch dialogs safely.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once, either when the service connects or when the playlist reaches the adapter, and then
     * reset.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingLoader;

    /**
     * View references cached lazily by the set* helpers. onStop nulls trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The connection to the playback service. On connect it syncs the controls, reconciles the
     * activity's playlist with the one the service holds, and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so later calls go straight to
            // the service instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are synced first, so the seek bar, times and title reflect the service
            // before the playlist is reconciled below.
            syncPlaybackUi();
            isProgressLoggingEnabled();

            // A service paused on this playlist makes the current-time label blink, the same as a
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's instance, so both sides share one current index and playback
            // state. The adapter is pointed at that instance as well. A non-matching playlist in
            // the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it is given this activity's playlist to play
                    // from.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Auto-play waits for the bind because playTrack returns early without a service.
                // An explicit track index takes priority over playing the first track, and both
                // requests are cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // The indicators are refreshed after reconciliation because loadShuffleMode and
            // loadRepeatMode may fall back to the playlist or service that now exist.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The connection to the cache service. On connect it switches the service to the shared cache
     * file and folds this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file before merging, so the merge goes into that file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574692_cache.dat");
            isCacheSyncEnabled();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache service also drops the pending loader, so nothing later waits on the
            // old binding.
            pendingLoader = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, which makes a paused
     * position blink. It does nothing until the label has been looked up.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Every second while the service reports playing, this copies the service position into the
     * seek bar and time label. It reschedules itself through the seek bar, so the chain ends once
     * playback stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                isProgressLoggingEnabled();
                return;
            }
            // getPosition returns -1 when there is no position; that case resets the label to 0:00
            // instead of formatting the value.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static boolean isUiSyncEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the analytics event name, which is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again if needed, because onStop nulls it and a Stopped broadcast can
     * arrive before syncPlaybackUi runs.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any type other than ringtone,
     * notification or alarm throws, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found. It decides later whether the title
     * may be replaced, and it is saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the whole control bar from the service. If this playlist is active, the seek bar is
     * enabled and loaded with duration, position and title, and the progress updater starts while
     * playing. Otherwise everything resets to the no-track state and the list redraws to drop any
     * row highlight.
     */
    private void syncPlaybackUi() {
        // Looked up on every call instead of reusing the cached field, because onStop clears it
        // and the layout may be new.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Both the service and a matching playlist are required; a service playing another
        // playlist counts as inactive here.
        if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when there is no title
                // view yet, no status, or the "no track" placeholder. A title set by a broadcast,
                // such as an error message, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String name = audioService.getNowPlayingText();
                    setTrackTitle(name);
                }
                // getPosition and getDuration use -1 for unknown, and both map that to 0:00 below.
                // For example, a stream with no duration shows a total time of 0:00.
                int currentTime = audioService.getPosition();
                String current;
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    current = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);
                int totalTime = audioService.getDuration();
                String total = totalTime != -1?
                        TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(total);

                // Starts the one-second updater, which keeps rescheduling itself while playback
                // continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on each sync. Only changes made by the user seek,
            // and only when this playlist is the one in the service; the time label follows the
            // drag whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Inside this branch audioService is non-null, since isCurrentPlaylistActive checked
            // it.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no service or another playlist playing, the bar is disabled and the labels are
            // reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetProgressIndicator();

            // Redraws the rows so none stays marked as the current track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. playing is forced to false when the service holds
     * another playlist; for example, if the service plays another screen's list, this bar shows
     * the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays a track from this playlist. The index is set on the activity's playlist first, so the
     * list highlight moves even without a service. The service is then given the playlist and sent
     * a play intent with TRACK_INDEX. The service is bound if needed, or the controls are synced.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
        // The adapter's item confirms the index points at a real row; without it, or without a
        // service, nothing is sent.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The play action string comes from the service instance, so the intent matches whatever
        // class the bound service is.
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
        // Started as well as bound, so playback keeps running after onStop unbinds the service.
        startService(intent);
        // Forces a fresh title-view lookup on the next setTrackTitle.
        trackTitleView = null;
        // A new bind delivers the UI sync through onServiceConnected; an existing bind syncs right
        // away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist JSON file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brinomex.zike.Audio574692.PlaylistManager.action.LOAD",
                null, this, Audio574692_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574692_playlist.json");
        // The caller's age limit goes to the manager unchanged: 86,400,000 ms (24 hours) from
        // onCreate and onRestart, or 0 when onCreate is restoring track info.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A bare playlist
     * carrying key, source, modes and id is handed over first, and the EXPAND intent carries the
     * four resource array ids. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574692.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio574692_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574692/playlist_1014689_794668_574692";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.playlistId = getClass().getName();
        // The bare playlist goes through the manager's static slot and is set before the intent is
        // sent.
        Audio574692_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574692_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574692_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574692_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574692_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574692_playlist.json");
        // Tells the manager to write the result to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574692.PlaylistManager.action.SAVE",
                null, this, Audio574692_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574692_playlist.json");
        Audio574692_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and gets
     * the new playlist on later calls. The list then scrolls to the saved position, and a pending
     * auto-play runs only when it would not interrupt playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed three times, as context, item-click listener and context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio574692));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list position comes from the activity's own preferences, written by
        // savePlaybackState, not from the shared file that getPrefs opens.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service is stopped, or paused on a different playlist. For
        // example, with autoPlayTrack = 3 and the service paused on this same playlist, nothing
        // plays, but the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirstTrack) {
                return;
            } else {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the list scroll position and, if there is a playlist, its playback state and current
     * index to the activity's preferences. It runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), for example an empty list,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker using the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The guard used throughout: false when the service is missing, there is no playlist, or the
     * service's playlist does not match this one.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null) {
            // No menu is built for a missing playlist or an index outside it.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                return;
            }
        } else {
            return;
        }
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry uses group 6.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, since a device without one cannot ring.
        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the action chosen from the track context menu. The group id picks the action and the
     * item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the entry carries no track, so it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean logEvent = false;
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. They go
            // straight to requestSaveRingtone when system settings can be written, and otherwise
            // ask for the write-settings permission first.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSave(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSave(2, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSave(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                // Group 4 shares a plain-text description of the track. The error toast names a
                // missing playlist or a missing item.
                case 4:
                    if (shareEnabled) {
                        boolean error = false;
                        int messageId = R.string.error_could_not_get_selected_item;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                // Falls back to the listening-to text with the app name when the
                                // description comes out empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                error = true;
                            }
                        } else {
                            error = true;
                            messageId = R.string.error_no_playlist;
                        }
                        if (error) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Group 6 remembers the item and shows progress dialog 3; onPrepareDialog then
                // starts the matching fetch. It reports the entry as handled even when the index
                // has no item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLive();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Group 11 downloads a cacheable, non-live track and plays it once it is cached.
                // The play request is packed as a PendingIntent for AudioService carrying the
                // track index, player type, playlist id, manager prefix and title. A second
                // PendingIntent that reloads the playlist rides along inside it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one, and an older download's request would be reused.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.brinomex.zike.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            autoPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574692_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                            }
                            // The load intent lets the service reload the saved playlist file when
                            // it has to start the track without this activity.
                            Intent loadIntent = Audio574692_PlaylistManager.createLoadIntent(this, "Audio574692_playlist.json");
                            autoPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the same autoplay PendingIntent is sent to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false,
                                            true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                                break;
                            } else {
                                // A null PendingIntent means the play request could not be built,
                                // so the user is told and no download starts.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Group 12 queues a download without autoplay, through the bound service if there
                // is one and by intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Group 13 cancels a download; it needs the bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    logEvent = true;
                    break;

                // Group 16 pauses, and only when this track is the current one in the playlist the
                // service is playing; otherwise it falls through to the final return.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentPlay = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (currentPlay) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Group 17 stops playback under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Group 18 rewinds a track to the start. For the current track in the service's
                // playlist it seeks to 0; in every case the cached progress for that URL is reset
                // when the cache service is bound. The list then redraws so the row shows the new
                // progress.
                case 18:
                    boolean cacheChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(trackIndex), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(trackIndex), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached copy, directly when bound or by a DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that break out of the switch end here and count as handled.
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and the list, and restores
     * dialog and menu state from the bundle. It then either asks the manager for the playlist or
     * builds it from resources. Binding and the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574692_activity_title);
        // The control bar is a ViewStub inflated here. With an inflated id of -1 the inflated
        // layout keeps its own root id, and if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list keeps a fixed size and uses a vertical LinearLayoutManager, which
        // savePlaybackState also reads.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppInfo.getAccentColor(this);
        }
        // True when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        // Restores the dialog and menu state written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running before recreation also counts as restoring, so the
            // playlist load below uses a zero age limit.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is put back into the title right away, before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A launch intent can ask for a track to start once the service and playlist are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack can trigger auto-play from this start.
        autoPlayFirstTrack = false;
        // If the manager is not already busy, an expandable playlist is loaded from its saved
        // file, or a fixed playlist is built from the resource arrays and shown at once. Otherwise
        // the running job's broadcast is awaited.
        if (!Audio574692_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio574692_track_types,
                    R.array.Audio574692_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. 0 is used when the track-info
                // dialog is being shown or restored.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built here with the same key and id that expandPlaylist
                // uses, and with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574692/playlist_1014689_794668_574692";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio574692_track_files,
                        R.array.Audio574692_track_titles,
                        R.array.Audio574692_track_descriptions, R.array.Audio574692_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, for example after a rotation. A fresh start recomputes
            // the flags, and the spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio574692_track_types,
                                R.array.Audio574692_track_files);
            }
            if (Audio574692_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no color was extracted, so the control bar keeps its color. The
        // foreground is passed on, and -1 there again means the theme color is used.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Tints the control bar. Play, pause, prev, next, the title and both times get the primary
     * tint; shuffle and repeat get the secondary tint, which the indicator methods switch to
     * primary while a mode is on.
     */
    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's primary color. If no theme attribute resolves,
        // primaryTint keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        // The secondary tint matches the primary unless the theme gives a separate tint derived
        // from it.
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), primaryTint);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop send intents to the bound service.
     * Prev and next move the service when this playlist is active, and otherwise only move the
     * local index. Shuffle and repeat step through the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) {
                    break;
                }
                // Play hands the service this playlist and starts the current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (audioService == null) {
                    break;
                }
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
                break;

            case R.id.stop:
                if (audioService == null) {
                    break;
                }
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
                break;

            // Prev and next move the service when this playlist is playing; otherwise they move
            // the local current index and redraw the list highlight, and with no playlist they
            // show an error toast.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The next shuffle mode comes from the stored preference, not from the playlist field:
            // SEQUENTIAL becomes SHUFFLE and any other value becomes SEQUENTIAL.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have left it hidden.
     */
    private void resetProgressIndicator() {
        if (progressBlinker == null || currentTimeView == null) {
            return;
        }
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the playback service once, registers the three local receivers if they are not
     * registered yet, and syncs the control bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The serviceBinding check keeps a repeat onStart from binding twice while a bind is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent(
                    "com.brinomex.zike.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent uses the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            playerIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is null only when the receiver is unregistered, because onStop nulls
        // each field after unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.brinomex.zike.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Syncs right away, so the bar shows a reset state until the bind completes.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved in onPause, so they survive even if the
        // process is killed before onStop.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It stops the blink, saves an expandable playlist unless the manager is busy,
     * cancels the cache task, unbinds, unregisters the receivers, drops the cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // Skipped while the manager is saving or expanding, so its own write is not raced by a
        // second save.
        if (playlistIsExpandable && !Audio574692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // These views are looked up again later, since the next start may bring a new layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch before destruction and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSave. If writing is now allowed, the saved ringtone request
     * continues, which may still ask for storage permission; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSaveRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from the context menu; each maps to its
     * RingtoneManager type when storage permission was granted. Any other code goes to the
     * superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Handles the options menu. refresh saves the list state and expands the playlist again; share
     * builds text from what is playing. Shuffle and repeat items set modes without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                consumed = true;
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle items leave consumed false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
            {
                consumed = true;
                String shareText = "";
                // If the service has a track, its now-playing text is used, plus the stream URL
                // for streams. Otherwise the playlist's current item is described, and if both
                // yield nothing the text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String playbackText = audioService.getNowPlayingText();
                    if (playbackText != null && playbackText.length() > 0 && !playbackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playbackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A stream's URL is appended after a space, so the text reads "listening to X
                    // http…".
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // The repeat items are handled only with a playlist present.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        // Unhandled items go to the superclass.
        if (consumed || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubmenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. share is pinned to the bar when enabled and removed otherwise.
     * refresh is kept only for expandable playlists, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored here, so it stays null until this runs and startRefreshProgress
        // falls back to the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED runs a new expand, and SAVED reloads the saved file with a one-day
     * (86,400,000 ms) age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio574692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisec = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillisec);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the plain shuffle icon in the secondary tint. SHUFFLE
     * keeps the current icon and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * tint; OFF and any other value show the repeat icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a shuffle mode on the activity's playlist and on the service's playlist, then updates
     * the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        // The activity's playlist is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no activity playlist or
                // hasSameOrder reports a different order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the playlist, updates the indicator and stores the
     * mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL if unset. The playlist, service or SEQUENTIAL
     * fallbacks are used only when no preferences object is returned. Enum.valueOf throws on a
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same lookup for repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A device counts as having a phone radio unless the telephony manager reports
     * PHONE_TYPE_NONE; a missing manager counts as having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runtime write-settings permission exists only from API 23 (M); older versions return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the spinner if the refresh item exists. Otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any recorded request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back. The dialog scroll position
     * is read live only while track info is showing; otherwise the last stored value is written by
     * the putInt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without the visible dialog the scroll offset is not written, and onCreate reads 0 for
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a share line: the title, then album, artist and year in parentheses if any exist,
     * then the URL for streams. An untitled item uses its URL. The result is wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", album "A", no artist and year "1999" gives "Song (A,
                // 1999)"; with only an artist "B" it gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ')';
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        int resId = R.string.listening_to;
        String formatted = getString(resId, text);
        return formatted;
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound, asking for storage write
     * permission if needed. type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult picks the matching RingtoneManager type.
     */
    private void requestSaveRingtone(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, a confirm dialog is shown; OK starts the
            // permission request, and the other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio574692.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation is needed, so the permission is requested at once; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the service starts right away and the pending
            // fields are cleared.
            switch (type) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Saves the ringtone request and asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, handled by onActivityResult. Any other
     * answer drops the request.
     */
    private void requestWriteSettingsAndSave(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Reuses one Toast, changing its text each time; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * by back or outside touch calls the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones, that a phone radio exists.
     * It then starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        boolean storageReady = Environment.MEDIA_MOUNTED.equals(status);
        if (!storageReady) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLive()) {
                Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are managed, so the framework keeps them across recreation and calls
        // onPrepareDialog each time they are shown.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling it and a recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling progress cancels the fetch and removes dialog 3, so the next
                        // request builds a fresh one. It acts only while a task is recorded.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track-info strings for a live stream. When stream info is present (compared by
     * reference against ShoutcastInfo.empty()), the title gets the current song appended and the
     * status, listener, peak, maximum and bitrate lines are built. Otherwise only the item title
     * is used.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // For example, item title "Radio" and song "Tune" give "Radio", a blank line, then
            // "Tune", joined with the system line separator.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + info.getSongTitle() :
                    item.title;
            shoutcastInfo = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcastInfo += newLine;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            shoutcastInfo += newLine;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners));
            shoutcastInfo += newLine;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners));
            shoutcastInfo += newLine;
            shoutcastInfo += getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread: progress
     * dialog 3 is removed, the strings are filled, the scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTrackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static entry points that take the activity as a parameter. showStreamTrackInfo forwards to
     * showTrackInfo; each of the others clears one piece of fetch state and returns the cleared
     * value (0 or null).
     */
    static void showStreamTrackInfo(Audio574692 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574692 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574692 audio) {
        audio.gettingTrackInfo = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574692 audio) {
        audio.pendingTrackInfoTask = null;
        return null;
    }

    /**
     * Prepares a managed dialog each time it is shown. For dialog 2 it fills each section and
     * hides any section whose string is empty. For dialog 3 it starts the fetch that fits the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Nothing is filled once the dialog has been dismissed or before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the "track has no title" string.
                    final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider line and text together when its string
                // is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        // Without the description text view, the scroll restore below is skipped.
                        break;
                    }

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // before layout, the scroll view has no content height to scroll through.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Dialog 3 starts the fetch each time it is shown, so the progress and the task begin
            // together.
            case 3:
            {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // A live stream with a URL other than lastBadHtml is fetched with Fetcher. A
                    // live stream whose URL equals lastBadHtml shows empty stream info at once.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            gettingTrackInfo = item;
                            Fetcher task = new Fetcher(new Audio574692StreamInfoListener(this, item));
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback listener = new Audio574692TrackInfoListener(this, item);
                        // A bundled asset is read from a file descriptor on a background task; any
                        // other item is fetched by URL.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackInfoTask = task;
                            try {
                                String from = item.url;
                                // A non-empty playlist folder prefixes the asset path; for
                                // example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    from = dir + '/' + from;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio574692TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (mainHandler != null) {
                    // With no item to fetch, a failure runnable is posted to the main thread.
                    mainHandler.post(new Audio574692TrackInfoFailure(this));
                }
                break;
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. When the
     * service's playlist is a different object that still matches, the current index is carried
     * over, and the service's playback state is copied onto the new playlist. A non-matching
     * service playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set playlist to newPlaylist, so this compares the service's
                // playlist with the new one.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing. Otherwise the
                    // playing item is looked up in the new list, first as an object and then by
                    // URL. For example, if the playing track moved from 4 to 2, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playingItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service ends up holding the new playlist whenever it had none, or when it had an
            // identical or matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar and the list. Every broadcast is ignored
     * while this playlist is not the service's, so events from another playlist leave this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                int playerType = intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf into AudioService.PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing resyncs the whole bar, which also starts the one-second updater, and
                    // stops any blink.
                    case Playing:
                        isUiSyncEnabled();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                        break;

                    // Paused shows play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets the bar and blanks a real title but leaves the "no track"
                    // placeholder in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetProgressIndicator();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the playing-track marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the seek bar and the time label, when the seek bar is
                // known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = formatTime(position);
                    setCurrentTime(time);
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String text = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. New text arriving while stopped, with a real
                // title shown, blanks the title instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                // An error message from the service takes the title's place.
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one
     * with the stored modes, is synced to the service and is shown; a missing saved file triggers
     * an expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the previous
                // playlist: true when the service has none or holds a matching one.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The result comes through the manager's static slot, not through the intent.
                Playlist newPlaylist = Audio574692_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back, with the stored modes now applied.
                    savePlaylist();
                    // The service gets the new playlist only when it had none or held the previous
                    // version of this one.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isUiSyncEnabled();
                    syncPlaybackUi();
                    isProgressLoggingEnabled();

                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without the save, since expandPlaylist asked the manager to
                // save after expanding. The spinner stops whether or not a playlist came back.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio574692_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshProgress();
            } else if ("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brinomex.zike.Audio574692.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        // Only an expand error has visible state here, the spinner, which is
                        // stopped.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track in the playlist
     * with the files on disk and with what the service is playing. onPostExecute redraws the list
     * if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the activity's playlist, services and views
         * through it.
         */
        Audio574692 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, so the result
            // is false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                return new Boolean(changed);
            }
            // A pinned or downloaded entry counts as valid only when NetworkUtils.isWifi() is true
            // and its cached file exists. Queued downloads are re-queued only while
            // NetworkUtils.isOnline() is true.
            boolean storageReady = NetworkUtils.isWifi();
            boolean autoDownload = NetworkUtils.isOnline();
            if (owner.audioService != null) {
                boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is the item compared
                // against, so currentTrack is computed against it instead of the playing item.
                AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = owner.playlist.size();
                // The loop stops between tracks once the task is cancelled, for example by onStop.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem trackItem = owner.playlist.getItem(i);
                    if (trackItem != null) {
                        String uri = trackItem.url;
                        boolean currentTrack = trackItem.matches(currentItem);
                        // Only tracks the cache service knows are corrected. An invalid pinned
                        // entry loses its flag. A downloaded entry becomes NONE if invalid or is
                        // flagged if valid.
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean correct = storageReady && owner.isCachedFileAvailable(cacheItem.filename);
                                if (!correct) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean correct = storageReady && owner.isCachedFileAvailable(cacheItem.filename);
                                if (!correct) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    owner.audioCacheService.setFlag(uri, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued, cacheable, non-live track is handed back to the download
                            // queue while online. A PLAYING or STREAMING mark on any track that is
                            // not the current one becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                    owner.audioCacheService.enqueueDownload(trackItem.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentPlaylist || !currentTrack) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service; in any other state it is skipped.
                        if (currentPlaylist && currentTrack) {
                            CacheItem.CacheState state = null;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            AudioCacheService service = owner.audioCacheService;
                            service.setStatus(uri, state);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no playback service, only the pinned and downloaded checks run; a valid
                // pinned entry is skipped without counting as a change.
                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem trackItem = owner.playlist.getItem(i);
                    if (trackItem != null) {
                        String uri = trackItem.url;
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean correct = storageReady && owner.isCachedFileAvailable(cacheItem.filename);
                                if (!correct) {
                                    owner.audioCacheService.setFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean correct = storageReady && owner.isCachedFileAvailable(cacheItem.filename);
                                if (!correct) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    owner.audioCacheService.setFlag(uri, true);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
