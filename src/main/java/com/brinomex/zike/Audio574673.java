/*
 * Runs an audio playlist screen that shows a playlist in a RecyclerView and forwards play, pause,
 * stop, skip, seek, shuffle and repeat requests to a bound AudioService. The playlist is either
 * built directly from resource arrays or loaded and expanded by the playlist manager service,
 * whose broadcasts arrive in PlaylistManagerReceiver and are synced into the service's queue
 * through syncServicePlaylist. Playback changes come back as local broadcasts in
 * AudioServiceReceiver, which redraw the play/pause buttons, seek bar, time labels and the
 * blinking time shown while paused. Context-menu entries reach the cache service, a track-info
 * dialog, sharing, and setting a track as ringtone, notification or alarm sound after a two-step
 * permission flow. onStart binds the service and registers the receivers, and onStop undoes both,
 * so the broadcast handlers only run while the activity is started.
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

public class Audio574673 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean ENABLED = true;

    /**
     * Shared by every instance of this activity; its only use is in isParentReachable, which asks
     * it whether the parent activity can be reached.
     */
    private static ActivityChecker helper = new ActivityChecker();

    /**
     * Tint for the transport buttons, track title and time labels; applyToolbarColors replaces it
     * from the toolbar theme or the toolbar swatch, so the initial value only shows if neither
     * supplies a color.
     */
    private int primaryColor = -0x20000001;
    /**
     * Derived from primaryColor in applyToolbarColors through the theme's tint color; used for the
     * shuffle and repeat indicators when their mode is off.
     */
    private int secondaryColor = -0x20000001;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, which is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy; because binding finishes asynchronously
     * after onStart, nearly every playback path checks it for null before use.
     */
    private AudioService service;
    /**
     * serviceBound is true between onServiceConnected and onStop's unbind; bindRequested stops
     * onStart and playTrack from issuing a second bindService while a bind is already pending, and
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * URL compared by isNewFailure: a live item whose URL equals it skips the metadata fetch and
     * gets empty stream info. It survives recreation under the LastBad7Html key.
     */
    volatile String lastFailedHtml;
    private CacheBinding pendingCache;
    /**
     * Each time the Blinker runs this runnable, the current-time label flips between visible and
     * invisible, producing the blink used while playback is paused; stopBlinking halts it and
     * forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Visibility the next blink tick applies; it is inverted after every tick, so consecutive
     * ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display, captured in onCreate; -1 until then or when no display is
     * available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 meaning none. onServiceConnected or
     * refreshList consumes it once and resets it to -1, whichever finds both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from track-info callbacks change dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * True while the track-info dialog (id 2) should be on screen; OK or cancel clears it, and it
     * is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description ScrollView; onSaveInstanceState reads it from the live
     * dialog and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand
     * instead of one built directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection; when it is null the download and delete context actions fall back to
     * starting AudioCacheService with an intent, while cancel download and the Wi-Fi sync pass do
     * nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Reused by showToast, so quick successive mode changes replace the text of one toast instead
     * of queuing several.
     */
    private Toast toast = null;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and refilled in every
     * onPrepareDialog for id 2.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog, filled by setTrackInfo; in onPrepareDialog a null or
     * empty value hides that field's heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched and the task fetching them; showTrackInfo, cancelling
     * the progress dialog and onDestroy clear them, and pendingItem is saved so a fetch restarts
     * after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Last text passed to setTrackTitle, kept even if no title view exists; compared with the
     * no_track string to tell a real title from the idle placeholder, and saved across recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * shows the spinner once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * Switches for the context-menu sound and share entries and the toolbar share item; they start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    /**
     * Context-menu choice held while a permission prompt is open: pendingTrack holds the sound
     * request code (1 ringtone, 2 notification, 3 alarm) and pendingType the playlist position, as
     * assigned in requestWriteSettingsPermission and requestSoundPermission; -1 in both means
     * nothing is pending.
     */
    private int pendingTrack = -1;
    private int pendingType = -1;

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // used by the track info callbacks
    static void showStreamTrackInfo(Audio574673 audio, AudioItem item, ShoutcastInfo info) {
        // Static bridge that lets code holding an activity reference reach the private
        // showTrackInfo, which posts the dialog swap to the main thread.
        audio.showTrackInfo(item, info);
    }

    /**
     * Zeroes the stored description scroll so the next track-info dialog opens at the top; returns
     * the new value, 0.
     */
    static int resetTrackInfoScroll(Audio574673 a) {
        a.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the item whose details are being fetched; returns null, the new field value.
     */
    static AudioItem clearPendingItem(Audio574673 a) {
        a.pendingItem = null;
        return null;
    }

    /**
     * Forgets the track-info task without cancelling it; returns null, the new field value.
     */
    static TrackInfoTask clearTrackInfoTask(Audio574673 a) {
        a.pendingTask = null;
        return null;
    }

    /**
     * Starts the manager service's LOAD action for the playlist file, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra; onCreate passes 0 when track-info state is being restored and
     * 86400000, one day in milliseconds, otherwise. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.brinomex.zike.Audio574673.PlaylistManager.action.LOAD", null, this, Audio574673_PlaylistManager.class);
        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574673_playlist.json");
        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one while
     * keeping the stored repeat and shuffle modes, a load that found nothing starts an expansion,
     * and a finished or failed expansion stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because matches must compare against the
                // list the service may be playing; a service with no queue counts as playing this
                // playlist.
                boolean isPlayingCurrentPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager hands its result over through this static accessor; null means
                // nothing usable was produced, and the broadcast then changes nothing.
                Playlist newList = Audio574673_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    // Modes are copied from preferences onto the new list because getRepeatMode
                    // and getShuffleMode read the stored settings, not the replaced list.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Moves the new list's current index onto the service's playing track before
                    // the adapter redraws, so the highlighted row follows playback.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the list just received, now carrying the copied modes, back to the
                    // manager's SAVE action.
                    savePlaylist();

                    // The service gets the new list only when it was playing this playlist or had
                    // none, so a queue for another playlist is left in place.
                    if (isPlayingCurrentPlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateControls();

                    // Paused playback on this playlist keeps its blinking time label after the
                    // list swap and control refresh.
                    if (service != null && isPlayingCurrentPlaylist()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // through an expansion.
                expandPlaylist();
            }
            else if ("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED but without a save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean isPlayingCurrentPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newList = Audio574673_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // stops once the expansion broadcast arrives.
                hideRefreshProgress();
            }
            else if ("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

                if (str != null) {
                    // valueOf throws if the extra holds a name not in PlaylistStatus; of the
                    // statuses handled, only ERROR_EXPANDING has a visible effect, stopping the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped unless the
     * service's queue matches this activity's playlist, so playback of a different playlist leaves
     * this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // A missing or unrecognised STATE extra makes valueOf throw, since Enum.valueOf
                // rejects null and unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);

                switch (state) {
                    // While a track prepares, show its title, switch to the pause button, stop any
                    // blink and reset the position display to zero.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seekBar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player shows either the no_track placeholder or nothing, never
                        // the title of the track that was playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reloads duration, position and title and restarts the
                        // one-second progress polling.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink on the current-time
                        // label.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so the adapter can reflect the new playback state.
                RecyclerView.Adapter tempRefreshAdapter = recyclerView.getAdapter();

                if (tempRefreshAdapter != null) {
                    tempRefreshAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION feeds both the seek bar progress and the TimeFormatter text,
                    // so it shares the unit of the duration that updateControls sets as the bar's
                    // maximum.
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped is blanked if a real title is showing, but replaces the
                // placeholder or a missing status.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                }
                else if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                    // make sure it's not just the no_track state that's causing the update
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                }

                setTrackTitle(str);
            }
            else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title; a broadcast without a
                // message changes nothing.
                String str = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");

                if (str != null) {
                    setTrackTitle(str);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with cache
     * files on disk, with Wi-Fi availability and with what the player is doing, then redraws the
     * list if anything changed. The activity field must be set before execute, because
     * doInBackground dereferences it immediately; the Boolean result is true when at least one
     * cache entry was updated.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio574673 activity;

        @Override
        protected final Boolean doInBackground(Object criterion[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Wi-Fi plus an existing file decides whether an entry keeps or gains its flag;
                // being online is enough to requeue downloads still marked QUEUED.
                boolean isWifi = NetworkUtils.isWifi();
                boolean isAutoCacheAllowed = NetworkUtils.isOnline();

                if (activity.service != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.service.getPlaylist());
                    // curItem comes from the service only when it plays this playlist; isCurItem
                    // is then combined with isPlayingCurrentPlaylist wherever it decides a status.
                    AudioItem curItem = isPlayingCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    // isCancelled is checked on every iteration, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurItem = audioItem.matches(curItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned entry keeps its flag only while on Wi-Fi with its file
                                // still on disk; otherwise the flag is cleared and the pass
                                // reports a change.
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded unpinned entry gains the flag when on Wi-Fi
                                    // with its file present and otherwise falls back to NONE;
                                    // either way the row changes.
                                    if (isWifi && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Requeue entries still QUEUED when online, but only cacheable,
                                // non-live items. Entries left PLAYING or STREAMING that are not
                                // the service's current track of this playlist are reset to
                                // STOPPED.
                                if (isAutoCacheAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(audioItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Sits outside the isTracked check, so the current track's status is
                            // written even for a URL the cache service did not track before.
                            if (isPlayingCurrentPlaylist && isCurItem) {
                                // show the status of the currently playing track
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the Wi-Fi and file checks run: pinned entries
                    // that pass and unpinned entries not DOWNLOADED are skipped, and any other
                    // tracked entry is updated and counts as a change.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }

                                    activity.cacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isWifi && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService unusedService = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter tempRefreshAdapter = activity.recyclerView.getAdapter();

                if (tempRefreshAdapter != null) {
                    tempRefreshAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connection the cache service is told to select audio_cache.dat and to mergeAndDelete
     * Audio574673_cache.dat; disconnection clears the bound flag and any pending cache binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder _binder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)_binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio574673_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * On connection the controls refresh, a paused player of this playlist starts blinking, and
     * the queues are reconciled. A non-empty service queue matching this playlist is adopted as
     * the activity's own list object, so both share one current index and state; an empty or
     * missing queue receives this playlist; a queue for another playlist is left untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder _binder = (ServiceBinder)binder;
            service = (AudioService)_binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            if (service != null && isPlayingCurrentPlaylist()
                    && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && service != null) {
                Playlist oldList = service.getPlaylist();

                if (oldList != null && oldList.size() != 0) {
                    if (playlist.matches(oldList)) {
                        playlist = oldList;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        // The adapter must point at the adopted list too, or its rows would keep
                        // reading the replaced object.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else {
                    // the service doesn't currently have a queue, so load it
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                // A track requested by the launch intent takes precedence over the generic
                // auto-play of track 0; both are consumed here so refreshList does not start them
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preference modes, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // note that onDestroy will reset the service to null
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for one item. A title gets any non-empty artist, album and year
     * appended in parentheses, comma-separated in that order, and streams also append their URL;
     * with no title the URL alone is used. Example: title "Song", no artist, album "LP", year
     * "1999" gives "Song (LP, 1999)" inside the listening_to string, and a null item formats it
     * with an empty string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String detailedTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    detailedTitle = itemTitle + " (";

                    if (hasArtist) {
                        detailedTitle += artist;

                        if (hasAlbum) {
                            detailedTitle += ", " + album;
                        }

                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailedTitle += album;

                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailedTitle += year;
                    }

                    detailedTitle += ")";
                    itemTitle = detailedTitle;
                }

                if (audioItem.isStream()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.url;
                }
                else {
                    title = itemTitle;
                }
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices that report a phone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play always hands this playlist to the service and starts at the playlist's current
        // index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist the service moves; otherwise only the local
            // current index steps back and the list redraws, so the next Play starts from the new
            // row.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter tempRefreshAdapter = recyclerView.getAdapter();

                if (tempRefreshAdapter != null) {
                    tempRefreshAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local list advances as a manual skip.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter tempRefreshAdapter = recyclerView.getAdapter();

                if (tempRefreshAdapter != null) {
                    tempRefreshAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states and reports the new one in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing
            // each in a toast.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int positionOrId = menuItem.getItemId();

        if (positionOrId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent = null;

        switch (groupId) {
            // Sound entries first need the write-settings permission, which canWriteSettings
            // treats as granted before Android 6.0, and then storage permission; the group id
            // travels on as the request code that picks the sound type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, positionOrId);
                    }
                    else {
                        requestWriteSettingsPermission(1, positionOrId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, positionOrId);
                    }
                    else {
                        requestWriteSettingsPermission(2, positionOrId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, positionOrId);
                    }
                    else {
                        requestWriteSettingsPermission(3, positionOrId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionOrId);

                        if (audioItem != null) {
                            String nowPlaying = nowPlayingText(audioItem);
                            // The listening_to format always wraps the text, so the app-name
                            // fallback only applies if that formatted result is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionOrId);

                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionOrId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", positionOrId);
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574673_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio574673_PlaylistManager.createLoadIntent(this, "Audio574673_playlist.json");
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service when available, otherwise delivers the same
                        // request as a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionOrId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(positionOrId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // play track
                playTrack(positionOrId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause track
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(positionOrId)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop track
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(positionOrId)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // play track from beginning
                if (service != null && playlist != null) {
                    boolean canSeek = false;

                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(positionOrId)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(positionOrId), 0);
                        }

                        canSeek = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.urlAt(positionOrId), 0);
                        canSeek = true;
                    }

                    if (canSeek) {
                        RecyclerView.Adapter tempRefreshAdapter = recyclerView.getAdapter();
                        if (tempRefreshAdapter != null) {
                            tempRefreshAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionOrId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574673_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();

            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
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

        ImageButton tempButton = (ImageButton)findViewById(R.id.prev);

        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton)findViewById(R.id.next);

        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean fetchingTrackInfo = false;

        // Any restored track-info state, an open dialog or an in-flight fetch, makes the playlist
        // load below request a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fetchingTrackInfo = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The saved status is shown at once so the title does not flash the placeholder
                // before the service connects.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate sets auto-play of track 0, so only the launch extra can trigger
        // playback.
        autoPlayPending = false;

        if (!Audio574673_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the manager and the options menu keeps its
            // refresh item; others are built synchronously from the title, description, file and
            // type arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574673_track_types, R.array.Audio574673_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = !showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574673/playlist_1014689_794668_574673";

                expander = expander.fromResources(this, R.array.Audio574673_track_files,
                        R.array.Audio574673_track_titles, R.array.Audio574673_track_descriptions,
                        R.array.Audio574673_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh launch while the manager is busy, only the flags are derived; the
            // playlist itself arrives with the manager's broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574673_track_types, R.array.Audio574673_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio574673_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set the stream type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Volume keys now adjust the music stream while this screen is in front.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank
                    // header.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // Posted so the scroll runs after layout; before layout the
                            // ScrollView's content has no height and scrollTo would be clamped to
                            // 0.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch stream metadata unless isNewFailure rejects the URL, in which
            // case empty info is shown at once; other items read their details from the bundled
            // asset or from the URL. Each path stores its task in pendingTask so cancelling the
            // progress dialog or onDestroy can stop it.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLive()) {
                    boolean shouldLoadMetadata = isNewFailure(item.url);

                    if (shouldLoadMetadata) {
                        pendingItem = item;
                        Audio574673StreamInfoListener callback = new Audio574673StreamInfoListener(this, item);
                        Fetcher fetcher = new Fetcher(callback);
                        pendingTask = fetcher;
                        fetcher.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio574673TrackInfoListener callback = new Audio574673TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when one is set: folder
                            // "tracks" and url "a.mp3" open "tracks/a.mp3"; a null or empty folder
                            // uses the url alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio574673TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // No pending item means nothing to fetch, so the failure runnable is posted.
                if (mainHandler != null) {
                    mainHandler.post(new Audio574673TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * True for a non-null URL different from lastFailedHtml; a null URL counts as not new, so live
     * items without a URL show empty info.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedHtml);
    }

    /**
     * Resolves the name to a path through the cache service and checks the disk; false when the
     * service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields. Stream info that is not the ShoutcastInfo.empty() instance
     * (compared by identity) becomes the title plus current song and a body of status, listener
     * counts and bitrate, one per line; artist, album and year are always blanked so the dialog
     * hides them, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String infoBody;

        if (info != null && info != ShoutcastInfo.empty()) {
            String lineEnding = System.getProperty("line.separator");
            // Example: item title "Radio" with song "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + lineEnding + lineEnding + info.getSongTitle() : audioItem.title;

            // Any non-zero online value counts as online.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

            infoBody = status + lineEnding +
                    currentListeners + lineEnding +
                    peakListeners + lineEnding +
                    maxListeners + lineEnding +
                    bitrate;
        }
        else {
            trackInfoTitle = audioItem.title;
            infoBody = "";
        }

        trackInfoShoutcast = infoBody;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch at once, then on the main thread swaps the progress dialog for the
     * track-info dialog, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(audioItem.url);
                }
            });
        }
    }

    /**
     * Before the service adopts newList, carries over the playing position. If the service's queue
     * is a different list object, for which the field playlist is compared and callers have
     * already set it to newList, that still matches newList, newList's current index moves to the
     * service's current track; a queue for another playlist makes the method return without
     * touching the service. newList also takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (service != null && newList != null) {
            Playlist oldList = service.getPlaylist();

            if (oldList != null) {
                Playlist.prepare();

                if (!oldList.isIdentical(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }

                    int newListIndex = oldList.getCurrentIndex();

                    // The old queue's index is kept only if it still holds the service's current
                    // item; otherwise newList is searched for that item, then for its URL.
                    // Example: old index 3 holds a different item than the service reports, and
                    // newList has the reported item at 5, so the new index is 5.
                    if (newListIndex == -1 || !AudioItem.areSame(oldList.getItem(newListIndex), service.getCurrentItem())) {
                        AudioItem track = service.getCurrentItem();

                        if (track != null) {
                            newListIndex = newList.indexOf(track);

                            if (newListIndex == -1) {
                                newListIndex = newList.indexOf(track.url);
                            }
                        }
                        else {
                            newListIndex = -1;
                        }
                    }

                    // An index not valid in newList, including -1 from a failed search, leaves
                    // newList's own current index unchanged.
                    if (newList.isValidIndex(newListIndex)) {
                        newList.setCurrentIndex(newListIndex);
                    }
                }

                newList.playbackState = service.getState();
            }

            service.setPlaylist(newList);
            service.startIndex = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        if (request == 50) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if (pendingTrack != -1 && pendingType != -1) {
                    requestSoundPermission(pendingTrack, pendingType);
                }
            }
            else {
                pendingTrack = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(request, result, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll row and current track before asking the manager for a fresh
                // expansion.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, ignoring the no_track placeholder, plus
                // the URL for streams; without a service track it uses the playlist's current
                // item, and with neither it falls back to the app name.
                String nowPlaying = "";

                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem curItem = service.getCurrentItem();
                    if (curItem != null && curItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += curItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem curItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(curItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled is set false, so after changing the mode the selection also reaches the
                // superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (service != null) {
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The list goes to the manager through its static current playlist before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brinomex.zike.Audio574673.PlaylistManager.action.SAVE", null, this, Audio574673_PlaylistManager.class);
        saveIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574673_playlist.json");
        Audio574673_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built from the expander without the resource arrays but
     * carrying the current modes and id, then asks it to expand the track arrays and save to the
     * playlist file. The spinner shown here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brinomex.zike.Audio574673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574673_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio574673/playlist_1014689_794668_574673";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        Playlist defaultExpandedPlaylist = playlistExpander.build();
        Audio574673_PlaylistManager.setCurrentPlaylist(defaultExpandedPlaylist);

        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574673_track_files);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574673_track_titles);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574673_track_descriptions);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574673_track_types);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574673_playlist.json");
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Replaces the refresh icon with a progress view, or sets progressPending so
     * onCreateOptionsMenu shows it once the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            progressPending = false;
        }
        else {
            // remember to show it once the menu is created
            progressPending = true;
        }
    }

    /**
     * Clears any pending request too, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll row saved by
     * savePlaylistState, then runs one-shot auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so active playback is never interrupted;
     * autoPlayTrack is cleared even when it did not play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574673));
        }
        else {
            TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(service.getPlaylist());

                if (service.isStopped() || service.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(service.getPlaylist());

                if (service.isStopped() || service.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the local current index even without an adapter; playback needs both an adapter item at
     * index and a bound service. Clearing titleView makes the next updateControls rewrite the
     * title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // When the binding has dropped, the same intent rebinds and onServiceConnected
            // refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574673_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pause button shows only when active is requested and the service is on this playlist;
     * otherwise the play button shows. When both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean active) {
        if (active && isPlayingCurrentPlaylist()) {
            active = true;
        }
        else {
            active = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again, then either syncs it with the service's track (maximum from the
     * duration, progress from the position, title rewritten when missing or the placeholder) and
     * attaches a seek listener, or disables it and resets everything to the idle no_track state. A
     * position or duration of -1 is shown as 0:00.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int currentTimePosition = service.getPosition();
                    String currentTimeString;

                    if (currentTimePosition != -1) {
                        seekBar.setProgress(currentTimePosition);
                        currentTimeString = TimeFormatter.format(currentTimePosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);
                    String totalTimeString;
                    int totalTimePosition = service.getDuration();

                    if (totalTimePosition != -1) {
                        totalTimeString = TimeFormatter.format(totalTimePosition);
                    }
                    else {
                        totalTimeString = "0:00";
                    }

                    setTotalTime(totalTimeString);

                    if (service.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, which reposts
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromTouch) {
                        // Only touch-driven changes seek; the service seeks only when it plays
                        // this playlist, but the time label follows the thumb either way.
                        if (fromTouch && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(position);
                            }

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String currentTimeString = "0:00";
                setCurrentTime(currentTimeString);
                String totalTimeString = "0:00";
                setTotalTime(totalTimeString);
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter tempRefreshAdapter = recyclerView.getAdapter();

                if (tempRefreshAdapter != null) {
                    tempRefreshAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position about once a second and reposts itself only while playing and
     * while seekBar is non-null; onStop clears seekBar, which ends the loop on its next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                String currentTimeString;

                if (seekBar != null) {
                    int currentTimePosition = service.getPosition();

                    if (currentTimePosition != -1) {
                        seekBar.setProgress(currentTimePosition);
                        currentTimeString = TimeFormatter.format(currentTimePosition);
                    }
                    else {
                        seekBar.setProgress(currentTimePosition);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String ctt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(ctt);
        }
    }

    private void setTotalTime(String ttt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(ttt);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

    /**
     * Only acts once the current-time label has been looked up, since it is that label that must
     * be forced visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * primaryColor comes from the argument, or from the toolbar theme when the argument is -1 and
     * the attribute resolves, else it keeps its old value. secondaryColor is the theme's tint for
     * primaryColor, or primaryColor itself without a theme. Transport controls and time labels
     * take primaryColor, the shuffle and repeat indicators secondaryColor.
     */
    private void applyToolbarColors(int colorGallery) {
        if (colorGallery == -1) {
            int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResourceId != 0) {
                colorGallery = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResourceId));
                primaryColor = colorGallery;
            }
        }
        else {
            primaryColor = colorGallery;
        }

        secondaryColor = primaryColor;
        int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResourceId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResourceId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * SEQUENTIAL resets the icon and tints it with secondaryColor; SHUFFLE keeps the current icon
     * and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's queue. The queue is reshuffled only
     * when its order differs from the local list just shuffled, so a list object shared with the
     * service after onServiceConnected is not shuffled twice. The mode is then stored under
     * PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        String key = "PLAYLIST_MODE";
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int value = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(value);
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator and stores it under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        String key = "REPEAT_MODE";
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored; the single cached toast is created with empty text and
     * then retitled on each call.
     */
    private void showToast(String message) {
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
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private getPreferences file that holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null, so the playlist and
     * service fallbacks apply only if no preferences object is available; a stored name that is
     * not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String key = "REPEAT_MODE";
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(key, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (service != null) {
                mode = service.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, with the same null handling and the same
     * throw on an unknown stored name as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String key = "PLAYLIST_MODE";
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (service != null) {
                mode = service.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writing system settings needs a runtime grant only from Android 6.0; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the choice and asks the user to open the system write-settings screen for this
     * package; onActivityResult with request 50 continues from there, and declining or cancelling
     * drops the choice.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingTrack = type;
        pendingType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(permIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrack = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrack = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Second permission step: setting a sound needs WRITE_EXTERNAL_STORAGE. Without it the system
     * prompt is raised directly, or after an explanation dialog when a rationale is suggested,
     * with permCode as the request code so onRequestPermissionsResult knows the sound type. With
     * it the sound is set at once and the choice cleared.
     */
    private void requestSoundPermission(int permCode, int index) {
        pendingTrack = permCode;
        pendingType = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio574673.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTrack);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrack = -1;
                        pendingType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio574673.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permCode);
            }
        }
        else {
            // request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types
            switch (permCode) {
                case 1:
                    setAsSound(pendingType, 1);
                    break;
                case 2:
                    setAsSound(pendingType, 2);
                    break;
                case 3:
                    // Alarm maps to type 4, not 3: setAsSound and getSoundTypeName use 1, 2 and 4
                    // for ringtone, notification and alarm.
                    setAsSound(pendingType, 4);
                    break;
                default:
                    break;
            }

            pendingTrack = -1;
            pendingType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingTrack = -1;
        pendingType = -1;
    }

    /**
     * Needs mounted external storage and a valid playlist index. Live streams are refused, and a
     * ringtone is refused on devices without a phone; otherwise the item, the playlist folder and
     * the type go to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        String folder = playlist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 1:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = true;

        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }

        saveState.putString("LastBad7Html", lastFailedHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needsRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574673_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * When no row is completely visible the layout manager reports -1, and row 0 is saved instead;
     * the playback state and current index are stored alongside when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int mostVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (mostVisible == -1) {
                mostVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", mostVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }

        if (playlistExpandable) {
            if (!Audio574673_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
