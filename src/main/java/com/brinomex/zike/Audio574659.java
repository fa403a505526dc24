/*
 * Shows one playlist of audio tracks in a RecyclerView with an embedded player bar (seek bar,
 * times, title, play/pause/prev/next, shuffle and repeat indicators) and drives playback through a
 * bound AudioService. The playlist is built here from resource arrays, or, when expandable, loaded
 * and expanded by the Audio574659_PlaylistManager service, which answers with local broadcasts
 * that PlaylistManagerReceiver applies. AudioServiceReceiver updates the player bar from service
 * broadcasts, but only while the service plays a playlist that matches the one shown. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so the two must stay paired. Context-menu actions cover sound settings (behind write-settings
 * and storage permission steps), sharing, cache downloads and a track-info dialog that runs
 * background fetch tasks.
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

public class Audio574659 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Starts at -1 so onCreate fills it once from AppInfo.getAccentColor; the share actions later
     * pass it to AppInfo.getAppName to build the fallback share text.
     */
    int stationName = -1;

    /**
     * Background color of the music controls, set only by onToolbarSwatchReady when it receives a
     * color other than -1.
     */
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and several places compare it with the no_track
     * string to decide whether the shown title may be overwritten.
     */
    private String statusText;

    /**
     * Pending sound-setting request: the type (1 ringtone, 2 notification, 3 alarm) here and the
     * track position in requestStatus. Both stay set across the permission dialogs and the system
     * settings screen, and are set back to -1 once the request is served, refused or cancelled.
     */
    private int requestCode = -1;
    private int requestStatus = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Refresh action item; non-null only when onCreateOptionsMenu kept it. While it is null,
     * showRefreshAction cannot show the spinner and defers it through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from the playlist manager instead of being built directly from
     * resources; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * later and hideRefreshProgress clears it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or adapter refresh starts track 0 under the same
     * rules as autoPlayTrack, then clears it so it fires once.
     */
    private boolean refreshPending;
    private CacheBinding playlistHolder;

    /**
     * Playlist shown in the list. It is replaced by playlist-manager broadcasts, built in
     * onCreate, or swapped for the service's own instance when the service already plays a
     * matching list.
     */
    private Playlist playlist;
    /**
     * ARGB with alpha 0xdf over white; applyToolbarColors replaces both tints with theme-derived
     * colors.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;

    /**
     * A single Toast that showToast creates lazily and reuses, so a new message replaces the text
     * of the same instance.
     */
    private Toast toast = null;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches: the first four decide which entries onCreateContextMenu adds and which
     * groups onContextItemSelected serves; shareMenuEnabled decides whether the share action stays
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity and used to post track-info results and
     * fallbacks back to it.
     */
    private final Handler handler = new Handler();

    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Player views looked up lazily by id and cached; onStop clears seekBar and titleView so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Play and pause share one slot in the bar; updatePlayPauseButtons shows one and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is set back
     * to -1 once played so it fires only once.
     */
    private int autoPlayTrack = -1;
    
    
    /**
     * This receiver listens for intents from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's five broadcasts: a loaded or expanded list replaces the
         * shown one, a failed load falls back to expanding, and an expansion error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // By operator precedence this reads as service is null OR (service has a list AND
                // it does not match ours). So the flag stays true only when a service exists and
                // either has no list yet or plays a matching one; for example a null service gives
                // false.
                boolean playlistIsInService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {

                    // only update the service playlist if it is playing the playlist that was updated
                    playlistIsInService = false;
                }
                
                // Saved modes are read before the swap so they override whatever modes the loaded
                // list carried.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // The manager publishes its result in a static holder; a null result leaves the
                // current playlist and UI untouched.
                Playlist newPlaylist = Audio574659_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the service (returning early when there is no
                    // service) with the current track and playback state carried over when the
                    // service plays a matching list.
                    expandPlaylistIfNeeded(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // Each successful load is written back to the playlist file; the expanded
                    // branch below does not save because its request already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    // playlistIsInService is true only with a non-null service, so the dereference
                    // here is covered.
                    if (playlistIsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // Restarts the blinking current-time text when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // the service is paused, so start blinking
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list again from resources through the
                // manager, which also shows the refresh spinner.
                expandPlaylist();

            } else if ("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same test as in the loaded branch: true only when a service exists and has no
                // list or a matching one.
                boolean playlistIsInService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {

                    // only update the service playlist if it is playing the playlist that was updated
                    playlistIsInService = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio574659_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch, no save and no refreshPlayerUi follow here.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylistIfNeeded(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    
                    if (playlistIsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                }
                
                // Runs even when no new playlist was published, so the spinner stops in every case
                // of this broadcast.
                hideRefreshProgress();

            } else if ("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a missing extra returns early,
                // and an unknown name makes valueOf throw IllegalArgumentException.
                String s = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (s == null) return;
                PlaylistStatus p = PlaylistStatus.valueOf(s);
                switch (p) {
                    // Only an expansion error has UI work: it stops the refresh spinner started by
                    // expandPlaylist.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * This receiver listens for intents from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies the audio service's broadcasts to the player bar: state changes switch buttons,
         * blinking and title, position updates move the seek bar and time, and text or error
         * messages replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Drops every broadcast while the service plays another playlist, or while the service
            // or playlist is null, so another list's state never shows here.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(s);

                switch (newState) {
                    // refreshPlayerUi also posts progressUpdater, which keeps polling the position
                    // while the service plays.
                    case Playing:
                        refreshPlayerUi(); // enables the seekbar
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts blinking the current time; Playing,
                    // Preparing and Stopped stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // A new track is being prepared: its title is shown, the pause button comes up
                    // and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        // change play button to pause button
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title after a stop unless it already shows no_track; the
                        // text-changed branch below keeps it empty afterwards.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Redraws every row so per-track state in the list follows the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found; the same value
                // feeds the bar and the formatted time.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // Worked cases: null or "" becomes no_track; "Song" while the service is stopped
                // and the title is not no_track becomes "", so a stopped player keeps an empty
                // title; "Song" otherwise is shown as is.
                if (s != null && s.length() != 0) {
                    // a stopped player has already cleared the title, so keep it empty
                    // unless 'no_track' is shown
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);

            } else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message changes
                // nothing.
                String s = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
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
     * Connection to the audio service: on connect it refreshes the bar, reconciles the service's
     * playlist with the shown one and serves a pending autoplay or refresh request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceReference; the code below still
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            // Runs before the playlist sync, so if the service plays another list the bar shows
            // no_track until a later refresh.
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // the service is paused, so start blinking
                if (blinker != null) blinker.start();
            }
            
            // update the playlist in the audio service
            if (playlist != null && audioService != null) {
                
                Playlist pl = audioService.getPlaylist();
                // An empty or missing service list gets ours, with startIndex reset and autoplay
                // turned off so the service does not start on its own.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (!playlist.matches(pl)) {
                    // playlists are not the same - don't update it
                    
                } else {
                    // take over the playlist of the audio service
                    playlist = pl;
                    // After adopting the service's instance, both sides share one object, so its
                    // current index and shuffle order show in the list.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // Pending autoplay wins over a pending refresh; each is cleared so it plays once.
                // Both wait here for a non-null playlist and service, and otherwise refreshAdapter
                // serves them later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;

                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Indicators always follow the saved preferences, even when the service was not
            // reachable.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the audio cache service, which keeps per-track cache state that CacheSyncTask
     * and the cache context-menu actions read and write.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then merges this activity's own cache file into it
            // and deletes it; the order matters so the merge lands in the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Clears playlistHolder together with the bound flag when the cache service goes away.
            playlistHolder = null;
        }

    };

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on disk and with the state of the audio service
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Both doInBackground and onPostExecute dereference this field, so it must point to the
         * activity before the task runs.
         */
        Audio574659 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each tracked cache entry with the files on disk, the network state and the
         * service's current track. Returns a Boolean that is true when at least one entry was
         * written, which onPostExecute uses to redraw the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once, so the whole pass uses one snapshot.
                boolean isWifi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // a service exists, so its current track decides the playing state

                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    // Checks cancellation on each item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.url;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // A pinned entry keeps its flag only while on Wi-Fi with its file on
                            // disk; otherwise the flag is cleared.
                            if (cacheItem.pinned) {
                                if (!(isWifi && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setFlag(key, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned entry gets its flag set when on Wi-Fi
                                // with the file present; otherwise its state drops back to NONE.
                                // Either way the list counts as changed.
                                if (isWifi && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // sync the queued state with the network connection state
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are submitted again while online, but only cacheable,
                            // non-live items; a playing or streaming entry that is no longer the
                            // service's current track of this list becomes STOPPED.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }

                        }
                        // The current track's cache state mirrors the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; in any other state the item
                        // is skipped and nothing is written.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) newState = CacheItem.CacheState.STREAMING;
                                else newState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(key, newState);
                            changed = true;
                        }

                    }

                } else { // no audio service exists

                    // Without a service only the pinned and downloaded checks run; no entry can be
                    // playing, so no play state is written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.url;

                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // Example: a pinned entry on Wi-Fi with its file present is skipped by
                            // continue and does not count as changed.
                            if (cacheItem.pinned) {
                                if (isWifi && activity.cachedFileExists(cacheItem.filename)) continue;
                                activity.audioCacheService.setFlag(key, false);

                            } else {
                                // Only downloaded entries are checked; any other state is skipped
                                // by continue.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (isWifi && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the writes above, so every write counts as
                            // a change.
                            changed = true;
                        }

                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, reported a change and the list view
            // still exists.
            Boolean b = (Boolean)result;
            if (!isCancelled() && b && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Polls the service position about once per second while it plays and shows it on the seek bar
     * and current-time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops polling once the service or seek bar is gone; onStop clears seekBar, which
            // ends the loop.
            if (audioService == null) return;
            if (seekBar == null) return;
            // A position of -1 is passed to the seek bar as is and shows 0:00 as text.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Posts itself again only while playing, so a pause or stop ends the loop until
            // refreshPlayerUi posts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Toggles the current time text on and off while playback is paused
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies blinkVisible and then flips it; starting from false, the first tick
        // hides the time and the second shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE
                        );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Needs both the blinker and the time view; it leaves the text visible so a blink never ends
     * with the time hidden.
     */
    private void stopBlinking() {
        if (blinker == null) return;
        if (currentTimeView == null) return;
        // Stops the blinker before forcing VISIBLE, so no tick can hide the text again afterwards.
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the player bar and list, restores saved track-info state, then either builds the
     * playlist here or asks the manager to load it, and finally sets volume, ads, rotation and
     * tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574659_activity_title);

        // set up music bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player bar is inflated from its stub once; a failed inflation hides the stub.
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button events after inflating
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Buttons live in the inflated bar, so they are looked up only after inflation; the
        // activity is the listener, and onClick dispatches by view id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the list view, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first value -1 is replaced, so a value already set is kept.
        if (stationName == -1) {
            stationName = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state; gettingTrackInfo is true when a fetch was running
        // when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the spinner and refresh-action flags so the recreated menu matches the old
            // one.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false so a recreated activity does not replay track 0.
        refreshPending = false;

        // While the manager is already loading or expanding, no new request is sent and its result
        // broadcast is awaited instead.
        if (!Audio574659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio574659.this,
                    R.array.Audio574659_track_types,
                    R.array.Audio574659_track_files);

            if (playlistExpandable) {
                // start loading playlist with intent
                needRefreshAction = true;
                // A max age of 0 forces a fresh load while track info is shown or being fetched;
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : (1000L * 60 * 60 * 24);
                loadPlaylist(maxAgeMillis);

            } else {
                // the playlist is not expandable, so build it here
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Key, source, modes and id are the same as in expandPlaylist, so lists built both
                // ways carry the same identity fields.
                builder.key = "Audio574659/playlist_1014689_794668_574659";
                Playlist.PlaylistExpander resources = builder.fromResources(this,
                        R.array.Audio574659_track_files,
                        R.array.Audio574659_track_titles,
                        R.array.Audio574659_track_descriptions,
                        R.array.Audio574659_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleModePref();
                resources.repeatMode = getRepeatModePref();
                resources.playlistId = getClass().getName();

                playlist = resources.build();

                // Shows the built list at once; no manager broadcast follows in this branch.
                refreshAdapter();
            }

        } else {
            // A fresh start recomputes both flags; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio574659.this,
                    R.array.Audio574659_track_types,
                    R.array.Audio574659_track_files);
            }

            // Shows the spinner again when an expansion was still running.
            if (Audio574659_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // enable ads
        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, rootLayout);

        // getDefaultDisplay can yield null, in which case displayRotation stays -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for tints derived from the toolbar theme.
        applyToolbarColors(-1);
        
    } // onCreate

    /**
     * Set the active tint color for all player controls and icons;
     * -1 takes the contrast color of the toolbar theme
     */
    private void applyToolbarColors(int activeTint) {
        // set active/inactive states
        if (activeTint == -1) {
            // A missing toolbar_theme attribute resolves to 0; then an argument of -1 leaves
            // activeTintColor unchanged.
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeTint = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                activeTintColor = activeTint;
            }
            
        } else {
            activeTintColor = activeTint;
        }
        // The inactive tint defaults to the active one and is replaced only when a toolbar theme
        // exists.
        inactiveTintColor = activeTintColor;
        {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                inactiveTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeRes),
                        activeTintColor);
            }
        }

        // Play, pause, prev, next, title and both times use the active tint; shuffle and repeat
        // start inactive, and the update indicator methods recolor them later.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeTintColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeTintColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeTintColor);
    }

    private void setCurrentTimeText(String s) {
        // Looks the view up on the first call and caches it; a missing view makes the call a
        // no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    /**
     * Shows the text in the title view and retains it for later re-use
     */
    private void setTrackTitle(String s) {
        // statusText is updated even when the title view is missing, so the text can be shown
        // again later.
        statusText = s;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(s);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base class asks for the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) return;
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's id carries the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone; the other entries depend only on their switches.
        if (ringtoneEnabled && hasPhone()) {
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

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Determine if the device has a phone or not
     * @return true if the device has a phone, false otherwise
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE); 
        // A missing TelephonyManager counts as having a phone; otherwise any phone type except
        // PHONE_TYPE_NONE counts.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file; the result comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.brinomex.zike.Audio574659.PlaylistManager.action.LOAD", null,
                this, Audio574659_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574659_playlist.json");
        // Maximum age of the stored file in milliseconds, as chosen by the caller.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refresh the adapter with the current playlist and start any pending playback
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        TrackListAdapter trackListAdapter;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            // create a new adapter
            RecyclerView.Adapter newAdapter = new TrackListAdapter(this,
                    Audio574659.this,
                    Audio574659.this, // click and context menu listeners
                    playlist, // the playlist to show in the list
                    R.layout.audio_list_row_audio574659);

            recyclerView.setAdapter(newAdapter);

        } else {
            trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) trackListAdapter.setPlaylist(playlist);
        }
        
        // Restores the list scroll position that savePlaybackState stored as "listIndex".
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Playback requests need both a playlist and a service; otherwise autoPlayTrack is kept
        // for onServiceConnected, and refreshPending is still cleared below.
        if (playlist == null || audioService == null) return;
        
        // Autoplay starts the track when the service is stopped, or paused on another list; a
        // playing service or a pause on this same list is left alone. The request is consumed in
        // every case.
        if (autoPlayTrack >= 0) {

            boolean isSameAsCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!isSameAsCurrent) playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (refreshPending) {

            // Same rule as autoplay, but for track 0.
            boolean isSameAsCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!isSameAsCurrent) playTrack(0);
            }
        }
        // Cleared on every path that reaches this line.
        refreshPending = false;
    }

    private void playTrack(int position) {
        // Sets the current index before any check, so it changes even when the service is missing.
        if (playlist != null) playlist.setCurrentIndex(position);

        TrackListAdapter trackListAdapter
            = (TrackListAdapter)recyclerView.getAdapter();
        // The item is resolved through the adapter; without an adapter or item nothing is sent.
        AudioItem item = 
            (trackListAdapter != null) ? trackListAdapter.getItem(position) : null;
        if (item == null) return;

        if (audioService == null) return;

        // The whole playlist goes to the service first, so the TRACK_INDEX sent next refers to
        // this list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // Playback starts through startService with the service's own play action, so the service
        // keeps running beyond the binding.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, Audio574659.this, audioService.getClass());
        intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);
        startService(intent);

        // reset embedded control UI
        titleView = null;

        // Clearing titleView just above makes refreshPlayerUi take the title from the service.
        // Without a binding, the same intent is used to bind, and onServiceConnected refreshes the
        // UI.
        if (!serviceBound) {
            // play the item after the service is bound
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            // service is already bound - immediately update UI
            refreshPlayerUi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private SharedPreferences getPreferences2() {
        // A named preferences file, unlike the getPreferences file that holds the list position,
        // stores REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences(
                "com.brinomex.zike.AudioActivity",
                Context.MODE_PRIVATE);
    }
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getPreferences2();
        if (p != null) {
            // The stored name must be a RepeatMode constant; valueOf throws otherwise. The
            // fallback chain below is reached only when no preferences are available.
            String s = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p = getPreferences2();
        if (p != null) {
            // The stored name must be a ShuffleMode constant; valueOf throws otherwise.
            final String mode = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); 
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private void setShuffleMode(Playlist.ShuffleMode newMode, String notifyText) {
        // shuffling re-randomizes the playlist each time shuffle is set
        if (playlist != null) {
            // The shown list is shuffled again every time SHUFFLE is chosen, even when it was
            // already shuffled.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the mode in every case, but is shuffled only when its order
        // differs from ours or we have no list; when both share one instance, it was already
        // shuffled above and is not shuffled twice.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        // always set shuffle mode, but only re-shuffle the list if the playlists are different
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) serviceList.shuffle();
        }
        updateShuffleIndicator(newMode);
        SharedPreferences p = getPreferences2();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            // commit writes synchronously, so the mode is stored before the toast shows.
            if (ed != null) ed.putString("PLAYLIST_MODE", newMode.name()).commit();
        }
        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode newMode, String notifyText) {
        // The service, the shown list, the indicator and the preference all get the new mode.
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);
        SharedPreferences p = getPreferences2();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) ed.putString("REPEAT_MODE", newMode.name()).commit();
        }
        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        int color;
        // SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon
        // in the active tint; any other value falls back to inactive.
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTintColor;
                break;
            case SHUFFLE:
                color = activeTintColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;
        int color;
        // OFF uses the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
        // repeat icon active; any other value falls back to inactive.
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTintColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTintColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeTintColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this very playlist; when both buttons exist, exactly one
        // is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode: SEQUENTIAL checks off, any
        // other mode checks on.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleModePref();
                int menuId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem menu2 = menu.findItem(R.id.repeat_mode);
        if (menu2 != null) {
            SubMenu subMenu = menu2.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode p = getRepeatModePref();
                // Defaults to the off entry when the repeat mode matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (p) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when
        // shareMenuEnabled is false.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh is possible; a spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // could not refresh - remove the menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base-class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items not handled here go to the base class; the shuffle cases leave handled false, so
        // the base class also sees them.
        switch (item.getItemId()) {
            // Stop is sent only when a service exists, but the item counts as handled either way.
            case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio574659.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position and playback state before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle entries apply their mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            // Repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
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
                
            case R.id.share: {
                String notificationText = "";
                // Share text comes from the service's now-playing text, with the stream URL added
                // for streams; otherwise from the shown list's current item; otherwise from the
                // app-name fallback below.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        notificationText = getString(R.string.listening_to,
                                statusText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (notificationText.length() > 0) notificationText = notificationText + " ";
                        notificationText = notificationText + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText wraps its text in listening_to, so this branch yields a
                    // non-empty text.
                    notificationText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: no service track and no current index leaves "" here, so the
                // listening_to text with the app name is shared.
                if (notificationText.length() == 0) {
                    notificationText = getString(R.string.listening_to,
                               AppInfo.getAppName(this, stationName));
                }
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, notificationText);
                startActivity(share_intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        // Returns the base class's answer for unhandled items, true otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }

        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds title plus details in parentheses, then the URL for streams. Example: title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        String notificationText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear only when at least one of artist, album or year is non-empty;
                // commas separate just the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                        
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                        
                    } else { // hasYear
                        details = details + year;
                    }
                    details = details + ")";
                    trackTitle = trackTitle + details;
                }

                // Stream items get their URL after the title, separated by a space.
                if (item.isStream()) {
                    if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + item.url;
                }
                notificationText = trackTitle;

            } else {
                // Without a title the URL alone is used; with neither, the text stays "".
                String kindText = item.url;
                if (kindText != null && kindText.length() > 0) {
                    notificationText = item.url;
                }
            }

        }
        // The result is always wrapped in the listening_to string, even when the text is empty.
        return getString(R.string.listening_to,
                notificationText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type name used in analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574659_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with "material".
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sound-setting and permission handling
     */

    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the write-settings permission; earlier
        // versions need no such check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void checkStoragePermission(int type, int position) {
        // Records the request first so the permission callbacks can finish it later.
        this.requestCode = type;
        this.requestStatus = position;
        // When storage is not granted, the user is asked, either through a rationale dialog or
        // directly; the request code equals the type, so onRequestPermissionsResult can tell the
        // sound kinds apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows first when the platform says one is due; OK requests the
            // permission and Cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio574659.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio574659.this.requestCode);
                                return;
                            default:
                                requestCode = -1;
                                requestStatus = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestStatus = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Storage is already granted, so the sound is set at once and the pending request cleared.
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.requestStatus = -1;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Records the request so onActivityResult can continue it after the settings screen.
        this.requestCode = type;
        this.requestStatus = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system write-settings screen for this package; request code
                        // 50 routes its result to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        requestCode = -1;
                        requestStatus = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                requestStatus = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // dismissing the dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and a phone for the ringtone type; each failure shows a toast and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            // An out-of-range position leaves item null, which gives the could-not-get-item toast.
            if (playlist.isValidIndex(position)) item = playlist.getItem(position);
            
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            
            if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService does the work, given the item, the playlist folder and the sound
            // type.
            Intent intent = new Intent(Audio574659.this, SetRingtoneService.class);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(typeId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action against RINGTONE_SET and ERROR only; no UI follows from either.
            String action = intent.getAction();
            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) return;
        // The first completely visible row is stored; RecyclerView.NO_POSITION, such as for an
        // empty list, stores 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
        
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current
     * track and playback state when the service plays the same playlist
     */
    private void expandPlaylistIfNeeded(Playlist newList) {
        // Without a service or a new list nothing changes.
        if (audioService == null) return;
        if (newList == null) return;
        // A service without a list simply receives the new one below.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();

            // When the service holds exactly our current list, the index mapping is skipped and
            // only the state is copied.
            if (!serviceList.isIdentical((Object) playlist)) {
                // A service playing another playlist keeps its list untouched.
                if (!serviceList.matches(newList)) return;
                int serviceIndex = serviceList.getCurrentIndex();
                // The service's index is trusted only when it still points at the service's
                // current item; otherwise the item is looked up in the new list.
                if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Lookup is by item first and by URL second; -1 means not found.
                        serviceIndex = newList.indexOf(currentItem);
                        if (serviceIndex == -1) {
                            // if the item could not be found in the new list, find it by url
                            serviceIndex = newList.indexOf(currentItem.url);
                        }
                    } else serviceIndex = -1;
                }
                // An invalid index such as -1 leaves the new list's current index unchanged.
                if (newList.isValidIndex(serviceIndex)) newList.setCurrentIndex(serviceIndex);
            }

            // The new list takes over the service's playback state, so the list shows the same
            // state.
            newList.playbackState = audioService.getState();
        }
        // Reached whenever a service list existed and matched or was identical, or no service list
        // existed; startIndex is reset each time.
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it when done;
        // the result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.brinomex.zike.Audio574659.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio574659_PlaylistManager.class);
        // Built with the same key, source, modes and id as the direct build in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio574659/playlist_1014689_794668_574659";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.playlistId = getClass().getName();
        // Seeds the manager's static holder before the request, so the expansion starts from these
        // fields.
        Audio574659_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574659_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574659_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574659_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574659_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574659_playlist.json");
        // Saving after expanding lets the expanded branch of PlaylistManagerReceiver skip its own
        // save.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or once the menu exists.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager saves whatever its static holder holds, so the holder is set to our list
        // before the service starts.
        Intent intent = new Intent("com.brinomex.zike.Audio574659.PlaylistManager.action.SAVE", null,
                this, Audio574659_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574659_playlist.json");
        Audio574659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        boolean pending;
        // With the menu item present the spinner starts at once; otherwise the pending flag makes
        // onCreateOptionsMenu start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            pending = false;
        } else {
            // the menu is not ready yet, so start the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        // Empty and null messages return early above.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any deferred start.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, so a cleared reference is restored; without it
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // With no service, or one playing another list, the bar is reset to its idle look:
        // disabled, 0:00, no_track and play button.
        if (audioService == null || !isPlayingCurrentPlaylist()) {

            // no audio service, or audio service is not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn too, so no row keeps a playing look.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        
        // there is an audio service, and it is playing this playlist
        seekBar.setEnabled(true);
        
        // Without a track only the progress resets; the bar stays enabled.
        if (audioService.hasTrack()) {

            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when the view was cleared or shows
            // nothing or no_track, so an empty title after a stop stays.
            if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 shows as 0 and 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            setTotalTimeText((duration != -1)
                    ? TimeFormatter.format(duration) : "0:00");

            // Starts the once-per-second polling loop of progressUpdater.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
            
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call; only user drags seek, and only when this playlist is
        // playing, but the time text follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // Reached only with a service playing this playlist, so the buttons follow its isPlaying
        // state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a service and a playlist whose match test accepts the service's current
        // list.
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String path) {
        // Null or empty paths and a missing cache service count as no file; otherwise the service
        // maps the name to a path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen.
        if (requestId == 50) {
            if (canWriteSettings()) {
                // Granted with a request pending, so it continues with the storage permission
                // step.
                if (requestCode != -1 && requestStatus != -1) {
                    checkStoragePermission(requestCode, requestStatus);
                }
            } else {
                // Not granted, so the pending request is dropped.
                requestCode = -1;
                requestStatus = -1;
            }
        }
        super.onActivityResult(requestId, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the player-bar buttons by view id; the shuffle and repeat indicators toggle
        // modes with a toast.
        if (view == null) return;
        int id = view.getId();
        // Play hands the shown list to the service and starts its current index, or 0 when there
        // is no playlist; without a service the click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service playing this list, the service moves back; otherwise only the local
            // index moves and the list redraws, with no playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as prev: service-driven when playing this list, local index otherwise.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved preference, not on the
            // playlist field.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
            switch (getRepeatModePref()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 marks an item not
        // from that menu.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; its onPrepareDialog starts the fetch for pendingItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // The chosen item is set before showDialog(3), since onPrepareDialog reads it.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1-3 first ask for write-settings permission if needed, then storage; they return
        // true only when their feature switch is on.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) checkStoragePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) checkStoragePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) checkStoragePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            // Sharing a row builds its text with buildNowPlayingText, using the app-name text if
            // that comes back empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, stationName))
                                    : text;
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

            // Download-then-play: a play PendingIntent with the index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file is handed to the
            // cache, which fires it when the download is ready.
            case 11:
                // download and play once the download is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntents with equal intents and request codes
                        // would otherwise be the same.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574659_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574659_PlaylistManager.newLoadIntent(this,
                                "Audio574659_playlist.json");
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Goes through the bound cache service when available, or else starts
                        // AudioCacheService with a DOWNLOAD intent that carries the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download of cacheable, non-live items, through the bound service or a
            // DOWNLOAD intent without autoplay.
            case 12:
                // queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise it falls through.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Resets the stored progress of the row to 0; when it is the current track of the
            // service's list the service also seeks to 0. Returns true only when rows were
            // redrawn.
            case 18:
                // reset the playback progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // when not bound.
            case 19:
                // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch also end here and count as handled.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view and 3 the progress shown while the info is fetched;
        // other ids go to the base class.
        switch (id) {
            // The inflated view is kept in trackInfoView, since onPrepareDialog fills it before
            // each showing; OK and cancel both clear showingTrackInfo.
            case 2: {
                    // track info
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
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
                }

            // Cancelling the progress cancels the running fetch, clears the pending state and
            // removes the dialog, so the next showing starts a new fetch.
            case 3: {
                    // progress while the track info is fetched
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // cancel the background task
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }

            default: {
                    return super.onCreateDialog(id);
                }
        }
    }
    
    /**
     * Track-info texts filled by showTrackInfo, shown by onPrepareDialog(2) and saved across
     * recreation along with the scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when the result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled by the progress dialog, onDestroy or the result handling.
     */
    TrackInfoTask pendingTask;
    /**
     * A URL that isNewHtml compares against; when equal, no new station fetch is started. Saved as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is meant to be visible; saved and restored.
     */
    boolean showingTrackInfo;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section of the info view; empty values hide that section's heading, divider
        // line and text.
        if (id == 2) {
            final View contentView = trackInfoView;
            // The view stays blank when the flag is false or the view was never inflated.
            if (showingTrackInfo && contentView != null) {
                TextView tv = (TextView)contentView.findViewById(R.id.title_text);
                if (tv != null) tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                
                View vArtistHeading = contentView.findViewById(R.id.artist_heading);
                View vArtistLine = contentView.findViewById(R.id.artist_line);
                tv = (TextView)contentView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vArtistHeading != null) vArtistHeading.setVisibility(View.VISIBLE);
                    if (vArtistLine != null) vArtistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vArtistHeading != null) vArtistHeading.setVisibility(View.GONE);
                    if (vArtistLine != null) vArtistLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View vAlbumHeading = contentView.findViewById(R.id.album_heading);
                View vAlbumLine = contentView.findViewById(R.id.album_line);
                tv = (TextView)contentView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vAlbumHeading != null) vAlbumHeading.setVisibility(View.VISIBLE);
                    if (vAlbumLine != null) vAlbumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vAlbumHeading != null) vAlbumHeading.setVisibility(View.GONE);
                    if (vAlbumLine != null) vAlbumLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View vYearHeading = contentView.findViewById(R.id.year_heading);
                View vYearLine = contentView.findViewById(R.id.year_line);
                tv = (TextView)contentView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vYearHeading != null) vYearHeading.setVisibility(View.VISIBLE);
                    if (vYearLine != null) vYearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vYearHeading != null) vYearHeading.setVisibility(View.GONE);
                    if (vYearLine != null) vYearLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View vShoutcastHeading = contentView.findViewById(R.id.shoutcast_heading);
                View vShoutcastLine = contentView.findViewById(R.id.shoutcast_line);
                tv = (TextView)contentView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vShoutcastHeading != null) vShoutcastHeading.setVisibility(View.VISIBLE);
                    if (vShoutcastLine != null) vShoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vShoutcastHeading != null) vShoutcastHeading.setVisibility(View.GONE);
                    if (vShoutcastLine != null) vShoutcastLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View vDescriptionHeading = contentView.findViewById(R.id.description_heading);
                View vDescriptionLine = contentView.findViewById(R.id.description_line);
                tv = (TextView)contentView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vDescriptionHeading != null) vDescriptionHeading.setVisibility(View.VISIBLE);
                    if (vDescriptionLine != null) vDescriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out;
                        // trackInfoScrollY restores the offset saved on recreation.
                        final ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        } // scroll to previously scrolled location
                    }
                } else {
                    if (vDescriptionHeading != null) vDescriptionHeading.setVisibility(View.GONE);
                    if (vDescriptionLine != null) vDescriptionLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the fetch chosen by item kind: live streams use Fetcher, asset items
            // AssetInfoTask, other items TrackInfoFetchTask. Without a pending item a failure
            // runnable is posted.
            AudioItem item = pendingItem;
            if (item != null) {
                
                // For a live stream whose URL equals lastBadHtml, no fetch runs and the dialog
                // opens with empty station info.
                if (item.type.isLive()) {
                    // only request the station info again if the url has changed
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        Audio574659StreamInfoListener callback = new Audio574659StreamInfoListener(this, item);
                        Fetcher task = new Fetcher(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    
                } else {
                    pendingItem = item;
                    Audio574659TrackInfoListener callback = new Audio574659TrackInfoListener(this, item);
                    // Items outside the assets are fetched by URL in the background.
                    if (!item.isAsset()) {
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        
                    } else { // fetch from asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes asset names; example: folder "audio"
                            // and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) uri = folder+"/"+uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // fallback runnable is posted to the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Audio574659TrackInfoFallback(this, item));
                        }
                    }
                }
                
            } else {
                if (handler != null) handler.post(new Audio574659TrackInfoFailure(this));
            }
        }
        
    }

    /**
     * Static helpers for the listener and fallback classes; each clear helper returns the cleared
     * value.
     */
    static void showStreamTrackInfo(Audio574659 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
    static int resetTrackInfoScroll(Audio574659 a) { a.trackInfoScrollY = 0; return 0; }
    static AudioItem clearPendingItem(Audio574659 a) { a.pendingItem = null; return null; }
    static TrackInfoTask clearTrackInfoTask(Audio574659 a) { a.pendingTask = null; return null; }
    
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Pending state is cleared at once; the UI work is posted to the handler.
        pendingTask = null;
        pendingItem = null;

        if (handler == null) return;
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed first, then dialog 2 shows the collected fields.
                removeDialog(3);
                String title;
                String shoutcast;
                
                // Station details are added unless result is null or the very instance that
                // ShoutcastInfo.empty() returns.
                if (result != null && result != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // A current song title goes below the item title after two line separators;
                    // example: "Radio" and "Song" give "Radio", a blank line, then "Song".
                    title = result.getSongTitle().length() > 0
                            ? item.title + newLine + newLine + result.getSongTitle()
                            : item.title;
                    // The listener, peak, maximum and bitrate lines follow the online or offline
                    // line.
                    int resId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcast =
                            getString(resId) + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    title = item.title;
                    shoutcast = "";
                }

                // Artist, album and year are cleared here, so their sections hide in
                // onPrepareDialog.
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The flag must be set before showDialog(2), because onPrepareDialog fills the
                // view only while it is true.
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.url);
            }
        });
        
    }

    /**
     * False for null, or when the URL equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container as onCreate.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference before the base class tears
        // down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        // Codes 1-3 are the sound types used as request codes in checkStoragePermission; a grant
        // starts setting that sound for the stored position.
        switch (requestId) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(requestStatus, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(requestStatus, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(requestStatus, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether the permission was granted or not.
        requestCode = -1;
        requestStatus = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart; ads are reset first.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574659_PlaylistManager.readStatus(this);
            // An expanded status re-runs the expansion; a saved status reloads the file with a
            // one-day max age (86,400,000 ms = 24 × 60 × 60 × 1000).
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch's item is saved, so onCreate can tell a fetch was in flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Spinner and refresh flags go with the state so the recreated menu matches.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless bound or a bind is already pending; onServiceConnected
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered on each start because onStop unregisters them and
        // sets them to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574659.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle or playing bar at once, before the service connection arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops blinking so no ticks run while the screen is stopped.
        if (blinker != null) {
            blinker.stop();
        }
        // Saves a manager-backed playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio574659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync task, which also ends its loop early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only a bound service and resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // Cleared views are looked up again on the next start.
        titleView = null;
        seekBar = null;
        // Clears the spinner and any deferred start.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // -1 means no swatch color; the tint is passed on as is, and -1 falls back to the theme
        // tints.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
