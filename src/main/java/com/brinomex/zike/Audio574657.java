/*
 * Shows a list of audio tracks with a transport bar, and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays, or loaded, expanded
 * and saved by Audio574657_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onCreate builds or requests the playlist. onStart binds the service and
 * registers receivers, and onServiceConnected hands the playlist to the service or adopts the
 * service's matching one. onStop undoes the bindings and saves an expandable playlist. Shuffle and
 * repeat modes live in shared preferences. Context-menu actions set ringtones, share, show track
 * info and manage cached downloads.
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

/**
 * The class is the click listener for the transport buttons and also the adapter's item-click and
 * context-menu callback, which is why refreshPlaylistAdapter passes `this` three times to
 * TrackListAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio574657 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {


    private static boolean defaultEnabled = true;

    /**
     * One checker shared by every instance of this activity, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityChecker helper = new AndromoActivity.ActivityChecker();


    /**
     * Text last written to the track title through setTrackTitle. It is saved under "StatusText",
     * and is compared with the no_track string to decide whether a fresh now-playing title may
     * overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which is later
     * passed to AppInfo.getAppName when building share text.
     */
    private int themeColor = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), read in onPrepareDialog, and saved as "GettingTrackInfo" so a fetch in
     * progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info-fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * URL that isNewTrackUrl compares against; a live stream whose URL equals it skips the network
     * fetch and shows empty stream info. Declared volatile so a write from another thread is seen
     * by the UI thread, and saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * When true and a playlist and service are both present, track 0 is played; onServiceConnected
     * and refreshPlaylistAdapter consume it so it fires once.
     */
    private boolean pendingRefresh;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across the
     * write-settings screen and the storage permission prompt; -1 in either means nothing pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
     * -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the transport bar: primary for play, pause, prev, next and the times,
     * secondary for shuffle and repeat when inactive. applyThemeColors overwrites these initial
     * values.
     */
    private int primaryIconColor = -536870913,
            secondaryIconColor = -536870913;
    /**
     * serviceBinding is true from the bindService call until onStop unbinds, so onStart and
     * playTrackAt don't bind twice while a connection is pending. The *Enabled flags gate the
     * context-menu entries and the toolbar share action.
     */
    private boolean serviceBinding = false, cacheBound = false,
            ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
            shareMenuEnabled = true, shareActionEnabled = true;
    /**
     * Phase of the pause blink; flipped by blinkTimer's runnable on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread; fetch callbacks post through it so that dialog
     * changes run on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * playlistExpandable: the playlist comes from the manager rather than straight from resources.
     * refreshVisible: the refresh spinner should appear once the menu exists. needRefresh: the
     * refresh menu item is kept. All three are saved in the instance state.
     */
    private boolean playlistExpandable, configChanging, refreshVisible, needRefresh;
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs, and when the refresh item was removed; showRefreshItem
     * uses that to defer the spinner.
     */
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Contents of the track info dialog (id 2). They are filled by showTrackInfo, shown by
     * onPrepareDialog, and saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private ServiceConnection serviceConnection;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it
     * while keeping the audioService reference.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding bindingHandle;

    private CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Background pass that reconciles the cache entry of every playlist track with the files on
     * disk and with the service's playback state, returning whether any entry changed. It reads
     * the activity's fields from a worker thread, so `activity` must be assigned before execute;
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio574657 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean isDirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Pinned or downloaded entries count as valid only on Wi-Fi with the file present;
                // queued downloads are started only when online.
                boolean onWifi = NetworkUtils.isWifi();
                boolean downloadsEnabled = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the comparison target is an empty
                    // item instead of the service's current track, so isCurrent reflects only this
                    // playlist's track.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked once per track, so cancel(true) from onStop stops the loop
                        // between tracks rather than mid-update.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry keeps its pin only if its file exists on Wi-Fi.
                                // For example, a pinned entry whose file was deleted gets
                                // setFlag(url, false) and marks the list dirty.
                                if (cacheItem.pinned) {
                                    boolean pinOk = false;
                                    if (onWifi && activity.cacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filename);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            pinOk = true;
                                        }
                                    }
                                    if (!pinOk) {
                                        activity.cacheService.setFlag(url, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadOk = false;
                                    if (onWifi && activity.cacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filename);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            downloadOk = true;
                                        }
                                    }
                                    if (downloadOk) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                // Uses the state on the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and non-cacheable items stay queued without
                                    // starting a download.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING badge on any track other than the
                                    // service's current one is turned into STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The service's current track mirrors the player: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other state skips the update without marking the list dirty.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // No new status to set.
                                    continue;
                                }
                                activity.cacheService.setStatus(url, newStatus);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean pinOk = false;
                                    if (onWifi && activity.cacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filename);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            pinOk = true;
                                        }
                                    }
                                    if (!pinOk) {
                                        activity.cacheService.setFlag(url, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadOk = false;
                                    if (onWifi && activity.cacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filename);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            downloadOk = true;
                                        }
                                    }
                                    if (downloadOk) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Boolean isDirty) {
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private Blinker blinkTimer;

    private Runnable progressUpdater;

    {
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service instance comes from the binder's serviceReference and may be null;
                // the checks below allow for that.
                Audio574657.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio574657.this.serviceBound = true;

                // Drawn first so the controls reflect the service before the playlist handover
                // below changes anything.
                refreshPlaybackUi();

                if (Audio574657.this.audioService != null && isPlayingThisPlaylist() &&
                        Audio574657.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // If the service holds a non-empty playlist that matches this one, the service's
                // own instance is adopted so both sides share its current index and state; if it
                // holds none, this playlist is handed over. Either way startIndex is 0 and
                // auto-play is off, so the service doesn't start playback by itself.
                if (Audio574657.this.playlist != null && Audio574657.this.audioService != null) {
                    Playlist existingPlaylist = Audio574657.this.audioService.getPlaylist();
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        if (Audio574657.this.playlist.matches(existingPlaylist)) {
                            Audio574657.this.playlist = existingPlaylist;
                            Audio574657.this.audioService.startIndex = 0;
                            Audio574657.this.audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) Audio574657.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    } else {
                        // Service has no playlist. Hand this one over.
                        Audio574657.this.audioService.setPlaylist(Audio574657.this.playlist);
                        Audio574657.this.audioService.startIndex = 0;
                        Audio574657.this.audioService.setAutoPlay(false);
                    }
                    // An explicit auto-play track wins over pendingRefresh, and both are cleared
                    // so the request fires once per launch.
                    if (Audio574657.this.autoPlayTrack >= 0) {
                        playTrackAt(Audio574657.this.autoPlayTrack);
                        Audio574657.this.autoPlayTrack = -1;
                        Audio574657.this.pendingRefresh = false;
                    } else if (Audio574657.this.pendingRefresh) {
                        playTrackAt(0);
                        Audio574657.this.pendingRefresh = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio574657.this.serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Once connected, the service is pointed at the shared "audio_cache.dat" store,
                // and this screen's own "Audio574657_cache.dat" is merged into it and then
                // deleted.
                Audio574657.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio574657.this.cacheBound = true;
                Audio574657.this.cacheService.selectCache("audio_cache.dat");
                Audio574657.this.cacheService.mergeAndDelete("Audio574657_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio574657.this.cacheBound = false;
                Audio574657.this.bindingHandle = null;
            }
        };

        // Blinks the current time while playback is paused by toggling its visibility on each
        // tick; stopBlinking stops it and leaves the view visible.
        blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // Updates the seek bar and current time, then reposts itself after 1000 ms only while the
        // service is playing, so the loop ends by itself once playback pauses or stops. A position
        // of -1 shows "0:00".
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio574657.this.audioService != null && Audio574657.this.seekBar != null) {
                    int position = Audio574657.this.audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (Audio574657.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // Stored so showRefreshItem and hideRefreshItem can change its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = helper.isReachable(this, "material");
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    // Shows the pause button while this playlist is active in the service, the play button otherwise.
    private void updatePlayPauseButtons(boolean isActive) {
        // isActive alone would show the pause button while the service plays a different playlist;
        // the playlist check prevents that. The buttons are looked up lazily and cached.
        boolean isOurTrack = (isActive && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private static String analyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. For example, with lastFailedUrl
     * null, any non-null URL is new; a null URL is never new.
     */
    private boolean isNewTrackUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastFailedUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return name;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it primary; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in secondary, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the plain icon in primary. In ALL_TRACKS the last setColorFilter call is the one
     * that stays in effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. Enum valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown name, so the fallbacks below apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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
     * Applies the mode to the local playlist, shuffling it when turning shuffle on. The service's
     * playlist is reshuffled only if its order differs from the local one, or if there is no local
     * playlist. Then the icon is updated, the mode is written synchronously with commit, and the
     * optional message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            boolean needsShuffle = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        needsShuffle = true;
                    }
                } else {
                    needsShuffle = true;
                }
            }
            if (needsShuffle) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode under "REPEAT_MODE", defaulting to OFF; the fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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
     * Pushes the mode to both the service and the local playlist before persisting it, so the next
     * track advance in the service honours it immediately.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * A named preferences file that any activity can open by this name, unlike getPreferences,
     * which savePlaylistPosition and refreshPlaylistAdapter use for this activity's own list
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.AudioActivity",
                Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * One listener serves both buttons and tells them apart by `which`; the cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it; without one nothing
     * is updated. If the service is missing or plays another playlist, everything is reset to an
     * idle state. Otherwise duration, position and title are shown and the progress loop starts if
     * playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title has been shown yet or
                // it still reads no_track, so an error message set by the receiver isn't
                // overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                String timeText2 = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText2 = TimeFormatter.format(duration);
                }
                setTotalTime(timeText2);
                // Starts the self-rescheduling progressUpdater; each call while playing posts one
                // more run after 1000 ms.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the programmatic setProgress calls from the updater
                    // and receivers report fromUser false and would otherwise feed back into
                    // seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It is seeded
     * with an empty playlist that carries the key, current modes and this class name as id, and
     * asked to save after expanding. The refresh spinner is shown, and the result arrives as
     * PLAYLIST_EXPANDED in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574657.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574657_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574657/playlist_1014689_794668_574657";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist empty = expander.build();
        Audio574657_PlaylistManager.setCurrentPlaylist(empty);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574657_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574657_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574657_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574657_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574657_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the saved
     * "listIndex" scroll. A pending auto-play request starts only when the service is stopped, or
     * paused on another playlist, so active playback is never interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio574657));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // Cleared even when playback was not started. For example, autoPlayTrack 2 with the
            // service paused on this same playlist plays nothing, and the request is dropped.
            autoPlayTrack = -1;
        } else if (pendingRefresh) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending, pendingRefresh is left untouched.
            return;
        }
        pendingRefresh = false;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index, in this activity's private
     * preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Records statusText even if the view can't be found, so the text is still saved in the
     * instance state.
     */
    private void setTrackTitle(String statusText2) {
        statusText = statusText2;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText2);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because it must make the view visible
     * again after stopping the blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With fallback -1 the primary colour comes from the toolbar theme attribute, and a result of
     * 0 (attribute missing) keeps the current colour. The secondary colour starts equal to the
     * primary and is replaced by the theme's tint of it when a toolbar theme exists. Each control
     * that is missing from the layout is skipped.
     */
    private void applyThemeColors(int fallback) {
        if (fallback == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryIconColor = fallback;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryIconColor);
        }
        ImageView actionImageView;
        actionImageView = (ImageView) findViewById(R.id.play);
        if (actionImageView != null) {
            actionImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        actionImageView = (ImageView) findViewById(R.id.pause);
        if (actionImageView != null) {
            actionImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerText = (TextView) findViewById(R.id.track_title);
        if (playerText != null) {
            playerText.setTextColor(primaryIconColor);
        }
        playerText = (TextView) findViewById(R.id.time_current);
        if (playerText != null) {
            playerText.setTextColor(primaryIconColor);
        }
        actionImageView = (ImageView) findViewById(R.id.prev);
        if (actionImageView != null) {
            actionImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        actionImageView = (ImageView) findViewById(R.id.next);
        if (actionImageView != null) {
            actionImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        actionImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (actionImageView != null) {
            actionImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        actionImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionImageView != null) {
            actionImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        playerText = (TextView) findViewById(R.id.time_total);
        if (playerText != null) {
            playerText.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item isn't a live stream, and that a ringtone is only set on a device
     * with a phone. If all pass, the item, folder and type go to SetRingtoneService; each failure
     * shows its own toast instead.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing an age limit in milliseconds;
     * callers pass 86400000 (24 hours) or 0.
     */
    private void startPlaylistLoad(long rssMsCache) {
        Intent intent = new Intent("com.brinomex.zike.Audio574657.PlaylistManager.action.LOAD", null,
                this, Audio574657_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574657_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", rssMsCache);
        startService(intent);
    }

    /**
     * Sets the local current index, then takes the item from the adapter; no adapter or no item at
     * that index ends here. The playlist goes to the service with a play intent for the index.
     * trackTitleView is cleared so it is looked up again. If the connection is down, the same
     * intent is used to bind, and onServiceConnected redraws; otherwise the UI is redrawn now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                analyticsEventName();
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
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // With write access already granted, go straight to the storage-permission
                        // step.
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildTrackLabel(audioItem);
                            // Falls back to naming the app when the track label is empty.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    // Download then play: the play intent targets this track and playlist, and
                    // carries a pending load intent so the service can reload the playlist JSON.
                    // It is wrapped in a PendingIntent that fires when the download completes. The
                    // bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // it.
                    int requestCode = IdGenerator.next();
                    Playlist itemPlaylist = playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    if (itemPlaylist != null) {
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio574657_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.brinomex.zike.extra.TITLE", trackTitle);
                    }
                    Intent managerLoadIntent = Audio574657_PlaylistManager.createLoadIntent(this, "Audio574657_playlist.json");
                    PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                            managerLoadIntent, 0);
                    playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pi);
                        } else {
                            intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    // Queues a download without auto-play, directly or by intent as in group 11.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.url);
                    } else {
                        intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop (group 17) reach the service only when the chosen row is the
                // current track of the playlist the service is playing.
                boolean isCurrent = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isPlaylist) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    if (isPlaylist && isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                boolean isCurrent = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isPlaylist) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    if (isPlaylist && isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 18: {
                // Restart: for the service's current track it seeks to 0 and zeroes the stored
                // progress; for any other track only the stored progress is zeroed, and only when
                // the cache service is bound. The list is redrawn when something changed.
                boolean cacheDirty = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isPlaylist ? playlist.isCurrentIndex(index) : false;
                    if (isPlaylist && isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(index), 0);
                        }
                        cacheDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.urlAt(index), 0);
                        cacheDirty = true;
                    }
                    if (cacheDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes the cached file, through the bound cache service or a DELETE intent.
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.url);
                    } else {
                        intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574657_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // If inflation yields no view, the stub is hidden.
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; later code calls it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, which changes the load
            // age below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        if (!Audio574657_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574657_track_types,
                    R.array.Audio574657_track_files);
            // Expandable playlists are loaded by the manager with a 24-hour age limit (86400000
            // ms), or 0 when track info was showing or being fetched.
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574657/playlist_1014689_794668_574657";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio574657_track_files,
                        R.array.Audio574657_track_titles,
                        R.array.Audio574657_track_descriptions,
                        R.array.Audio574657_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation the flags were already read from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574657_track_types,
                        R.array.Audio574657_track_files);
            }
            // Keeps the spinner going across recreation when the manager is still expanding.
            if (Audio574657_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the icon colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real colours.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio574657.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio574657.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after layout has measured the new
                            // description; scrolling earlier would be limited by the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // For dialog 3, a live stream whose URL isn't lastFailedUrl starts a stream-info
                // fetch, and one that matches shows the dialog at once with empty stream info.
                // Other tracks read tags from a bundled asset or fetch them from the URL. With no
                // pending item, a failure callback is posted.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLive()) {
                        if (isNewTrackUrl(requestedItem.url)) {
                            pendingItem = requestedItem;
                            Fetcher fetcherTask = new Fetcher(new Audio574657StreamInfoListener(this, requestedItem));
                            pendingTask = fetcherTask;
                            fetcherTask.execute(new String[]{requestedItem.url});
                        } else {
                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        Audio574657TrackInfoListener callback = new Audio574657TrackInfoListener(this, requestedItem);

                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetExtractTask = new AssetInfoTask(callback);
                            pendingTask = assetExtractTask;

                            String fileName = requestedItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "music" and URL "a.mp3" give "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetExtractTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio574657TrackInfoFallback(this, requestedItem));
                                }
                            }
                        } else {
                            TrackInfoFetchTask trackExtractTask = new TrackInfoFetchTask(callback);
                            pendingTask = trackExtractTask;
                            trackExtractTask.execute(new String[]{requestedItem.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio574657TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items change the mode only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                handled = true;
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                handled = true;
                String trackInfo = "";
                String nowPlaying = "";
                // Share text: if the service has a track, its now-playing title (unless it reads
                // no_track), plus the URL for streams. Otherwise the label of the local current
                // track is used. If both are empty, the text just names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying.concat(" ");
                        }
                        nowPlaying = nowPlaying.concat(currentItem.url);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildTrackLabel(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                trackInfo = nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem menuItem = null;
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574657_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (playlistExpandable && !Audio574657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the menu item exists the spinner is shown now and refreshVisible is false; otherwise
     * refreshVisible becomes true so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshItem() {
        boolean hidden = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            hidden = false;
        } else {
            hidden = true;
        }
        refreshVisible = hidden;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshVisible = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not as an
     * intent extra, before the SAVE request starts the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574657.PlaylistManager.action.SAVE", null,
                this, Audio574657_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574657_playlist.json");
        Audio574657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void mergePlaylistState(Playlist loadedPlaylist) {
        // If the service's playlist is this activity's playlist itself, only the playback state is
        // copied. Otherwise the loaded list must match the service's, and the current index is
        // carried over. If the service's index is -1 or points to an item other than its current
        // one, the current item is looked up in the loaded list, first by item and then by URL.
        // The service then receives the loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the loaded list's end leaves its current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Uses matches, not identity, so a service playlist rebuilt from the same source still counts;
     * false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaylist = false;
        if (audioService != null && (playlist != null)) {
            isPlaylist = (playlist.matches(audioService.getPlaylist()));
        }
        return isPlaylist;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        boolean can = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Second permission step, for external storage. The type and track are stored first. If a
     * rationale is due, the request waits for the confirm dialog. The request code is the type, so
     * onRequestPermissionsResult can tell which sound to set. When storage access is already
     * granted, the sound is set at once and the pending request cleared.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574657.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings page for this package; the outcome returns to
     * onActivityResult with code 50. Declining or cancelling the prompt drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Request Settings
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brinomex.zike"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no phone; a missing manager
     * counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean has = true;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }
        return has;
    }

    /**
     * Builds "title (artist, album, year)", including only the non-empty parts. For example, title
     * "Song", artist "A" and no album or year give "Song (A)". Streams get their URL appended
     * after a space; without a title the URL alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem currentItem) {
        String itemLabel = "";
        if (currentItem != null) {
            String title = currentItem.title;
            String artist, album, year;
            if (title != null && title.length() > 0) {
                artist = currentItem.artist;
                album = currentItem.album;
                year = currentItem.year;
                boolean hasArtist = false, hasAlbum = false, hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title.concat(artist);
                        if (hasAlbum) {
                            title = title.concat(", ").concat(album);
                        }
                        if (hasYear) {
                            title = title.concat(", ").concat(year);
                        }
                    } else if (hasAlbum) {
                        title = title.concat(album);
                        if (hasYear) {
                            title = title.concat(", ").concat(year);
                        }
                    } else if (hasYear) {
                        title = title.concat(year);
                    }
                    title = title.concat(")");
                }
                itemLabel = title;
                if (currentItem.isStream()) {
                    if (itemLabel.length() > 0) {
                        itemLabel = itemLabel.concat(" ");
                    }
                    itemLabel = itemLabel.concat(currentItem.url);
                }

            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    itemLabel = currentItem.url;
                }
            }
        }

        String trackInfo = getString(R.string.listening_to, itemLabel);
        return trackInfo;
    }

    /**
     * May be called from fetch callbacks off the UI thread, so only the pending fields are cleared
     * here. The dialog work is posted to the handler: it removes the progress dialog, appends the
     * stream's song title after a blank line, and lists listener and bitrate figures. It then
     * clears artist, album and year and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /**
     * Static hooks through which the separate listener and fallback classes reach this activity's
     * private track-info methods and fields.
     */
    static void showStreamTrackInfo(Audio574657 a, AudioItem i, ShoutcastInfo s) { a.showTrackInfo(i, s); }

    static void clearPendingItem(Audio574657 a) { a.pendingItem = null; }

    static void resetTrackInfoScroll(Audio574657 a) { a.trackInfoScrollY = 0; }

    static void clearTrackInfoTask(Audio574657 a) { a.pendingTask = null; }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps the
     * state name to buttons, blinking and position, then redraws the list. POSITION_CHANGED moves
     * the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(status)) {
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null &&
                                !(statusText.equals(getString(R.string.no_track)))) {

                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked instead of updated.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, merge the
     * service state into it, rebuild the list and icons, and hand the playlist to the service when
     * allowed. LOADED also saves it and redraws the controls. EXPANDED hides the spinner, and
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            final String action = intent.getAction();
            boolean updatePlaylistState = true;
            if ("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service is updated only when it exists and
                // either has no playlist or holds one matching the current local playlist. The
                // check runs before the local playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    updatePlaylistState = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio574657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back after merging, so the saved JSON carries the merged current
                    // index and state.
                    savePlaylist();
                    if (updatePlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    updatePlaylistState = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio574657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion request asked the manager to save afterwards, so no save is
                // requested here.
                hideRefreshItem();

            } else if ("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brinomex.zike.Audio574657.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error hides the spinner; save and load errors leave the UI
                    // as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }


    }

}
