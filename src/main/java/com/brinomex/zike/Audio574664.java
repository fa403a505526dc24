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
import android.content.res.Resources;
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

import com.brinomex.zike.CacheItem.CacheState;
import com.brinomex.zike.Playlist.AdvanceReason;
import com.brinomex.zike.Playlist.RepeatMode;
import com.brinomex.zike.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener; refreshList passes this for
 * all three when it builds the TrackListAdapter, so row taps land in onItemClick and row
 * long-presses in onCreateContextMenu.
 */
public class Audio574664 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * A value of -1 means not yet set; onCreate fills it once, and both share paths pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Lowercases the literal and appends the suffix, so the result is always "audio_event"; the
     * analytics call sites discard it.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the localized label used in the setAsSound toasts. Only
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException, so callers must convert menu groups to RingtoneManager types
     * before calling.
     */
    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Hold a sound request while a permission dialog or the settings screen is open: pendingType
     * is a menu group (RINGTONE, NOTIFICATION or ALARM), not a RingtoneManager type, and
     * pendingPosition is the track index. Both are -1 when nothing is pending, and every path that
     * finishes or abandons the request puts them back to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in onStart; the intents built here still send a literal 0
     * as their PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These change only in cacheConnection's callbacks; cacheService stays null until a connection
     * arrives, so every cache action checks it and otherwise sends an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; the cast assumes this
            // connection was made to AudioCacheService, since a binder of another type would throw
            // ClassCastException here.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            //  Specify the name of the file containing the cache data.
            cacheService.selectCache("audio_cache.dat");
            // Runs after selectCache has picked the shared cache file, passing this activity's own
            // cache file name as the argument.
            cacheService.mergeAndDelete("Audio574664_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * serviceBinding marks a bindService call in flight, so onStart and playTrack do not bind
     * twice while waiting; serviceBound turns true on connect, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From here on audioService is set for the UI methods; it remains set until onDestroy
            // clears it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            /*
             * Because the service may be already running, we want the controls to reflect what it is currently doing.
             */
            updateControls();

            // If the service is already paused on this playlist, start the time-label blink now,
            // because AudioServiceReceiver starts it only when a Paused broadcast arrives.
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles playlists once connected. A service with no playlist or an empty one
            // adopts ours without auto-play; a service holding a matching playlist keeps it, and
            // the activity switches to the service's object so both share one current index and
            // playback state. A non-empty service playlist that does not match is left as it is.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    /*
                     * The service has no current playlist, so give it this one.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    /*
                     * The service has a matching playlist, so use the service's object.
                     */
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is assigned in onCreate, which runs before onStart starts
                        // any binding, so the field is set by the time a connection arrives.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // A track named by the launching intent's AutoPlayTrack extra wins over
                // playFirstOnLoad. Both requests are consumed once so a later reconnect does not
                // replay them; playTrack does nothing when the adapter has no item at that index,
                // yet the request is still cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The indicators follow the stored preferences, which readShuffleMode and
            // readRepeatMode consult before any playlist or service value.
            updateShuffleIndicator(readShuffleMode());
            updateRepeatIndicator(readRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Blinker runs this to mark the paused state: each run applies blinkOn as the current-time
     * label's visibility and then flips it, so the label alternates between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;
    /**
     * Built during activity construction on the main thread, so the Runnables that showTrackInfo
     * and the track-info fallbacks post through it run on the UI thread where dialogs can be
     * shown.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574664_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The last swatch background other than -1 received in onToolbarSwatchReady, painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Both start as the same white with alpha 0xDF; applyColors replaces them. Active shuffle and
     * repeat indicators use foregroundColor and inactive ones dimColor.
     */
    private int foregroundColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep registration to once per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until audioConnection connects and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list the adapter shows. It can be replaced by the service's own object in
     * audioConnection or by the manager's playlist in PlaylistManagerReceiver, so code must not
     * hold on to an older instance.
     */
    private Playlist playlist;

    /**
     * Stores the text in statusText even when no title view exists, so the value survives into
     * onSaveInstanceState and the no_track comparisons made elsewhere; the view is found on first
     * use and cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The last title text set; it is compared with the no_track string to decide whether a newly
     * broadcast or polled now-playing text may replace it.
     */
    private String statusText;

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Finds and caches the view on first use; onStop clears titleView and seekBar but not this
     * field or the total-time field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the label visible, because a blink may have left it invisible;
     * nothing happens before the current-time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of the two buttons ends up visible. Pause shows only when playing is true and
     * the service holds this activity's playlist; for example, a service playing a different
     * playlist gives doPlay false, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean doPlay = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPlay) {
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
            if (doPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It reschedules itself through postDelayed
     * only while isPlaying is true, so after pause or stop the chain ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means no position; setProgress(-1) is clamped by SeekBar to its
                // minimum of 0 and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored; any other value goes to playTrack, which checks it against
     * the adapter before playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. An index the playlist rejects gets no menu at all, and
     * the track-info entry appears only when the item can be read.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; on a device whose phone type is none it is
            // left out.
            if (showRingtoneItem) {

                /* Hide the ringtone option if the device does not have telephony */

                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationItem) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * From the Android developer documentation:
     *
     * Note that you can't request WRITE_SETTINGS and have it granted as part of your installation at runtime. This
     * permission requires the user to manually allow the app access in response to an intent. A well-behaving app
     * shows an explanation to the user before directing them to the settings to grant it.
     *
     * Declare the permission normally in your manifest using the <uses-permission> element, then to request the user's
     * approval, send an intent with the action ACTION_MANAGE_WRITE_SETTINGS.
     *
     * Note: Never launch this intent without the user's explicit knowledge. Changing this setting affects the user
     * experience with their device and should only be done with the user's awareness and consent.
     */

    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned; from
     * API 23 on, Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Parks the request, then explains it in a dialog. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the request if the user
     * allowed it; the negative button, any other button value, or cancelling the dialog clears the
     * pending request.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingPosition = position;

        final String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package URI so the system screen
                        // opens on this app's own toggle.
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.brinomex.zike");
                        myIntent.setData(uri);
                        startActivityForResult(myIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * All true and never changed here; each flag gates both adding its menu entry and acting on
     * that entry when selected.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * These group ids also serve as permission request codes in setSoundWithPermission and
     * onRequestPermissionsResult, so RINGTONE, NOTIFICATION and ALARM must stay distinct from each
     * other and from the write-settings code 50.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups for playback control and caching, decoded in onContextItemSelected like the groups
     * above.
     */
    private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY_FROM_START = 14;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_REMOVE_CACHE = 19;

    /*
     * ---------- Permissions handler code ----------
     */

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * requestCode is the menu group that setSoundWithPermission passed to requestPermissions. On a
     * grant it retries setAsSound with the matching RingtoneManager type and pendingPosition; a
     * denial does nothing. Other codes go to super, and every path ends by clearing the pending
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the outcome, so a denied request cannot be resumed later by
        // onActivityResult.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The item id is the track position and the group id the action. A handled action returns
     * true; a group whose checks fail breaks out of the switch and still returns true at the end,
     * so only unknown groups and an id of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        int id = item.getItemId();
        // An id of -1 would mean no position was encoded, so such items are left to super.
        if (id != -1) {
            int position = item.getItemId();
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (showRingtoneItem) {
                        // Two gates apply in order: WRITE_SETTINGS through the system screen
                        // first, then the storage permission inside setSoundWithPermission.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setSoundWithPermission(MENU_GROUP_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationItem) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setSoundWithPermission(MENU_GROUP_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (showAlarmItem) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setSoundWithPermission(MENU_GROUP_ALARM, position);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (showShareItem) {

                        // Share text comes from the selected track; if buildTrackText returns an
                        // empty string the listening_to text with the app name is used instead. A
                        // missing playlist or item shows a toast and falls through without
                        // sharing.
                        String message = "";
                        if (playlist != null) {
                            AudioItem itemSelected = playlist.getItem(position);
                            if (itemSelected != null) {
                                message = buildTrackText(itemSelected);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // intent stays null on both error paths, which then break and return true
                        // below without starting anything.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Both groups behave alike: the track plays from wherever the service starts it,
                // through playTrack.
                case MENU_GROUP_PLAY_FROM_START:
                case MENU_GROUP_PLAY_FROM_BEGINNING:

                    playTrack(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;

                // Acts only when the service holds a playlist matching ours and that playlist's
                // current index equals position, so pausing from any other row does nothing and
                // breaks out.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(position);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intentPause);
                            return true;
                        }
                    }
                    break;

                // Same current-track test as pause; the stop intent is sent only for the row that
                // is playing.
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(position);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // For the current track, seeks the service to 0 and resets the cache's stored
                // progress for its URL; for any other track only the stored progress is reset, and
                // only when the cache service is connected.
                case MENU_GROUP_START_FROM_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(position);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.urlAt(position), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(position), 0);
                            handled = true;
                        }

                        /*
                         * Refresh the RecyclerView so the reset progress is shown right away.
                         */

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Uses the connected cache service directly; without it, the same deletion is
                // requested by a DELETE action intent carrying the track URL as FROM_URI.
                case MENU_GROUP_REMOVE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            }
                            else {
                                intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Only items that are cacheable and not live qualify. The intent fallback sets
                // AUTOPLAY to false so this download does not start playback when it completes.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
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
                            return true;
                        }
                    }
                    break;

                // Queues a download that also plays: a PLAY intent for AudioService, carrying the
                // track index, playlist id, manager prefix and title, is wrapped in a
                // PendingIntent handed to the cache service, directly or through the
                // AUTOPLAY_INTENT extra.
                case MENU_GROUP_PLAY_AND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match an existing one, and with flags 0 that existing one would be
                            // returned with its old extras.
                            int nextId = IdGenerator.next();

                            String trackTitle = audioItem.title;
                            intent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);
                            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574664_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.brinomex.zike.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent that reloads this playlist file rides along,
                            // so the service can restore the playlist when the play intent runs.
                            Intent loadIntent = Audio574664_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // getService returns null only on failure here, which gets a toast;
                            // the menu still reports the item as handled.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, intent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, playPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        break;

                    }

                    break;

                // Cancelling needs a connected cache service; unlike delete and download there is
                // no intent fallback, so without it the case breaks.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;

                // Stores the item before showDialog, because onPrepareDialog for the progress
                // dialog reads trackInfoItem to choose and start the lookup. The case returns true
                // even when no item was found.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The file the playlist manager loads from and saves to; the load PendingIntent built for
     * play-and-download names it too.
     */
    private static final String PLAYLIST_FILENAME = "Audio574664_playlist.json";
    /**
     * playlistExpandable is true when the resource arrays must be expanded by the manager, which
     * picks manager loading over building from resources; it and needRefreshAction survive
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * starts the spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Set false in onCreate and cleared after use; when true it asks the next connect or
     * refreshList to play track 0.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1; consumed by the first
     * connect or refreshList that sees a playlist and a service.
     */
    private int autoPlayIndex = -1;

    /**
     * Formats "title (artist, album, year)" using only the non-empty parts, then appends the URL
     * for streams; with no title it uses the URL alone. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". The result is always wrapped in listening_to,
     * even for a null item or empty text.
     */
    private String buildTrackText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {

            if (audioItem.title != null && audioItem.title.length() > 0) {
                String trackTitle = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesis opens only if at least one of artist, album or year is present,
                // so a bare title gets no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;

                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackTitle = trackTitle + album;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackTitle = trackTitle + year;
                            }
                        }
                    }
                    trackTitle = trackTitle + ")";
                }

                text = trackTitle;

                // Streams get their URL after a space so the shared text points at the stream
                // itself.
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }
        // Wrapping happens on every path, so callers receive listening_to applied even to an empty
        // string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    // Following variable used to remove unnecessary metadata request.
    volatile String lastBadHtml;

    /**
     * A null URI returns false, which sends a live item straight to the empty-info dialog in
     * onPrepareDialog; otherwise true unless the URI equals lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String uri) {
        if (uri == null) {
            return false;
        }

        return !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is available, the name is non-empty and the file at the
     * service's path exists; CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * trackInfoTask and trackInfoItem describe an in-flight lookup, and the trackInfo strings hold
     * the dialog's text; all of them are written to the saved state so the dialog can be rebuilt
     * after recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * DIALOG_GETTING_TRACK_INFO is defined as DIALOG_TRACK_INFO + 1, which is 3, so the two ids
     * never collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Package-private helpers that forward to showTrackInfo or reset single pieces of the
     * track-info state without going through the private members.
     */
    void showStreamTrackInfo(AudioItem i, ShoutcastInfo s) { showTrackInfo(i, s); }

    void clearPendingItem() { trackInfoItem = null; }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    void clearTrackInfoTask() { trackInfoTask = null; }

    /**
     * Clears the in-flight markers at once, then on the handler's thread removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog. Artist, album and year are
     * always blanked here, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // info is compared by identity with the shared empty instance; anything else
                    // counts as real data and fills the status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is appended after a blank line; for example title
                        // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Cleared so sections from an earlier track do not linger, and the scroll
                    // offset is reset to the top for a new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    final String url = item.url;
                    isDifferentFromLastBad(url);
                }
            });
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates; it runs only while the service holds this
     * activity's playlist, so playback started from another screen never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Unbound or playing another playlist: every broadcast is dropped.
            if (!isPlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // The broadcast must carry a valid PlaybackState name; valueOf throws on a missing
                // or unknown name.
                String state = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                /*
                 * Change the UI depending on the service state. (Preparing, Playing, Paused, Stopped).
                 */

                switch ((AudioService.PlaybackState.valueOf(state))) {
                    // While a track prepares, progress is reset to zero and the pause button
                    // shows, so the user can pause before audio starts.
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
                    // Playing refreshes duration, position and the seek listener through
                    // updateControls, and restarts the one-second updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pause is marked by the blinking time label rather than by clearing the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track, which keeps that
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                /*
                 * Update the RecyclerView so the state of the player widget on the ViewHolders follows the service.
                 */

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else { // No track.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                String errorText = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
            String action = intent.getAction();
            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * These must equal the actions AudioService broadcasts; the filter built in onStart lists the
     * same five.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.brinomex.zike.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brinomex.zike.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brinomex.zike.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brinomex.zike.broadcast.ERROR";

    /**
     * Results from Audio574664_PlaylistManager; the filter in onStart lists the same five, and the
     * receiver below handles each one.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brinomex.zike.Audio574664.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brinomex.zike.Audio574664.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brinomex.zike.Audio574664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.brinomex.zike.Audio574664.PlaylistManager.broadcast.ERROR";

    /*
     * If the service is running a matching playlist, carry its current track and state over to the loaded playlist,
     * then hand the loaded playlist to the service.
     */
    private void attachPlaylistToService(Playlist loaded) {
        // Does nothing without a bound service or a loaded playlist. Both call sites first assign
        // the loaded playlist to the playlist field, so loaded and playlist are the same object
        // here.
        if (audioService != null && loaded != null) {
            Playlist p2 = audioService.getPlaylist();
            if (p2 != null) {

                Playlist.prepare();

                // When the service already holds this exact object there is nothing to carry over,
                // and only the playback state is copied below.
                if (!p2.isIdentical(playlist)) {
                    // A service playlist that does not match the loaded one is left alone, and the
                    // method returns without handing over the loaded playlist.
                    if (!p2.matches(loaded)) {
                        return;
                    }
                    // Keeps the service's track: p2's current index is used only when its item is
                    // the one the service reports playing; otherwise the service's item is looked
                    // up in loaded by item, then by URL. Example: p2 at index 4 while the service
                    // plays an item found at index 2 of loaded gives 2.
                    int position = p2.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(p2.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOf(item.url);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one past loaded's size leaves loaded's current index as it
                    // was.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                // Copies the service's state so rows draw the right player widget for the current
                // track.
                loaded.playbackState = audioService.getState();
            }

            // Reached when the service has no playlist or one that is identical or matching; the
            // mismatch case returned above.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies playlist-manager results: loaded and expanded playlists replace the shown one and
     * are handed to the service, while errors only stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean samePlaylist = true;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // && binds tighter than ||, so samePlaylist is false when unbound or when the
                // service holds a non-null, non-matching playlist; a null service playlist keeps
                // it true. It is computed before playlist is replaced, so it compares against the
                // old list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                // Modes are taken from preferences and written onto the loaded playlist, so the
                // user's latest choice applies to it.
                RepeatMode repeatMode = readRepeatMode();
                ShuffleMode shuffleMode = readShuffleMode();
                Playlist p = Audio574664_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    /*
                     * Preserve the user's repeat and shuffle modes on the restored playlist.
                     */

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    // Writes the playlist back through the manager with the current modes;
                    // savePlaylist also makes this object the manager's current playlist.
                    savePlaylist();

                    // samePlaylist can be true only when audioService was non-null above, so this
                    // dereference relies on that earlier test.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist(); // A new playlist will be saved once expanded.
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                RepeatMode repeatMode = readRepeatMode();
                ShuffleMode shuffleMode = readShuffleMode();
                Playlist p = Audio574664_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    /*
                     * Preserve the user's repeat and shuffle modes on the expanded playlist.
                     */

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist, so a failed
                // expansion does not leave it running.
                stopRefreshProgress();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Replaces the refresh item with a progress view. Before onCreateOptionsMenu has set
     * refreshItem it only records startProgressWhenReady, and that method starts the spinner once
     * the item exists.
     */
    private void startRefreshProgress() {
        boolean showIcon = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
        }
        else {
            showIcon = true;
        }
        startProgressWhenReady = showIcon;
    }

    /**
     * Restores the refresh icon and clears any pending start, so a menu built later does not show
     * the spinner again.
     */
    private void stopRefreshProgress() {
        final MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the playlist file, passing ageMilliseconds as the MAX_AGE_MILLISECS
     * extra. onCreate passes either 0 or one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, and
     * onRestart passes the same day as a literal; the receiver handles both PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED replies.
     */
    private void requestPlaylistLoad(long ageMilliseconds) {
        Intent intent;
        intent = new Intent("com.brinomex.zike.Audio574664.PlaylistManager.action.LOAD", null, this, Audio574664_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. A pending auto-play runs only if the service is stopped, or paused on a
     * different playlist, so a service playing anything or paused here is never interrupted; the
     * request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574664);
                recyclerView.setAdapter(adapter);
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the file getPrefs
            // opens for shuffle and repeat; savePlaybackState writes listIndex here.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play waits until both the playlist and the service exist; a request arriving
            // earlier is kept for the connect callback.
            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    playFirstOnLoad = false;
                }
            }
        }
    }

    /**
     * Marks position as current on the playlist first, even when nothing plays. It plays only when
     * the adapter has an item there and the service is connected: the service receives this
     * playlist and a PLAY intent with TRACK_INDEX, and titleView is dropped so the next title
     * update finds the view again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The adapter guards the index; a position outside the list yields no item and so no
        // playback.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // Without the bound flag, it rebinds using the same play intent and leaves the UI
            // refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to the
     * playlist file; the result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574664.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574664_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574664/playlist_1014689_794668_574664";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = readShuffleMode();
        expander.repeatMode = readRepeatMode();
        expander.playlistId = getClass().getName();

        // Publishes a playlist built from the expander's key, source, modes and this class's name
        // as id before starting the service, so the manager's current playlist already carries the
        // right settings.
        Audio574664_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574664_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574664_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574664_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574664_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * True when the service is bound and holds a playlist matching ours; it does not require audio
     * to be playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Keys in the named preferences file from getPrefs, so the modes are shared by every activity
     * that opens that same file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A fixed file name shared across instances, unlike the per-activity getPreferences file used
     * for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getString falls back to OFF when the key is absent, so the playlist and service fallbacks
     * apply only when preferences cannot be opened. valueOf throws on a stored name that is not a
     * RepeatMode constant.
     */
    private RepeatMode readRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        // Fallback order is the playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors readRepeatMode with SEQUENTIAL as both the missing-key default and the last
     * fallback; valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private ShuffleMode readShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only tints the current drawable with foregroundColor; SEQUENTIAL and any other value
     * reset the icon and tint it with dimColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on our playlist, shuffling it when turning shuffle on, then on the service's
     * playlist object. The mode is persisted to preferences with a synchronous commit, and a
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String alertMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) { // No state change for sequential except in shuffle mode.
                playlist.shuffle();
            }
        }
        Playlist p2 = null;
        if (audioService != null) {
            p2 = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only if hasSameOrder reports that its order differs
        // from our freshly shuffled one, so when both fields refer to one object it is not
        // shuffled a second time.
        if (p2 != null) {
            p2.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) { // No state change for sequential except in shuffle mode.
                boolean same = false;
                if (playlist != null) {
                    same = p2.hasSameOrder(playlist);
                }

                if (!same) {
                    p2.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored even when there is no playlist, so the next playlist built or loaded
        // picks it up through readShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use foregroundColor, with ONE_TRACK switching to the repeat-one
     * icon; OFF and any other value show the plain icon in dimColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to the playlist, then updates the indicator and stores
     * it; each target is skipped when absent, so the stored preference is the one place that
     * always changes.
     */
    private void setRepeatMode(RepeatMode repeatMode, String alertMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * Makes this playlist the manager's current one before starting the SAVE action; reversing the
     * two steps could let the manager save whichever playlist it held before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brinomex.zike.Audio574664.PlaylistManager.action.SAVE", null, this, Audio574664_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio574664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, or 0 when none is, so refreshList can scroll back to
     * it, along with the playlist's playback state name and current index. Everything is skipped
     * while layoutManager is null.
     */
    private void savePlaybackState() {

        /*
         * Save the current position within the List.
         */

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
            // fits entirely, hence the 0 fallback.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    /*
                     * Save the player state.
                     */

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private int displayRotation = -1;

    /**
     * Re-finds the seek bar on every call because onStop clears it. When the service holds this
     * playlist it enables seeking, fills title and times, starts the one-second updater while
     * playing and installs the seek listener; otherwise it disables and zeroes every control,
     * shows no_track and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // setMax comes before setProgress, because SeekBar clamps progress to the
                    // current maximum and an older, shorter maximum would cut the position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only if no title view is cached yet or
                    // the title is empty or no_track, so an error text set by a broadcast stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Installed again on every call; only the newest listener is kept.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater also fire this callback, so the
                        // fromUser test keeps each tick from seeking; the time label follows the
                        // thumb even when the service is not on this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // audioService may be null here, or playing another playlist; either way the
                // controls show the idle state.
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
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist track with file presence,
     * connectivity and playback, on a background thread, and reports whether anything changed so
     * onPostExecute redraws the list only then. activity must be assigned before execute, because
     * doInBackground dereferences it without a check; both loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read from the background thread.
         */
        Audio574664 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Nothing is reconciled without both a playlist and a connected cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When our playlist is not the service's, currentItem is AudioItem.empty() and
                    // playlistIsCurrent is false, so the playback-status branch below never runs.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            isCurrent = item.matches(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // For a pinned item, setFlag(uri, false) runs unless Wi-Fi is on
                                // and its file exists; a DOWNLOADED item that is not pinned gets
                                // setFlag(uri, true) under that same condition and is otherwise
                                // reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.hasCachedFile(cacheItem.filename))) {
                                        activity.cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifi && activity.hasCachedFile(cacheItem.filename)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheState cacheItemState = cacheItem.state;

                                // Resume queued downloads when connectivity is available.

                                if (online && cacheItemState == CacheState.QUEUED) {
                                    // Queued downloads are re-enqueued whenever the device is
                                    // online, using the same cacheable and non-live test as the
                                    // download menu entry.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }

                                // Change Playing, etc. state of non-current items to Stopped.

                                else if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING)
                                    && (!playlistIsCurrent || !isCurrent)) {
                                    // Playing or streaming marks on tracks that are not the
                                    // service's current one are turned into STOPPED.
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // status unchanged.
                            if (playlistIsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a service only the file and connectivity reconciliation runs, with
                    // no playback statuses.
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.hasCachedFile(cacheItem.filename))) {
                                        activity.cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifi && activity.hasCachedFile(cacheItem.filename)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always a Boolean from doInBackground; the list is redrawn only when
            // that pass changed something and was not cancelled.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not live
     * and, for ringtones, the device has telephony; then hands the item, playlist folder and
     * RingtoneManager type to SetRingtoneService. Each failure shows a toast naming the sound
     * type.
     */
    private void setAsSound(final int position, final int type) {
        // The sound is written through external storage, so it must be mounted before anything
        // else is tried.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {

                    // Live streams can't be set as sounds.

                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones need telephony, while notification and alarm sounds are
                        // allowed on any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService reports back through the RINGTONE_SET and ERROR
                            // actions registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
    }

    /**
     * type is a menu group, not a RingtoneManager type. Without the storage permission it requests
     * it, with the group as request code so onRequestPermissionsResult can map it back, and first
     * shows a rationale dialog when the platform asks for one. With permission it maps the group
     * at once and clears the pending request; an unknown group does nothing.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // WRITE_EXTERNAL_STORAGE is needed because setAsSound hands the track to a service that
        // works through external storage.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingType when OK is tapped,
                                // which still holds the group stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio574664.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Mapping from menu group to RingtoneManager type; the same mapping appears in
            // onRequestPermissionsResult.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Only the write-settings request code is handled here. The grant is read from
     * canWriteSettings rather than resultCode, and resuming goes through setSoundWithPermission,
     * which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside the dialog reaches cancelListener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is reused, so a quick second message replaces the text at once instead of queuing
     * behind the first.
     */
    private Toast toast = null;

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
     * Colors the controls bar contents: play, pause, previous, next, title and both time labels
     * get foregroundColor, while the shuffle and repeat indicators start with dimColor until their
     * update methods recolor them.
     */
    private void applyColors(int colorsSwatchBackground) {
        ImageView iconView;
        // -1 means no swatch yet: the toolbar theme's primary color is used, and foregroundColor
        // keeps its old value when the theme attribute cannot be resolved.
        if (colorsSwatchBackground == -1) {
            int resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resource != 0) {
                colorsSwatchBackground = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, resource));
                foregroundColor = colorsSwatchBackground;
            }
        }
        else {
            foregroundColor = colorsSwatchBackground;
        }
        // dimColor starts equal to foregroundColor and becomes the theme's tint of it only when
        // the toolbar theme resolves.
        dimColor = foregroundColor;

        int resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resource != 0) {
            dimColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resource), foregroundColor);
        }

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen: controls bar, click listeners and list; restores dialog and title state;
     * reads any auto-play request; and starts getting the playlist, either from the manager or
     * from resources, before applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Instantiate broadcast manager.
         */

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574664_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the id declared in the
        // inflated layout instead of assigning a new one, and a null view hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes taps to onClick, which switches on the view id.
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
        ImageButton iconView = (ImageButton)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }
        iconView = (ImageButton)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }
        iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }
        iconView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later adapter accesses assume this field is
        // non-null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote under the same keys; a saved in-flight item also
        // counts as pending track info, which below shortens the playlist load age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running before recreation is not resumed here, but the item is
            // kept so trackInfoPending is true and the saved state can carry it on.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track is requested.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file, and a plain one is built synchronously from the four resource arrays and
        // shown at once.
        if (!Audio574664_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574664_track_types, R.array.Audio574664_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, unless a track-info
                // dialog is shown or pending, in which case 0 is passed.
                long age = !showingTrackInfo && !trackInfoPending ? 24l * 60l * 60l * 1000l : 0l;
                requestPlaylistLoad(age);
            }
            else {
                // Built with the same key, source, modes and id as expandPlaylist uses, so the
                // result matches the playlist the manager would produce.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574664/playlist_1014689_794668_574664";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio574664_track_files, R.array.Audio574664_track_titles, R.array.Audio574664_track_descriptions, R.array.Audio574664_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = readShuffleMode();
                loaded.repeatMode = readRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else {
            // With a load already running, the running operation's broadcast delivers the
            // playlist; only the flags are set, and only on a fresh launch, since after recreation
            // they come from the saved state.
            if (savedInstanceState == null) { // Just started the app.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574664_track_types, R.array.Audio574664_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress resumes the spinner, which stays pending until the menu
            // exists.
            if (Audio574664_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        /*
         * Let the device's volume rocker control the music stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation at creation time, kept in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme colors until onToolbarSwatchReady supplies a
        // swatch.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
     * and for scroll saving; closing it by OK or cancel clears showingTrackInfo so it is not
     * restored. The progress dialog's cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // removeDialog discards the dialog so the next showDialog creates a fresh one, and
                // onPrepareDialog then starts a new lookup; with no running task the cancel only
                // closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A background swatch other than -1 paints the controls bar, and the swatch's dark title-text
     * color becomes the foreground for all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int colorsSwatchBackground, int colorsSwatchDarkTitleText) {
        if (colorsSwatchBackground != -1) {
            toolbarColor = colorsSwatchBackground;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the background is -1, in which case applyColors falls back to the
        // theme.
        applyColors(colorsSwatchDarkTitleText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item, then clears audioService so the
     * methods that test it stop using the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Pins share to the action bar with its icon when showShareMenu is set and removes it
     * otherwise; keeps the refresh item only when needRefreshAction is set, and starts a spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        int resId = R.id.share;
        // showShareMenu is always true here, so the share item stays.
        if (showShareMenu) {
            /*
             * Put the share icon in the action bar.
             */
            MenuItem menuItem = menu.findItem(resId);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(resId);
        }
        // refreshItem is set only while this menu exists; startRefreshProgress and
        // stopRefreshProgress depend on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            resId = R.id.refresh;
            menu.removeItem(resId);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem root = menu.findItem(R.id.shuffle_mode);
        if (root != null) {
            SubMenu child = root.getSubMenu();
            if (child != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = readShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = child.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        root = menu.findItem(R.id.repeat_mode);
        if (root != null) {
            SubMenu child = root.getSubMenu();
            if (child != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = readRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = child.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves list position and playback state on every pause so refreshList can scroll back after
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // retainingInstance turns true only in onRetainCustomNonConfigurationInstance, which the
        // platform calls after onPause, so this resets it for the next cycle.
        retainingInstance = false;
    }

    /**
     * Only an expandable playlist is refreshed on return: a stored EXPANDED status triggers a new
     * expansion, a SAVED status a reload with a one-day (86,400,000 ms) max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // The status is read from the manager's persisted record, not from the activity's
            // fields.
            PlaylistStatus status = Audio574664_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the flag before the superclass builds the retained object; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is stored only while the info dialog
     * shows, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live ScrollView, because trackInfoScrollY holds only the
        // last restored or saved value.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless already bound or binding, registers the three receivers,
     * then calls updateControls, which shows the idle state until the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stays true until onStop, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if null, and onStop nulls it after unregistering, so
        // registration happens once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so it usually shows the idle controls first;
        // onServiceConnected refreshes them again.
        updateControls();
    }

    /**
     * Tears down in roughly the reverse order of onStart and saves an expandable playlist, unless
     * the manager is already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }
        // The save is skipped while the manager is busy, so a new save is not started on top of
        // its running one.
        if (playlistExpandable && !Audio574664_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only after a connection was made; the flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped here and found again when needed after restart; the refresh spinner is
        // stopped and its pending start cleared.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Repeat entries act only when a playlist exists and otherwise fall to super; shuffle entries
     * and stop act without that check. Shuffle entries break without marking handled, so super
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        int resId = item.getItemId();
        switch (resId) {
            // Saves the list position first, so refreshList scrolls back to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Stop reports the item as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Each repeat entry needs a playlist; without one the case breaks and the item goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            // Shuffle entries work even without a playlist, because setShuffleMode still stores
            // the mode and updates the indicator.
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Share text prefers the service: its now-playing text unless empty or no_track, plus
            // the stream URL for streams. Without a track it uses the playlist's current item
            // through buildTrackText, and finally the app name.
            case R.id.share:
                String message = "";
                // The service text is used only when the service has a track; otherwise the
                // playlist's current item is tried next.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackText wraps its result in listening_to itself, so no further
                    // wrapping is added here.
                    message = buildTrackText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        // Items not handled above, including both shuffle entries, are passed on to the
        // superclass.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Handles taps on the controls bar, dispatching on the tapped view's id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            final int id = view.getId();
            switch (id) {
                // Play hands the service this playlist and sends its current index, or 0 without a
                // playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move the playlist's current index and redraw the rows,
                // without starting playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = readShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = readRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * shows its heading, divider and text only when its string is non-empty. For the progress
     * dialog, it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // showingTrackInfo guards against preparing a dialog whose fields were not filled
                // by showTrackInfo or the restored state.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // An empty title falls back to the track_has_no_title string; the other
                        // sections are hidden entirely when empty.
                        View line = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after layout, when the
                                // ScrollView knows its content height; scrolling earlier would be
                                // clamped to zero.
                                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the lookup chosen by item kind and stores it in trackInfoTask so cancelling
            // the progress dialog can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream status unless the URL equals lastBadHtml, in which
                    // case empty info is shown at once without a request.
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.url)) {
                            trackInfoItem = item;
                            Fetcher shoutcastInfoTask = new Fetcher(new Audio574664StreamInfoListener(this, item));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.url});
                        }
                        else { // The url is known to indicate bad data already.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        Audio574664TrackInfoListener listener = new Audio574664TrackInfoListener(this, item);

                        // Assets are read from a descriptor opened under the playlist folder;
                        // other items are fetched by URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetTrackInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String uri = item.url;
                                // Example: folder "sounds" and URL "a.mp3" give "sounds/a.mp3"; a
                                // null or empty folder leaves the URL as it is.
                                uri = ((folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException ioe) {
                                // A missing asset clears the in-flight markers and posts the
                                // fallback, so the progress dialog is still closed by a result.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio574664TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items fetch their metadata from the URL.
                            TrackInfoFetchTask fetchTrackInfoTask = new TrackInfoFetchTask(listener);
                            trackInfoTask = fetchTrackInfoTask;
                            fetchTrackInfoTask.execute(new String[]{item.url});
                        }

                    }
                }
                else { // item was null for some reason.
                    // With no pending item, the failure runnable is posted to the handler instead
                    // of starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio574664TrackInfoFailure(this));
                    }
                }
                break;
        }
    }
}
