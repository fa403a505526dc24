/*
 * Drives one audio player screen. It shows a track list, binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors the service's state in the seek bar, the time
 * labels, the title and the play/pause buttons. Fixed playlists are built straight from resource
 * arrays. Expandable ones are loaded, expanded and saved by Audio574682_PlaylistManager through
 * start-service intents, and the results come back as local broadcasts that replace the activity's
 * playlist and hand it to the playback service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's and the service's playlist. Bindings and
 * receivers are set up in onStart and torn down in onStop, so code that needs the service checks
 * audioService for null first.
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
 * The activity passes itself to TrackListAdapter as context and as both listeners, which is how
 * row taps and context menu builds reach onItemClick and onCreateContextMenu with a track index.
 */
public class Audio574682 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Name of the shared preferences file, read through getPrefs, that holds the shuffle and
     * repeat settings. The list scroll position and player state go to getPreferences instead,
     * which is a separate per-activity file.
     */
    static final String PREFS_NAME = "com.brinomex.zike.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Playlist file name sent with each load, save and expand request to the playlist manager, and
     * to createLoadIntent for the download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio574682_playlist.json";
    /**
     * Request code for the system write-settings screen, which onActivityResult matches to resume
     * the pending sound request. It is kept apart from the codes 1 to 3 that the storage
     * permission request uses.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;
    /**
     * Ids for showDialog: the track info dialog and the indeterminate progress dialog shown while
     * its data is fetched. Both onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio574682.CacheSyncTask cacheTask;
    private View trackInfoView;

    // Track Info Dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, saved across
     * recreation as a parcelable, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background track info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared in isNewUrl to decide whether a live stream's metadata must be fetched again, and
     * kept across recreation. Being volatile, a write on one thread is visible to reads on
     * another.
     */
    volatile String lastUrl;

    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources. It drives saving in onStop and reloading in onRestart, and at startup it also
     * sets needsRefresh.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * onServiceConnected and refreshTrackList consume it and clear it.
     */
    private boolean pendingStartPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the spinner should show but the refresh menu item doesn't exist yet.
     * onCreateOptionsMenu applies it once the menu is built, and it survives recreation through
     * the bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be the very object the service holds, because
     * onServiceConnected adopts the service's instance when they match, so index and mode changes
     * made here then reach the service directly.
     */
    private Playlist playlist;
    private CacheBinding serviceHolder;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    /**
     * Sound request remembered across the permission dialogs and the settings screen: the request
     * code (1 ringtone, 2 notification, 3 alarm) and the track index. A value of -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested blocks a second
     * bindService call while a bind is still in flight, and onStop resets both when the service
     * was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies to the current-time label on its next run; it flips on each
     * run.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service and refreshes the controls,
     * then reconciles the two playlists before any auto-play request runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // get() on the binder's reference yields the service object, which the activity then
            // calls directly for state queries and playlist hand-over.
            Audio574682.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio574682.this.serviceBound = true;
            Audio574682.this.updateControls();
            // Playback that was already paused when the activity bound gets the blinking time
            // display, just as a Paused broadcast would give it.
            if (Audio574682.this.audioService != null && Audio574682.this.isCurrentPlaylistPlaying()
                    && Audio574682.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Audio574682.this.statusBlinker != null) {
                Audio574682.this.statusBlinker.start();
            }
            // When the service holds a non-empty list that matches this one, the activity adopts
            // the service's object. When the service's list is empty, the activity's list is
            // handed over. A non-empty service list that doesn't match is left alone.
            if (Audio574682.this.playlist != null && Audio574682.this.audioService != null) {
                Playlist playlist = Audio574682.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance makes the adapter show the service's current
                    // track and shuffle order instead of the activity's copy.
                    if (Audio574682.this.playlist.matches(playlist)) {
                        Audio574682.this.playlist = playlist;
                        Audio574682.this.audioService.startIndex = 0;
                        Audio574682.this.audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio574682.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio574682.this.audioService.setPlaylist(Audio574682.this.playlist);
                    Audio574682.this.audioService.startIndex = 0;
                    Audio574682.this.audioService.setAutoPlay(false);
                }
                // A launch-time track request takes precedence over the plain start request. Both
                // flags are cleared after one attempt, so a later reconnect doesn't replay them.
                if (Audio574682.this.autoPlayTrack >= 0) {
                    Audio574682.this.playTrack(Audio574682.this.autoPlayTrack);
                    Audio574682.this.autoPlayTrack = -1;
                    Audio574682.this.pendingStartPlayback = false;
                } else if (Audio574682.this.pendingStartPlayback) {
                    Audio574682.this.playTrack(0);
                    Audio574682.this.pendingStartPlayback = false;
                }
            }
            Audio574682.this.updateShuffleIcon(Audio574682.this.getShuffleModeSetting());
            Audio574682.this.updateRepeatIcon(Audio574682.this.getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio574682.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio574682.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio574682.this.cacheBound = true;
            // Selects the shared cache file first, then hands mergeAndDelete the per-screen cache
            // file name. cacheBound marks the cache service as usable.
            Audio574682.this.audioCacheService.selectCache("audio_cache.dat");
            Audio574682.this.audioCacheService.mergeAndDelete("Audio574682_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the binding also clears serviceHolder along with cacheBound.
            Audio574682.this.cacheBound = false;
            Audio574682.this.serviceHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run toggles the current-time label between visible and invisible.
            // stopStatusBlink forces it back to visible after stopping the blinker.
            if (Audio574682.this.currentTimeView != null) {
                Audio574682.this.currentTimeView.setVisibility(Audio574682.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio574682.this.blinkVisible = !Audio574682.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and the current-time label from the service position. A
            // position of -1 sets the bar to -1 and shows 0:00.
            if (Audio574682.this.audioService != null) {
                if (Audio574682.this.progressBar != null) {
                    int currentPosition = Audio574682.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio574682.this.progressBar.setProgress(currentPosition);
                        Audio574682.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio574682.this.progressBar.setProgress(currentPosition);
                        Audio574682.this.setCurrentTimeText("0:00");
                    }
                    // The updater reschedules itself one second later only while the service
                    // reports playing, so the loop ends on its own on pause or stop.
                    // updateControls starts it again.
                    if (Audio574682.this.audioService.isPlaying()) {
                        Audio574682.this.progressBar.postDelayed(Audio574682.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static accessor that resets autoPlayTrack on the given activity and returns the new value,
     * -1. The other clear and reset helpers below follow the same pattern for their fields.
     */
    static int clearAutoPlayTrack(Audio574682 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearPendingAutoPlay(Audio574682 audio) {
        audio.pendingStartPlayback = false;
        return false;
    }

    static CacheBinding clearCacheBinding(Audio574682 audio) {
        audio.serviceHolder = null;
        return null;
    }

    /**
     * Builds a share line for a track: the title, then in parentheses whichever of artist, album
     * and year are non-empty, then for streams a space and the URL, all wrapped in the
     * listening_to string. For title "Song", artist "Band", no album and year "1999", the inner
     * text is "Song (Band, 1999)". With no title the URL alone is used, and a null item yields the
     * template with an empty argument.
     */
    private String describeTrack(AudioItem rowItem) {
        String text = "";
        if (rowItem != null) {
            String str = rowItem.title;
            if (str != null && str.length() > 0) {
                String str2 = rowItem.artist;
                String str3 = rowItem.album;
                String str4 = rowItem.year;
                boolean z = str2 != null && str2.length() > 0;
                boolean z2 = str3 != null && str3.length() > 0;
                boolean z3 = str4 != null && str4.length() > 0;
                // Parentheses are added only when at least one of the three parts exists, so a
                // title with no metadata stays bare.
                if (z || z2 || z3) {
                    str += " (";
                    if (z) {
                        str += str2;
                        if (z2) {
                            str += ", " + str3;
                        }
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z2) {
                        str += str3;
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z3) {
                        str += str4;
                    }
                    str += ")";
                }
                text = rowItem.isStream() ? (str.length() > 0 ? str + " " : str) + rowItem.url : str;
            } else {
                String str5 = rowItem.url;
                if (str5 != null && str5.length() > 0) {
                    text = rowItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called only once system-settings write access is available. It records the request, then
     * either asks for storage permission, with a rationale dialog first when the system wants one,
     * or acts at once when the permission is already held. When permission is requested,
     * onRequestPermissionsResult receives the outcome and reads pendingRequestTrack back.
     */
    private void requestStorageAndSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means write access to external storage is
        // still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // One listener serves both buttons. Only OK goes on to the system
                                // prompt, and it uses the stored code so the result maps back to
                                // the right sound type. Cancel, any other button and dismissal
                                // drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio574682.this.pendingRequestCode = -1;
                                        Audio574682.this.pendingRequestTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574682.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio574682.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio574682.this.pendingRequestCode = -1;
                                        Audio574682.this.pendingRequestTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio574682.this.pendingRequestCode = -1;
                                Audio574682.this.pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the prompt appears straight away; the pending fields stay
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so request codes map to RingtoneManager types: 1 to
        // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM (4). Unknown codes do nothing,
        // and the pending request is cleared either way.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds that the saved copy may have. Callers pass 86400000 (one day) or 0.
     * PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.brinomex.zike.Audio574682.PlaylistManager.action.LOAD", null, this,
                Audio574682_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream. With metadata present (checked by reference
     * against ShoutcastInfo.empty()), a non-empty song title is added to the item title after a
     * blank line, and the metadata text gets five lines: online status, current and unique
     * listeners, peak, maximum and bitrate. Without metadata, the title is the item's own and the
     * metadata text is empty, which hides that section. Artist, album and year are always blanked,
     * so onPrepareDialog hides those sections; the description comes from the item.
     */
    static void fillStreamTrackInfo(Audio574682 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            audio.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + property + property + shoutcastInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(audio.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(property)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(property)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(property)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        audio.trackInfoShoutcast = shoutcastText;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once. Then, on the UI thread, it replaces the
     * progress dialog with the info dialog, scrolled to the top.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio574682.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    Audio574682.fillStreamTrackInfo(Audio574682.this, audioItem, shoutcastInfo);
                    Audio574682.this.trackInfoScrollY = 0;
                    Audio574682.this.showingTrackInfo = true;
                    Audio574682.this.showDialog(TRACK_INFO_DIALOG);
                    Audio574682.this.isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in tintColor. SHUFFLE keeps whatever drawable is set
     * and uses defaultColor, so the two states differ only by colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newSetting) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (newSetting) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then
     * updates the icon, saves the mode and shows the message. The service's list is reshuffled
     * only when its order differs from the activity's; when both fields hold the same object, the
     * first shuffle has already put them in the same order, so it isn't shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newSetting, String title) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newSetting;
            if (newSetting == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = newSetting;
            if (newSetting == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(newSetting);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newSetting.name());
                // commit writes before it returns, so getShuffleModeSetting sees the new value
                // straight after.
                editor.commit();
            }
        }

        if (title != null && title.length() > 0) {
            showMessage(title);
        }
    }

    /**
     * OFF and ONE_TRACK differ by both drawable and colour. ALL_TRACKS uses the plain repeat
     * drawable in defaultColor, because the colorPrimary filter set in that branch is replaced by
     * the setColorFilter call after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newSetting) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (newSetting) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the icon and
     * saves the mode, so getRepeatModeSetting returns it from then on. A null or empty title shows
     * no message.
     */
    private void setRepeatMode(Playlist.RepeatMode newSetting, String title) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newSetting);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newSetting;
        }

        updateRepeatIcon(newSetting);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newSetting.name());
                editor.commit();
            }
        }

        if (title != null && title.length() > 0) {
            showMessage(title);
        }
    }

    /**
     * A single listener handles both OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause while the service plays this screen's playlist and play otherwise; playback of
     * another playlist counts as not playing here. The button views are looked up lazily and
     * cached.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean alwaysTrue() {
        return true;
    }

    /**
     * True only when the cache service is bound and the named file exists at the path it reports;
     * a null or empty name counts as not cached.
     */
    static boolean isFileCached(Audio574682 audio, String fileName) {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastUrl; a null URL counts as not new, so no
     * metadata fetch starts for it.
     */
    private boolean isNewUrl(String str) {
        return str != null && !str.equals(this.lastUrl);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Shows a dialog about modifying system settings. OK opens the system write-settings screen
     * for this package, and onActivityResult continues the pending request from there. Any other
     * outcome drops the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio574682.this.pendingRequestCode = -1;
                                Audio574682.this.pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brinomex.zike"));
                                Audio574682.this.startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST);
                                return;
                            }
                            default:
                                Audio574682.this.pendingRequestCode = -1;
                                Audio574682.this.pendingRequestTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio574682.this.pendingRequestCode = -1;
                        Audio574682.this.pendingRequestTrack = -1;
                    }
                });
    }

    static void showStreamTrackInfo(Audio574682 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.onTrackInfoLoaded(item, shoutcastInfo);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    static void handPlaylistToService(Audio574682 audio, Playlist playlist) {
        // Nothing happens without a service or a playlist. If the service has no playlist yet, the
        // new one is set directly.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist object, the index
                // mapping is skipped and only the playback state is copied.
                if (!servicePlaylist.isIdentical(audio.playlist)) {
                    // A service list that doesn't match the new one stays with the service, and
                    // the method returns without setting anything.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Carries the service's position over. Its current index is kept when that row
                    // is the item being played; otherwise the playing item is looked up in the new
                    // list, first as an item and then by URL. For example, if the service's index
                    // is -1 but it plays an item found at position 5 of the new list, the new
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found (-1) or is out of range leaves the new list's own
                    // current index in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, which savePlaybackPosition
                // later stores as playerState.
                playlist.playbackState = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    static boolean alwaysFalse() {
        return false;
    }

    /**
     * Derives the two control colours and paints the controls: defaultColor for the buttons and
     * the title and time texts, tintColor for the shuffle and repeat indicators. A vibrantColor of
     * -1 means none was supplied, and the primary colour of the toolbar theme is used instead; if
     * that theme attribute is missing, defaultColor keeps its previous value.
     */
    private void applyColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                vibrantColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                this.defaultColor = vibrantColor;
            }
        } else {
            this.defaultColor = vibrantColor;
        }

        // tintColor starts equal to defaultColor and is refined from the toolbar theme when one is
        // set.
        this.tintColor = this.defaultColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), this.defaultColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.defaultColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.defaultColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get tintColor here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon recolour them per mode when they are called later.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Last step of the sound flow. It needs mounted external storage, a playlist and an item at
     * the index. It refuses live streams, and refuses a ringtone on a device without telephony.
     * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService. Each
     * refusal shows a long toast giving the reason.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    // getSoundTypeName accepts only types 1, 2 and 4 and throws for any other, so
                    // callers must pass RingtoneManager types.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    static boolean alsoAlwaysTrue() {
        return true;
    }

    /**
     * Selects the track on the activity's playlist. If the adapter has a row at that index and the
     * service is known, it hands the playlist over and sends the play action with the index.
     * Without a service only the selection changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            this.trackTitleView = null;
            // Binds with the same intent when not yet bound, in which case onServiceConnected
            // refreshes the controls; otherwise they are refreshed here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    static boolean alsoAlwaysFalse() {
        return false;
    }

    static int clearPendingRequestCode(Audio574682 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Also records the text in statusText, which updateControls and the broadcast handlers compare
     * with no_track.
     */
    private void setTrackTitleText(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    static int clearPendingRequestTrack(Audio574682 audio) {
        audio.pendingRequestTrack = -1;
        return -1;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the playlist manager
     * service. A playlist with this screen's key, modes and id goes into the manager's static slot
     * before the intent is sent, and the manager is asked to save the result. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574682.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574682_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574682/playlist_1014689_794668_574682";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.playlistId = getClass().getName();
        Audio574682_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574682_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574682_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574682_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574682_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    static int resetTrackInfoScroll(Audio574682 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, scrolls to the
     * saved first row, then serves any pending auto-play. Auto-play starts only when the service
     * is stopped, or paused on another playlist (&& binds tighter than ||), so playback already in
     * progress is never interrupted.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio574682));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is the first fully visible row stored by savePlaybackPosition, or 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The request is consumed even when playback wasn't started.
                this.autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method leaves early and the flags stay untouched.
                if (!this.pendingStartPlayback) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service. Without them the flags stay set,
            // and onServiceConnected serves them later.
            this.pendingStartPlayback = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    static AudioItem clearPendingItem(Audio574682 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * The saved preference decides; the playlist and service fallbacks are reached only if
     * getPrefs returns null. A stored name that isn't a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode != null) {
            return repeatMode;
        }
        else if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        else if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        else {
            return Playlist.RepeatMode.OFF;
        }
    }

    static TrackInfoTask clearTrackInfoTask(Audio574682 audio) {
        audio.currentTask = null;
        return null;
    }

    /**
     * Same lookup order as getRepeatModeSetting, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode != null) {
            return shuffleMode;
        }
        else if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        else if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, into the activity's
     * own preferences. With a playlist it also saves the playback state name and the current
     * index. refreshTrackList reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and its playlist matches this screen's, whatever the playback
     * state. Many handlers use it to ignore service events that concern another playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as telephony present. Otherwise PHONE_TYPE_NONE (0) means no
     * phone radio, which blocks the ringtone menu item and the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Attaches a progress view to the refresh item when the menu exists. Otherwise it sets
     * refreshPending, so onCreateOptionsMenu shows the spinner later and onSaveInstanceState keeps
     * it across recreation.
     */
    private void showRefreshSpinner() {
        boolean b;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.menu_progress);
            b = false;
        } else {
            b = true;
        }
        this.refreshPending = b;
    }

    /**
     * Resets the seek bar and the current-time label to zero, looking the bar up first if it isn't
     * cached.
     */
    static void resetPlaybackProgress(Audio574682 audio) {
        if (audio.progressBar == null) {
            audio.progressBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.progressBar != null) {
            audio.progressBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    /**
     * Clears both the progress view and any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshPending = false;
    }

    /**
     * Brings all controls in line with the service. The seek bar is looked up fresh each time
     * because onStop drops it. With no service, or with another playlist in it, everything shows
     * an idle state. Otherwise the bar's range and position, the times and the title follow the
     * current track, and the one-second updater starts while playback runs.
     */
    private void updateControls() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The service's title is used only when none has been shown yet or the shown text
                // still reads no_track, so a title set by a broadcast isn't overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getPosition();
                String currentText;
                if (currentPosition != -1) {
                    this.progressBar.setProgress(currentPosition);
                    currentText = TimeFormatter.format(currentPosition);
                } else {
                    this.progressBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);

                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second progress loop, which stops on its own once the service
                // stops playing.
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }

            // A drag by the user always updates the time label, but seeks the service only while
            // it plays this playlist; progress changes made by code are ignored.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio574682.this.audioService != null) {
                        if (Audio574682.this.isCurrentPlaylistPlaying()) {
                            Audio574682.this.audioService.seekTo(progress);
                        }
                        Audio574682.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static slot rather than in the intent, and the
     * intent only names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574682.PlaylistManager.action.SAVE", null, this,
                Audio574682_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio574682_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    static void startStatusBlinker(Audio574682 audio) {
        if (audio.statusBlinker != null) {
            audio.statusBlinker.start();
        }
    }

    /**
     * Does nothing while the label isn't cached. Otherwise it stops the blinker and leaves the
     * label visible, whatever state the last blink left it in.
     */
    private void stopStatusBlink() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recolours both indicators from the saved settings.
     */
    static void refreshModeIcons(Audio574682 audio) {
        audio.updateShuffleIcon(audio.getShuffleModeSetting());
        audio.updateRepeatIcon(audio.getRepeatModeSetting());
    }

    /**
     * A row tap plays that track; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Audio574682.getAnalyticsPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each item's id is the track index and its group id names
     * the action, which onContextItemSelected switches on. The groups are 6 for track info (only
     * when the row has an item), 1 for ringtone (only with telephony), 2 for notification sound, 3
     * for alarm sound and 4 for share, each gated by its enabled flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574682_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a pending request continues with the storage
     * permission step if access is now granted; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST) {
            if (canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                    requestStorageAndSetSound(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands the activity's playlist to the service and starts
     * its current track. Prev and next go through the service only while it plays this playlist;
     * otherwise they move the selection in the activity's playlist and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play does nothing while the service isn't bound yet.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    startIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    Audio574682.getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // message for each.
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                switch (repeatModeSetting) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, with the item id carrying the track index. Once
     * a listed group matches, the method returns true even if its preconditions fail and nothing
     * happens; only unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Sound actions first go through requestWriteSettings when system settings can't
                // be written; otherwise they go straight to the storage permission step. The
                // request codes 1 to 3 select the sound type later on.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetSound(1, trackIndex);
                            return true;
                        }
                        requestWriteSettings(1, trackIndex);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetSound(2, trackIndex);
                            return true;
                        }
                        requestWriteSettings(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetSound(3, trackIndex);
                            return true;
                        }
                        requestWriteSettings(3, trackIndex);
                        return true;
                    }
                    break;
                // Share falls back to an app-name message when the description is empty; a missing
                // playlist or item only shows an error.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String shareText = describeTrack(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Remembers the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog, which reads pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            this.pendingItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Download the track, then start playing it
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            // Download-then-play builds a play intent for AudioService carrying
                            // the track index, playlist id, manager prefix and title, plus a
                            // second PendingIntent that reloads the playlist file. The play intent
                            // is wrapped in a PendingIntent that goes along with the download
                            // request. PendingIntent matching ignores extras, so a fresh request
                            // code from IdGenerator keeps each one separate.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574682_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio574682_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the call directly. Otherwise the
                                // download is requested through an intent to AudioCacheService,
                                // which carries the same URL and the PendingIntent as
                                // AUTOPLAY_INTENT with AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                Audio574682.getAnalyticsPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Queues a download without playing; only cacheable, non-live items qualify.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(trackItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, since it has no intent path.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.url);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    Audio574682.getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; otherwise nothing is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // Reset the saved playback position of the track
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Resets the stored position for the row's URL to 0. When the row is the
                        // service's current track, playback also seeks to 0. The list is redrawn
                        // only if something was reset.
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.urlAt(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.urlAt(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row's URL, directly through the bound cache
                // service or through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(trackItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons to onClick, sets up the list,
     * restores saved dialog and menu state, then gets a playlist. If the manager isn't already
     * loading or expanding, an expandable playlist is loaded from the saved file and a fixed one
     * is built straight from the resource arrays. While the manager is busy, only flags and the
     * spinner are set, and the playlist arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574682_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        // onToolbarSwatchReady later looks up R.id.music_controls to colour it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the accent colour hasn't been resolved yet.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        boolean isLoadingOrExpanding;
        // Restores what onSaveInstanceState stored. The local flag becomes true when track info
        // was showing or a fetch was in progress, and it then makes the playlist load pass a max
        // age of 0 instead of one day.
        if (icicle != null) {
            isLoadingOrExpanding = icicle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isLoadingOrExpanding;
            this.lastUrl = icicle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) isLoadingOrExpanding = true;
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            isLoadingOrExpanding = false;
        }

        // AutoPlayTrack picks a track that is played once the service connects or the playlist
        // arrives.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingStartPlayback = false;
        if (!Audio574682_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574682_track_types, R.array.Audio574682_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Expandable lists come from the saved file, which may be at most one day old in
                // the normal case.
                requestPlaylistLoad(!this.showingTrackInfo && !isLoadingOrExpanding ? 86400000L : 0L);
            } else {
                // Fixed lists are built synchronously from the four resource arrays with the saved
                // modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574682/playlist_1014689_794668_574682";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Audio574682_track_files,
                        R.array.Audio574682_track_titles, R.array.Audio574682_track_descriptions,
                        R.array.Audio574682_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleModeSetting();
                expander2.repeatMode = getRepeatModeSetting();
                expander2.playlistId = this.getClass().getName();
                this.playlist = expander2.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here;
            // after recreation it came from the bundle.
            if (icicle == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574682_track_types, R.array.Audio574682_track_files);
            }
            if (Audio574682_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColors take the colour from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills in its contents each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio574682.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio574682.this.showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops the fetch and forgets the item.
                        // removeDialog discards the dialog, so the next showDialog builds a new
                        // one.
                        if (Audio574682.this.currentTask != null) {
                            Audio574682.this.currentTask.cancel(true);
                            Audio574682.this.currentTask = null;
                            Audio574682.this.pendingItem = null;
                            Audio574682.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an always-visible action with its icon unless shareMenuVisible is false.
     * The refresh item exists only when needsRefresh is set; its reference is kept for the
     * spinner, and a spinner that showRefreshSpinner deferred is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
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

        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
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
     * Cancels an unfinished track info fetch and drops the service reference; unbinding is handled
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions. Items left unhandled, including the two shuffle choices, are also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Shows a message and does nothing more.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and state before rebuilding, so refreshTrackList can
            // scroll back once the expanded list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Audio574682.getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers what the service is playing, with the URL appended for streams.
            // Otherwise it describes the playlist's current track, and failing both it uses an
            // app-name message.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String sharingText = this.audioService.getNowPlayingText();
                    if (sharingText != null && sharingText.length() > 0
                            && !sharingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, sharingText);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isStream()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground, and clears the flag that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch for pendingItem. Each section, made of a heading, a divider line and a
     * text, is shown only when its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set and the view has been built.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only on the path where a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio574682.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Chooses the fetch for the pending item: live streams fetch stream metadata, assets
            // read the bundled file, and anything else fetches from its URL. Each task is stored
            // in currentTask so it can be cancelled.
            AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A live stream whose URL equals lastUrl skips the fetch and shows its info at
                    // once with empty metadata.
                    if (isNewUrl(trackItem.url)) {
                        this.pendingItem = trackItem;
                        Audio574682StreamInfoListener listener = new Audio574682StreamInfoListener(this, trackItem);
                        Fetcher fetchTask = new Fetcher(listener);
                        this.currentTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    onTrackInfoLoaded(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = trackItem;
                Audio574682TrackInfoListener listener = new Audio574682TrackInfoListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.currentTask = assetTask;
                    try {
                        String url = trackItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For folder "audio" and url "a.mp3" the path is "audio/a.mp3"; a null or
                        // empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio574682TrackInfoFallback(this, trackItem));
                        }
                        return;
                    }
                }
                TrackInfoFetchTask remoteTask = new TrackInfoFetchTask(listener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.url});
                return;
            }
            // With no pending item, a failure runnable is posted to the UI thread.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio574682TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the radio item that matches each saved mode, so the submenus show the current
     * settings when the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission outcome for codes 1 to 3 and, when it was granted (0), sets
     * the remembered track as ringtone (1), notification (2) or alarm (4). Other codes go to the
     * superclass. The pending request is cleared in every case, so after a denial the user must
     * start again from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * On return from the stopped state, an expandable list resets the ad manager and checks the
     * manager's stored status. EXPANDED triggers a fresh expansion, and SAVED triggers a load of a
     * file no more than one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and menu state under the keys onCreate reads back. The info dialog's scroll
     * offset is read from the live view only while that dialog is showing; otherwise no offset is
     * saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService once and registers the three local receivers, each guarded so a
     * repeated start doesn't register twice, then refreshes the controls. The bind intent carries
     * the START action and player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent playbackIntent = new Intent("com.brinomex.zike.audio.action.START", null,
                    this, AudioService.class);
            playbackIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart: stops the blinker, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync task, unbinds, and unregisters the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        if (this.playlistExpandable && !Audio574682_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes updateControls and setTrackTitleText look them up afresh
        // after the next start.
        this.trackTitleView = null;
        this.progressBar = null;
        hideRefreshSpinner();
    }

    /**
     * Receives the colours derived for the toolbar. A toolbarColor of -1 leaves the control bar
     * background alone, and a vibrantColor of -1 makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's current one, reapply the saved modes, hand it to the service and redraw.
     * NOT_LOADED starts an expansion from resources, and an ERROR status of ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced. The service gets the new list again
                // afterwards only if it had none or held a list matching this screen's old one.
                boolean updateService = Audio574682.this.audioService != null
                        && (Audio574682.this.audioService.getPlaylist() == null
                        || Audio574682.this.audioService.getPlaylist().matches(Audio574682.this.playlist));
                Playlist.RepeatMode repeatModeSetting = Audio574682.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = Audio574682.this.getShuffleModeSetting();
                Playlist currentPlaylist = Audio574682_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio574682.this.playlist = currentPlaylist;
                    Audio574682.this.playlist.repeatMode = repeatModeSetting;
                    Audio574682.this.playlist.shuffleMode = shuffleModeSetting;
                    // handPlaylistToService keeps a non-matching service list; the updateService
                    // step below still sets the new list when the service was on this screen's old
                    // list.
                    Audio574682.handPlaylistToService(Audio574682.this, Audio574682.this.playlist);
                    Audio574682.this.refreshTrackList();
                    Audio574682.this.updateShuffleIcon(Audio574682.this.getShuffleModeSetting());
                    Audio574682.this.updateRepeatIcon(Audio574682.this.getRepeatModeSetting());
                    Audio574682.this.savePlaylist();
                    if (updateService) {
                        Audio574682.this.audioService.setPlaylist(Audio574682.this.playlist);
                        Audio574682.this.audioService.startIndex = 0;
                    }
                    Audio574682.this.updateControls();
                    if (Audio574682.this.audioService != null && Audio574682.this.isCurrentPlaylistPlaying()
                            && Audio574682.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Audio574682.this.statusBlinker != null) {
                        Audio574682.this.statusBlinker.start();
                    }
                }
                return;
            }
            if ("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio574682.this.expandPlaylist();
                return;
            }
            if ("com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio574682.this.audioService != null
                        && (Audio574682.this.audioService.getPlaylist() == null
                        || Audio574682.this.audioService.getPlaylist().matches(Audio574682.this.playlist));
                Playlist.RepeatMode repeatModeSetting = Audio574682.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = Audio574682.this.getShuffleModeSetting();
                Playlist currentPlaylist = Audio574682_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio574682.this.playlist = currentPlaylist;
                    Audio574682.this.playlist.repeatMode = repeatModeSetting;
                    Audio574682.this.playlist.shuffleMode = shuffleModeSetting;
                    Audio574682.handPlaylistToService(Audio574682.this, Audio574682.this.playlist);
                    Audio574682.this.refreshTrackList();
                    Audio574682.this.updateShuffleIcon(Audio574682.this.getShuffleModeSetting());
                    Audio574682.this.updateRepeatIcon(Audio574682.this.getRepeatModeSetting());
                    if (updateService) {
                        Audio574682.this.audioService.setPlaylist(Audio574682.this.playlist);
                        Audio574682.this.audioService.startIndex = 0;
                    }
                }
                // The spinner goes once expansion reports back, even when the manager returned no
                // playlist.
                Audio574682.this.hideRefreshSpinner();
                return;
            }
            // Only ERROR carries a status here. Statuses other than ERROR_EXPANDING cause no
            // change, and PLAYLIST_SAVED needs no action.
            if (!"com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio574682.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * screen's playlist; events about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio574682.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant, which valueOf maps back to the
                // enum.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and restarts the time at
                    // 0:00 with no blinking.
                    case Preparing:
                        if (Audio574682.this.audioService != null) {
                            Audio574682.this.setTrackTitleText(Audio574682.this.audioService.getNowPlayingText());
                        }
                        Audio574682.this.updatePlaybackButtons(true);
                        Audio574682.this.stopStatusBlink();
                        if (Audio574682.this.progressBar != null) {
                            Audio574682.this.progressBar.setProgress(0);
                        }
                        Audio574682.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and the time, shows play, and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        if (Audio574682.this.progressBar == null) {
                            Audio574682.this.progressBar = (SeekBar) Audio574682.this.findViewById(R.id.seekbar);
                        }
                        if (Audio574682.this.progressBar != null) {
                            Audio574682.this.progressBar.setProgress(0);
                        }
                        Audio574682.this.setCurrentTimeText("0:00");
                        Audio574682.this.updatePlaybackButtons(false);
                        Audio574682.this.stopStatusBlink();
                        if (Audio574682.this.statusText != null
                                && !Audio574682.this.statusText.equals(Audio574682.this.getString(R.string.no_track))) {
                            Audio574682.this.setTrackTitleText("");
                        }
                        break;
                    // Playing runs a full updateControls, which also starts the progress loop.
                    case Playing:
                        Audio574682.this.updateControls();
                        Audio574682.this.updatePlaybackButtons(true);
                        Audio574682.this.stopStatusBlink();
                        break;
                    // Paused blinks the time label.
                    case Paused:
                        Audio574682.this.updatePlaybackButtons(false);
                        if (Audio574682.this.statusBlinker != null) {
                            Audio574682.this.statusBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state broadcast redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Audio574682.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates are applied only while the seek bar is cached.
            if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio574682.this.progressBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    Audio574682.this.progressBar.setProgress(position);
                    Audio574682.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and a real title is showing, in line with the Stopped handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio574682.this.audioService != null
                            && Audio574682.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio574682.this.statusText != null
                            && !Audio574682.this.statusText.equals(Audio574682.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio574682.this.getString(R.string.no_track);
                }
                Audio574682.this.setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title area.
            if (!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brinomex.zike.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio574682.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the UI thread and walks the playlist, stopping early on cancel, to reconcile
         * each tracked cache entry. Pinned entries get setFlag(url, false) unless
         * NetworkUtils.isWifi() holds and the file exists. Downloaded entries get setFlag(url,
         * true) when both hold, and NONE otherwise. Queued entries are enqueued again while
         * NetworkUtils.isOnline() holds. PLAYING or STREAMING entries that aren't the service's
         * current item become STOPPED. The service's current item then gets PLAYING, STREAMING or
         * PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = Audio574682.this.playlist;
            boolean changed = false;
            if (playlist != null && Audio574682.this.audioCacheService != null) {
                boolean isKeepCacheEnabled = NetworkUtils.isWifi();
                boolean isAutoDownloadEnabled = NetworkUtils.isOnline();
                if (Audio574682.this.audioService != null) {
                    boolean isCurrentPlaylist = Audio574682.this.playlist.matches(Audio574682.this.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), and a false isCurrentPlaylist already keeps the
                    // current-item branch from running.
                    AudioItem currentItem = isCurrentPlaylist ? Audio574682.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Audio574682.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = Audio574682.this.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isSameAs = trackItem.matches(currentItem);
                            if (Audio574682.this.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = Audio574682.this.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(isKeepCacheEnabled && Audio574682.isFileCached(Audio574682.this, cacheItem.filename))) {
                                        Audio574682.this.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isKeepCacheEnabled && Audio574682.isFileCached(Audio574682.this, cacheItem.filename)) {
                                        Audio574682.this.audioCacheService.setFlag(url, true);
                                    } else {
                                        Audio574682.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        Audio574682.this.audioCacheService.enqueueDownload(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isSameAs)) {
                                    Audio574682.this.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isSameAs) {
                                CacheItem.CacheState newState;
                                if (Audio574682.this.audioService.isPlaying()) {
                                    newState = Audio574682.this.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!Audio574682.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                Audio574682.this.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pinned and downloaded checks run, and
                    // playback states are left alone.
                    int size = Audio574682.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = Audio574682.this.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (Audio574682.this.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = Audio574682.this.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (isKeepCacheEnabled && Audio574682.isFileCached(Audio574682.this, cacheItem.filename)) {
                                        continue;
                                    }
                                    Audio574682.this.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isKeepCacheEnabled && Audio574682.isFileCached(Audio574682.this, cacheItem.filename)) {
                                        Audio574682.this.audioCacheService.setFlag(url, true);
                                    } else {
                                        Audio574682.this.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Audio574682.this.playlist != null) {
                AudioCacheService service = Audio574682.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the UI thread, the list is redrawn only if something changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && Audio574682.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio574682.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
