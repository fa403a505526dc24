/*
 * Drives a music-player screen: it lists the tracks of a Playlist, binds to AudioService for
 * playback, and turns the service's local broadcasts into seek-bar, time, title and play/pause
 * updates. The playlist is either built directly from resource arrays or loaded and expanded in
 * the background by Audio574671_PlaylistManager, whose results come back as broadcasts and are
 * reconciled with the service's own playlist through mergeIntoService. Shuffle and repeat modes
 * live in a named SharedPreferences file and are pushed to both the local and the service playlist
 * whenever they change. A per-track context menu can set a track as a ringtone, notification or
 * alarm sound, which passes through a WRITE_SETTINGS step and a storage-permission step whose
 * pending request is held in two fields across the asynchronous callbacks. Service binding and
 * receiver registration happen in onStart and are undone in onStop, so code outside that window
 * must cope with audioService being null or stale.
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

public class Audio574671 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Request codes for the storage-permission request; onRequestPermissionsResult and
     * requestStorageThenSetTone both switch on them to pick the RingtoneManager type, so each code
     * maps to exactly one sound type.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system WRITE_SETTINGS screen started with startActivityForResult; it
     * must differ from the three storage codes so onActivityResult can tell this result apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism; showing
     * DIALOG_GETTING_TRACK_INFO is what starts the info fetch, and its result later opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one side only
     * makes the restored value silently come back null, false or 0.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SAVED_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_FETCHED_HTML = "LastBad7Html";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll position and
     * playback state go to getPreferences instead, so the two sets of values sit in different
     * files.
     */
    private static final String SAVED_PREFERENCES_NAME = "com.brinomex.zike.AudioActivity";
    private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
    private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean sEnabled = true;
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled in by serviceConnection from the binder and set back to null only in onDestroy; it
     * may still point at the service after onStop unbinds, so callers check serviceBound or
     * isPlayingThisPlaylist where that matters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheService is assigned by cacheServiceConnection; the context-menu cache actions fall
     * back to sending intents to AudioCacheService whenever it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog, written by showTrackInfo and restored from the saved
     * bundle; onPrepareDialog hides any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is saved to the bundle while non-null, and on
     * recreation its presence makes onCreate request the playlist load with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URL by isNewErrorHtml and carried across recreation in the bundle;
     * volatile makes a write from a background thread visible to the UI thread.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager; it decides whether onCreate loads asynchronously, onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 if the service is
     * idle; both paths clear it once handled.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or the refresh action was
     * removed; startRefreshSpin and stopRefreshSpin swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved in the bundle so the spinner survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing; it is cleared by the dialog's OK and
     * cancel handlers and saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no accent colour yet; onCreate replaces it with the app accent colour, which is
     * later passed to AppInfo.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * Sound request waiting for a permission callback; -1 in either field means none, and every
     * cancel or completion path resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints used before applyThemeColors runs; afterwards activeColor colours the transport
     * controls and inactiveColor the shuffle and repeat indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called so onStart does not bind a second
     * time before onServiceConnected runs; both flags are cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when posted from a background task.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent; it is consumed
     * once by onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // ServiceConnection we use to handle connecting and disconnecting from the AudioService.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where that reference yields null.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled so the controls immediately
            // reflect whatever the service is already doing.
            refreshPlayerUi();

            // if for any reason the activity happened to be paused while the service is disconnected, we might have missed
            // the blink requests. Catch up in onServiceConnected.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // With no playlist yet in this activity, nothing is handed to the service and no
            // autoplay happens here.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An absent or empty service playlist is replaced by this screen's playlist
                    // with autoplay off, so the play button has something to play without starting
                    // on its own.
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // playlist should be the playlist from the existing service
                        if (playlist.matches(currentPlaylist)) {
                            // When the service already holds an equivalent playlist, its instance
                            // is adopted so the activity and the service share the current index
                            // and state, and the adapter is rebound to that same instance.
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // An autoplay request from the intent wins over pendingRefresh; both are
                    // cleared afterwards so a later reconnect does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        // start playing the playlist!
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators follow the stored preferences rather than the service's playlist, so the
            // icons show what the user last chose.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, which is why most
            // callers also check isPlayingThisPlaylist.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service: the cache service is reached through the
            // binder's stored reference.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then the activity-specific cache file name
            // is passed to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574671_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheBinding is dropped together with the flag so no stale binding object is kept
            // after a disconnect.
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, making the time
     * flash while playback is paused; stopBlink restores VISIBLE so the label never stays hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself on the seek bar every 1000 ms for as long as the service reports playing, so
     * the loop ends by itself when playback stops; it does nothing while the service or seek bar
     * is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the label then shows 0:00,
                    // while the bar receives -1, which SeekBar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts and their
     * commas, then adds the URL for streams and wraps the result in R.string.listening_to.
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // A part counts only when it is non-null and non-empty, so an empty artist string
                // is treated exactly like a missing one.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a stream the URL follows the title after one space, so a shared stream can
                // be opened from the text alone.
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlaying = title;
            } else {
                // Without a title the URL alone is used; with neither, nowPlaying stays "" and
                // only the surrounding listening_to text remains.
                title = audioItem.url;
                if ((title != null) && (title.length() > 0)) {
                    nowPlaying = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request first because the rationale dialog and the system permission callback
     * only return the request code, not the track index.
     */
    private void requestStorageThenSetTone(int requestCode, int index) {
        // remember the request for after the permission check
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        // check for WRITE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // request the permission. The result will be called in onRequestPermissionsResult
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Re-requests with the stored pendingRequestCode; the
                                        // result lands in onRequestPermissionsResult, which reads
                                        // the index from pendingPermissionType.
                                        ActivityCompat.requestPermissions(Audio574671.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Any button other than OK falls through to the negative case,
                                    // so every non-confirming choice drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // cancel
                                        pendingRequestCode = -1; // invalidate the request
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // cancel
                                pendingRequestCode = -1; // invalidate the request
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is applied at once; an unknown code applies
            // nothing, but the pending fields are still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared so a later permission callback cannot re-apply this request with the same
            // index.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing staleInMillis as
     * the maximum age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleInMillis) {
        Intent loadIntent = new Intent("com.brinomex.zike.Audio574671.PlaylistManager.action.LOAD", null, this, Audio574671_PlaylistManager.class);

        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574671_playlist.json");
        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInMillis);
        startService(loadIntent);
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to the UI thread so callers
     * on any thread can deliver a result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instance rather than only hiding
                    // it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Both null and the object returned by ShoutcastInfo.empty(), compared by
                    // reference, mean there is no stream metadata to show.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title; otherwise it is the item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;
                        // The stream block has one line each for online status (online != 0 counts
                        // as online), current and unique listeners, peak listeners, max listeners
                        // and bitrate, joined with the platform line separator.
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream metadata and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The new dialog starts scrolled to the top, and showingTrackInfo must be set
                    // before showDialog so onPrepareDialog fills in the content.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the current drawable and
     * tints it active; any other value is handled like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist first and shuffles it, then to the service playlist,
     * then updates the icon, saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no local playlist or its
                // order differs from the local one, so a service playlist already in the local
                // order is not reshuffled into a different order.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode and the options menu read the new value
        // right away.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor save = sharedPreferences.edit();
            if (save != null) {
                save.putString(SAVED_PLAYLIST_MODE, shuffleMode.name());
                save.commit();
            }
        }

        // Menu paths pass null and indicator taps pass a message, so only the indicator taps show
        // a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS to the plain one, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = inactiveColor;

            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is pushed to the service through its setter and to the local playlist directly,
     * then the icon, the saved preference and the optional toast follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor save = sharedPreferences.edit();
            if (save != null) {
                save.putString(SAVED_REPEAT_MODE, repeatMode.name());
                save.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Show a message and OK/Cancel buttons in an alert dialog.
     * @param errorCause Message to show
     * @param okClickListener Called back when a button is pressed
     * @param cancelListener Called back when the dialog is cancelled
     */
    private void showConfirmDialog(String errorCause,
                                   final DialogInterface.OnClickListener okClickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same listener, which tells them apart by the which argument;
        // dismissing with back or an outside tap reaches cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(errorCause)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only if the service is playing and the playlist is this screen's,
     * so another screen's playback never shows pause here; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        // Buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate and the fields may still be null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the cache service's path for that name must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // returns true if the url differs from the last one that failed
    private boolean isNewErrorHtml(String logUrl) {
        // A null URL is never new; while lastFetchedHtml is null, any non-null URL counts as new.
        return logUrl != null && !logUrl.equals(lastFetchedHtml);
    }

    /**
     * Always explains first; on OK the system WRITE_SETTINGS screen for this package opens, and
     * onActivityResult continues with the storage step using the stored code and index.
     */
    private void requestWriteSettingsThenSetTone(final int requestCode, final int index) {
        // remember the request for after the permission check
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        // explain that WRITE_SETTINGS permission is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ask for the write settings permission
                                Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Limits the settings screen to this package, so the user toggles
                                // the permission for this app directly.
                                write_settings_intent.setData(Uri.parse("package:com.brinomex.zike"));
                                startActivityForResult(write_settings_intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            // As in the storage dialog, any button other than OK falls through to
                            // cancel the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // cancel
                                pendingRequestCode = -1; // invalidate the request
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel
                        pendingRequestCode = -1; // invalidate the request
                        pendingPermissionType = -1;
                    }
                });
    }

    // Hands the given playlist to the AudioService, keeping the service's current track selected.
    private void mergeIntoService(Playlist mergedPlaylist) {
        // Does nothing when either side is missing; otherwise the merged playlist always reaches
        // the service unless the service holds a different, non-matching playlist.
        if ((audioService != null) && (mergedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before any playlist comparison below.
                Playlist.prepare();
                // If the service already holds this very playlist, re-indexing is skipped and only
                // the playback state is copied.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist is left untouched, so a refresh of
                    // this screen never replaces another screen's playback.
                    if (!currentPlaylist.matches(mergedPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if it still points at the service's
                    // current item. Example: service index 3 holding the current item gives merged
                    // index 3; a stale index or -1 falls through to a lookup in the merged list.
                    int mergedTrackIndex = currentPlaylist.getCurrentIndex();
                    if ((mergedTrackIndex == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(mergedTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // The item is searched first by identity, then by URL, so a track
                            // whose metadata changed during the refresh is still found.
                            mergedTrackIndex = mergedPlaylist.indexOf(selectedItem);
                            if (mergedTrackIndex == -1) {
                                mergedTrackIndex = mergedPlaylist.indexOf(selectedItem.url);
                            }
                        } else {
                            mergedTrackIndex = -1;
                        }
                    }
                    // A lookup that fails (-1) leaves the merged playlist's own current index
                    // unchanged.
                    if (mergedPlaylist.isValidIndex(mergedTrackIndex)) {
                        mergedPlaylist.setCurrentIndex(mergedTrackIndex);
                    }
                }
                // Copying the service state keeps the merged playlist's paused or playing status
                // consistent with actual playback.
                mergedPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 every time a playlist is handed over, as in the other
            // hand-over sites.
            audioService.setPlaylist(mergedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so rapid messages replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means derive the active colour from the primary colour of the toolbar theme; if that
     * theme attribute resolves to 0, activeColor keeps its previous value.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorAccent = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = colorAccent;
            }
        } else {
            activeColor = colorAccent;
        }
        // inactiveColor defaults to activeColor and becomes a tint of it when a toolbar theme is
        // available.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        // Transport buttons and time labels get activeColor; the shuffle and repeat indicators
        // start with inactiveColor until their update methods run.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeLeft = (TextView) findViewById(R.id.time_current);
        if (timeLeft != null) {
            timeLeft.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones; the first failed check shows a toast and stops.
     */
    private void setAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (track.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The actual work runs in SetRingtoneService with the item, the playlist
                    // folder and the RingtoneManager type; its result returns as a RINGTONE_SET or
                    // ERROR broadcast.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", track);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index locally first, then sends the whole playlist and a PLAY intent carrying
     * the index to the service; nothing is sent when the adapter or service is missing.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter, so a null adapter means nothing is played even
        // though the index was already set on the playlist.
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;

        if ((track != null) && (audioService != null)) {
            // The service gets the playlist with autoplay off; playback is started explicitly by
            // the PLAY intent below.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlayerUi re-find it and rewrite
            // the title, since that method updates the title when titleView is null.
            titleView = null;

            // When not bound, binding with the same intent lets onServiceConnected refresh the UI,
            // so the refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @param type one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
     * @return "Ringtone", "Notification sound", "Alarm sound"
     */
    private String soundTypeLabel(int type) {
        // Only the three RingtoneManager types reach this method from setAsSound; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is kept even when the view is missing, because it is saved in the bundle and
     * compared with the no_track string by the player and broadcast code.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Places a playlist carrying only key, source, modes and id in the manager's static slot, then
     * starts the EXPAND action with the four resource arrays and SAVE_AFTER_EXPANDING set.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brinomex.zike.Audio574671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574671_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574671/playlist_1014689_794668_574671";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The static slot is set before the service starts, so the playlist is already in place
        // when the EXPAND intent is handled.
        Audio574671_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574671_track_files);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574671_track_titles);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574671_track_descriptions);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574671_track_types);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574671_playlist.json");
        // Saving after expanding is requested here, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll row, then handles any pending autostart.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574671));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row stored by savePlaybackState; 0 when none was saved.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int savedIndex = sharedPreferences.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(savedIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // The requested track starts only when the service is stopped, or paused on a
            // different playlist; e.g. a service paused on this same playlist is left alone and
            // the request is dropped.
            if (autoPlayTrack >= 0) {
                final boolean existingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !existingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request never fires twice.
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start.
                if (!pendingRefresh) {
                    return;
                }
                final boolean existingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !existingPlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Single access point for the named preferences file that stores shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SAVED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF; the playlist and service fallbacks run only when
     * getPrefs returns null. Example: a stored "ONE_TRACK" returns ONE_TRACK even if the service
     * uses another mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String modeName = sharedPreferences.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    /**
     * Same resolution as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the other
     * sources only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state and
     * current index; called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, such as an empty list, and is
            // stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor save = sharedPreferences.edit();
                if (save != null) {
                    save.putInt("listIndex", index);
                    if (playlist != null) {
                        save.putString("playerState", playlist.playbackState.name());
                        save.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    save.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only: a paused or stopped service still counts as long as its playlist
     * matches this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * From Android M on, WRITE_SETTINGS is a special permission granted through Settings; earlier
     * versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // before this version, we always had access
        }
    }

    /**
     * A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on
     * wifi-only devices, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Swaps the refresh item's view for a progress layout; if the menu is not built yet,
     * refreshAnimating defers the spin to onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu rebuilt later does not restart the spinner.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * With the service playing this playlist, the controls are filled from it and a seek listener
     * is attached; otherwise every control is reset to the idle look.
     */
    private void refreshPlayerUi() {
        // Looked up on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset; title and times keep their
                // previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or shows the no_track
                    // placeholder, so an error message or broadcast text already on screen is
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText((total != -1) ?
                            TimeFormatter.format(total) :
                            "0:00");
                    // Starts the progress loop, which keeps re-posting itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // only used for seeks after the user starts dragging.
                        if ((fromUser) && (audioService != null)) {
                            // Programmatic setProgress calls from the updater also fire this
                            // callback; the fromUser filter above keeps those from sending seeks
                            // to the service.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });

                // Returns early so the idle reset below does not run.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: controls disabled and zeroed, the placeholder title, no blinking, and
            // the list redrawn so row indicators drop their playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting SAVE, as the
     * manager's actions read the playlist from that slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brinomex.zike.Audio574671.PlaylistManager.action.SAVE", null, this, Audio574671_PlaylistManager.class);
        saveIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574671_playlist.json");

        Audio574671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Restores visibility after stopping the blink timer so the label cannot be left invisible
     * mid-blink.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a click on a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id the track index;
     * onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Add Details menu item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneAllowed && hasTelephony()) {
                // Ringtone is offered only on devices with telephony, matching the check in
                // setAsSound.
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574671_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks reachability of the parent with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only the WRITE_SETTINGS request is handled here; every result is still passed to the
        // superclass afterwards.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
                // resultCode is not consulted; the permission is re-checked directly, and if it is
                // now granted the pending request continues to the storage step with the same code
                // and index.
                if (canWriteSettings()) {
                    // try again
                    if (pendingRequestCode != -1) {
                        if (pendingPermissionType != -1) {
                            requestStorageThenSetTone(pendingRequestCode, pendingPermissionType);
                        }
                    }
                } else {
                    // cancel
                    pendingRequestCode = -1; // invalidate the request
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and starts the current index, or 0 with no
            // playlist, so the play button resumes this screen's selection.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause goes through an intent to the service rather than a direct call.
                if (audioService != null) {
                    // let other clients know we're pausing
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist object.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
                // its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateContextMenu; -1 means the item did not
        // come from that menu and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();

            // Group 6 (track info) is handled separately below; every other group is dispatched by
            // the switch.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // ringtone
                        if (ringtoneAllowed) {
                            // If WRITE_SETTINGS is already granted the flow skips straight to the
                            // storage step; otherwise the settings step runs first and
                            // onActivityResult resumes it.
                            if (canWriteSettings()) {
                                requestStorageThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, index);
                                return true;
                            }
                            requestWriteSettingsThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, index);
                            return true;
                        }
                        break;

                    case 2:
                        // notification sound
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStorageThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
                                return true;
                            }
                            requestWriteSettingsThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
                            return true;
                        }
                        break;

                    case 3:
                        // alarm sound
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStorageThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND, index);
                                return true;
                            }
                            requestWriteSettingsThenSetTone(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND, index);
                            return true;
                        }
                        break;

                    // Share builds plain text from the selected item, not from what is playing,
                    // and hands it to the system chooser through ACTION_SEND.
                    case 4:
                        // share
                        if (shareAllowed) {
                            if (playlist != null) {
                                final AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = describeNowPlaying(audioItem);
                                    // Falls back to a listening_to text built from the app name
                                    // when the description is empty.
                                    if (0 == shareText.length()) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    // Download-then-play: the cache service downloads the item and then fires a
                    // PendingIntent that plays it.
                    case 11:
                        // download, then play
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLive())) {
                                // Fresh request codes from IdGenerator keep this PendingIntent and
                                // the load PendingIntent below distinct, since PendingIntents that
                                // differ only in extras would otherwise match.
                                final int requestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String trackTitle = audioItem.title;

                                // The PLAY intent carries the index, playlist id and manager
                                // prefix so the service can resolve the track later without this
                                // activity.
                                Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574671_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                    playIntent.putExtra("com.brinomex.zike.extra.TITLE", trackTitle);
                                }

                                // A load intent for the saved playlist JSON travels along as a
                                // PendingIntent, letting the service reload the playlist when it
                                // fires.
                                Intent loadIntent = Audio574671_PlaylistManager.createLoadIntent(this, "Audio574671_playlist.json");
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // Through the bound service the download is started
                                        // directly; without it, the same request is sent as a
                                        // DOWNLOAD intent with AUTOPLAY set.
                                        audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                        serviceIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Cache only: the same download without a play callback, and AUTOPLAY false
                    // when sent by intent.
                    case 12:
                        // cache
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.url);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it nothing happens and the
                    // item still counts as handled.
                    case 13:
                        // cancel download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                        break;

                    // Groups 14 and 15 both simply play the track.
                    case 14:
                    case 15:
                        // play
                        playTrack(index);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case 16: {
                        // pause
                        if ((audioService != null) && (playlist != null)) {
                            // Pause and stop act only when this row is the current track of the
                            // playlist the service is playing.
                            boolean isPlaying = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    case 17: {
                        // stop
                        if ((audioService != null) && (playlist != null)) {
                            boolean isPlaying = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Rewind seeks the service to 0 if this row is playing and resets its stored
                    // cache progress; for other rows only the stored progress is reset.
                    case 18: {
                        // rewind to the start of the track
                        if ((audioService != null) && (playlist != null)) {
                            boolean rewound = false;
                            boolean isPlaying = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // seekTo runs only after startIndex and autoplay are reset, as in
                                // the pause and stop cases.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.urlAt(index), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(index), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Deleting uses the bound service when available, otherwise a DELETE intent to
                    // AudioCacheService with the item URL.
                    case 19: {
                        // uncache and delete cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.url);
                                    return true;
                                }
                                Intent uncacheIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                startService(uncacheIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Unknown groups go to the superclass instead of being consumed.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Track info: remember the item and show the progress dialog; the fetch itself
                // starts in onPrepareDialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();

                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            // Every branch that reaches here consumes the event, including allowed-flag checks
            // that did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order: controls inflated and wired, list set up, saved state restored, autoplay extra read,
     * the playlist loaded or built, then volume stream, ads and theme colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574671_activity_title);
        // Inflates the control bar from its stub and hides the stub if inflation produces no view;
        // later findViewById lookups depend on this inflation.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView and its LinearLayoutManager must exist before refreshPlaylistView or
        // savePlaybackState runs.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);

        // Keeps a previously set accent colour and only fills in the app accent colour while the
        // -1 sentinel is present.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean havePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastFetchedHtml = savedInstanceState.getString(INSTANCE_LAST_FETCHED_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            // havePlaylist becomes true only when a track-info fetch was in progress at save time.
            havePlaylist = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SAVED_SCROLL_Y, 0);

            // A restored status text is written straight to the title so the screen does not flash
            // the placeholder.
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved spin request is restored so onCreateOptionsMenu can restart the spinner
            // after rotation.
            refreshAnimating = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the manager is already loading, a second load is not started; the pending broadcast
        // will deliver the playlist.
        if (!Audio574671_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574671_track_types, R.array.Audio574671_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while a track-info dialog or fetch is being restored,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = ((showingTrackInfo ||
                        havePlaylist) ? 0L : 86400000L);
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574671/playlist_1014689_794668_574671";
                expander = expander.fromResources(this, R.array.Audio574671_track_files,
                        R.array.Audio574671_track_titles,
                        R.array.Audio574671_track_descriptions,
                        R.array.Audio574671_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed from the resources; on recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574671_track_types, R.array.Audio574671_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner so the user sees the refresh is still in
            // progress.
            if (Audio574671_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume rocker associated with music during the lifetime of this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady applies them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // recreated or saved afterwards.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch, clears the pending item and removes the
                // dialog; with no task running only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the menu and then applies the share and refresh choices to it; the superclass is
     * called with the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed entirely.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable playlists and replays a spin request made
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so it survives the playlist being replaced after
            // expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices are accepted only while a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when it has a track, with the
            // URL appended for streams; otherwise from the local current item; otherwise a generic
            // app-name message.
            case R.id.share: {
                String shareText = "";
                // A now-playing text equal to the no_track placeholder is not shared.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isStream())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // describeNowPlaying always wraps in listening_to, so this branch adds the
                    // template text even for an empty description.
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (0 == shareText.length()) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass; handled ones return true.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the scroll row and playback state survive the activity being
        // killed in the background.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs on each showDialog: for the info dialog it fills the view, and for the progress dialog
     * it starts the actual fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Content is filled only while showingTrackInfo is set and the view was inflated
                // by onCreateDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // An empty or missing title shows the track_has_no_title text instead
                            // of a blank line.
                            title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section (artist, album, year, stream info, description) shows its
                        // heading, divider and text together, or hides all three when the string
                        // is null or empty.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after layout; before layout
                                    // the ScrollView has no content height and scrollTo would be
                                    // clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // A null pending item posts the failure runnable instead of fetching.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    // Live streams fetch stream metadata only when the URL is new per
                    // isNewErrorHtml; otherwise the dialog opens at once with empty metadata.
                    if (audioItem.type.isLive()) {
                        if (isNewErrorHtml(audioItem.url)) {
                            this.pendingItem = audioItem;

                            Fetcher shoutcastTask = new Fetcher(new Audio574671StreamInfoListener(this, audioItem));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        // Shows the dialog without stream metadata: title and description only.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    this.pendingItem = audioItem;
                    Audio574671TrackInfoListener listener = new Audio574671TrackInfoListener(this, audioItem);

                    // Asset tracks are read through an AssetFileDescriptor; other tracks are
                    // fetched by URL with TrackInfoFetchTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the path, e.g. folder
                            // "music" and URL "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses the URL as is.
                            String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio574671TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }

                    TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{audioItem.url});
                    return;
                }
                if (handler != null) {
                    handler.post(new Audio574671TrackInfoFailure(this));
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the stored preferences each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the radio button
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL maps to the off item; any other shuffle mode checks the on item.
                int check = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(check);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so any unmapped repeat mode also checks the off item.
                int check = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: check = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: check = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem selected = submenu.findItem(check);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the stored sound request when storage permission was granted; if the user cancels,
     * grantResults is empty and nothing is applied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from pendingPermissionType because the callback only carries
                    // the request code.
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes not issued by this activity go to the superclass.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is dropped on every path, granted or not, and also for codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On returning to the activity, an expandable playlist is refreshed according to the manager's
     * stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio574671_PlaylistManager.readStatus(this);
            // EXPANDED triggers a new expansion; SAVED triggers a load if the saved copy is older
            // than 86400000 ms (24 hours).
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the refresh flags and the status text; the keys match the reads
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in progress, so its absence on restore
        // means no fetch was running.
        if (pendingItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(INSTANCE_LAST_FETCHED_HTML, lastFetchedHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise no offset
        // is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SAVED_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the START intent with
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent i = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only if the field is null; onStop unregisters and nulls them,
        // so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once; if the service is not connected yet, the idle state
        // shows until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the blink timer keeps it from running while the activity is not visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio574671_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound, and resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            this.serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The spinner is cleared; a spin request saved in the bundle can still bring it back after
        // recreation.
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // -1 means no swatch colour; the control bar keeps its background, but the theme colours
        // are still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A primaryTextColor of -1 makes applyThemeColors derive the colours from the toolbar
        // theme.
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the AudioService is idle or playing the same playlist, the refreshed playlist is handed to it
                boolean isSetToAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // isSetToAudioService is computed just above, before the playlist field is
                // replaced, so it compares the service with the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574671_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever modes the loaded
                    // playlist carries.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeIntoService keeps the service's current track selected in the new
                    // playlist before the view is refreshed.
                    mergeIntoService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again through the manager right after it is
                    // applied.
                    savePlaylist();

                    // A service that was idle or playing the old version of this playlist gets the
                    // new instance.
                    if (isSetToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The UI refresh follows the hand-over so the controls reflect the new
                    // playlist.
                    refreshPlayerUi();

                    // if for any reason the activity happened to be paused while the service is disconnected, we might have missed
                    // the blink requests. Catch up here.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the resources by expanding.
                expandPlaylist();
            } else if ("com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as after loading, but without a save, since the expansion was
                // started with SAVE_AFTER_EXPANDING.
                boolean isSetToAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574671_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSetToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpin();
            } else if (!"com.brinomex.zike.Audio574671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brinomex.zike.Audio574671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; valueOf throws IllegalArgumentException
                // for any other text.
                String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the spinner; saving and loading errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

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
     * Receives state broadcasts from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from AudioService broadcasts, but only while the service is playing
         * this screen's playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another screen's playlist are ignored so they cannot change this
            // screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state extra is missing or is not
                // a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the position, shows play and blanks the title unless it
                    // already shows the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts the blink timer so the frozen time flashes.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the row for the current track
                // shows its new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; 0 is used when the extra is missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder; a non-empty one received while
                // stopped blanks the title, unless it already shows the placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brinomex.zike.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass reconciling cache records with the playlist and current playback; it returns
     * whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574671 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Does nothing unless both a playlist and the cache service are available; the result
            // then stays false.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Wifi is required to keep cached files flagged; being online is enough to
                // re-queue pending downloads.
                boolean allowDownload = NetworkUtils.isWifi();
                boolean allowCacheUpdate = NetworkUtils.isOnline();

                // With a service, records are also synced with playback; the second branch only
                // checks pinned and downloaded records.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the
                    // selected track so matching it against real items fails.
                    AudioItem selectedTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Loops stop early once the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fname = audioItem.url;
                            boolean isSelected = audioItem.matches(selectedTrack);
                            if (activity.audioCacheService.isTracked(fname)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(fname);
                                // Pinned items lose the flag unless wifi is available and the
                                // cached file exists.
                                if (audioCacheItem.pinned) {
                                    if (!(allowDownload && activity.cachedFileExists(audioCacheItem.filename))) {
                                        activity.audioCacheService.setFlag(fname, false);
                                        cacheChanged = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item gets flagged when wifi is
                                    // available and its file exists; otherwise its record is reset
                                    // to NONE.
                                    if (allowDownload && activity.cachedFileExists(audioCacheItem.filename)) {
                                        activity.audioCacheService.setFlag(fname, true);
                                    } else {
                                        // invalidate the cache
                                        activity.audioCacheService.setStatus(fname, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // sync download state
                                CacheItem.CacheState state = audioCacheItem.state;
                                // Queued records are re-enqueued while online, provided the item
                                // is cacheable and not live.
                                if (allowCacheUpdate && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlaying || !isSelected)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this playing playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(fname, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isSelected) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // In any other service state the record is left as is and the
                                    // loop moves to the next item.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fname, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; the continue
                    // statements skip items that need no change, so cacheChanged is set only after
                    // an actual update.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fname = audioItem.url;
                            if (activity.audioCacheService.isTracked(fname)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(fname);
                                if (audioCacheItem.pinned) {
                                    if (allowDownload && activity.cachedFileExists(audioCacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(fname, false);
                                } else {
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownload && activity.cachedFileExists(audioCacheItem.filename)) {
                                        activity.audioCacheService.setFlag(fname, true);
                                    } else {
                                        // invalidate the cache
                                        activity.audioCacheService.setStatus(fname, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is returned as a Boolean because the task uses raw Object types.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && cacheChanged && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
