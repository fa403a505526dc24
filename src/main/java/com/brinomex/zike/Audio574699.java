/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. The play
 * controls, seek bar and status text follow the service's local broadcasts. The playlist is either
 * built at once from resource arrays or requested from a playlist manager service, which loads,
 * expands and saves a JSON file and answers through broadcasts that PlaylistManagerReceiver
 * handles. The playlist field is the shared state: it is handed to the service with setPlaylist
 * and shown by the list adapter, and isPlayingThisPlaylist decides whether service events apply to
 * this screen. Context menu entries lead to setting ringtones after settings and storage
 * permission checks, sharing, track info dialogs and cache service downloads. Calls depend on
 * lifecycle order: onCreate builds the views and the broadcast manager, onStart binds the service
 * and registers receivers, and onStop unbinds and unregisters them.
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
import android.graphics.Color;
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
 * Implements View.OnClickListener for the control buttons and the two TrackListAdapter callback
 * interfaces, so the adapter built in updateAdapter, which receives this activity as its
 * listeners, reports row taps to onItemClick and long presses to onCreateContextMenu.
 */
public class Audio574699 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one checker; it is read only by isParentReachable, which
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ActivityChecker themeChecker = new AndromoActivity.ActivityChecker();
    private static boolean debugEnabled = true;
    /**
     * Set by onToolbarSwatchReady whenever it receives a primary color other than -1, and used
     * there as the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found; saved as
     * "StatusText", and compared with the no_track string to decide whether the title may be
     * replaced by the service's now-playing text or cleared.
     */
    private String statusText;
    /**
     * Assigned when serviceConnection connects and set to null only in onDestroy, so a non-null
     * value does not prove the service is still bound; serviceBound tracks binding, and each use
     * here checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Written only by cacheServiceConnection, true on connect and false on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * While null, the cache context-menu actions fall back to sending intents to AudioCacheService
     * with startService instead of calling the service object.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; read from the view in
     * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog, and reset to 0
     * whenever showTrackInfo supplies fresh text.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; each of them except the title hides its
     * heading, divider line and text when null or empty, and all are saved and restored across
     * recreation so the dialog can be redrawn.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching; set before showDialog(3) because
     * onPrepareDialog reads it, saved as "GettingTrackInfo" so a recreated activity knows a fetch
     * was under way, and cleared when showTrackInfo runs or the fetch is cancelled or fails.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, one of Fetcher, AssetInfoTask or TrackInfoFetchTask; cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewHtml compares against: a live item whose url equals it skips the stream
     * metadata fetch and shows its info without metadata. Volatile, so a write from any thread is
     * seen by the thread that reads it; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track lists go through the
     * playlist manager; it gates saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateAdapter or onServiceConnected plays row 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the refresh
     * action is removed, in which case a requested animation is recorded in refreshInProgress
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it once the item exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK button and its cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Color.WHITE serves as a not-yet-set marker: onCreate replaces it with the app accent color,
     * and the value is passed to AppInfo.getAppName when a share text falls back to the app name.
     */
    int defaultColor = Color.WHITE;

    /**
     * Pending sound request and its row. The type is 1 for ringtone, 2 for notification and 3 for
     * alarm, and doubles as the permission request code; -1 means nothing pending. Both survive
     * the permission or settings round trip and are reset to -1 once handled or declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Initial colors, replaced by applyToolbarColors at the end of onCreate and from
     * onToolbarSwatchReady; primaryColor tints the transport controls and times, secondaryColor
     * the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    // active Playlist
    private Playlist playlist;

    //
    // UI widgets
    //
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindPending is set when bindService is called, so onStart and playTrackAt do not bind
     * a second time while a connection is on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistLoadReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Per-screen switches for the context menu entries and the share toolbar action;
     * onCreateContextMenu and onContextItemSelected both test the menu ones, so turning one off
     * hides its entry and also ignores its selection.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current-time label; it flips after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the thread that built it; used to run dialog
     * changes that come from info fetch callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed once, by updateAdapter or onServiceConnected, whichever first finds both a
     * playlist and a connected service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; bound from onStart and from playTrackAt when not yet bound, and
     * unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // On connect: keeps the service reference, redraws the controls, then makes this screen
        // and the service share one playlist object where they match, and finally starts any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder carries a reference to the service, and get() on it can give null, which
            // every check below allows for.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this playlist restarts the elapsed-time blink that marks
            // the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; only when that playlist matches
                // this screen's does the activity switch to the service's object.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // share the service's playlist object, so both see the same current track
                        playlist = servicePlaylist;
                        // Each time a playlist is handed to or taken from the service here, the
                        // service's startIndex is reset to 0 and its auto-play is switched off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the same object the activity now holds.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A row requested by the launching intent takes precedence over autoPlayPending,
                // and both are cleared once used. Example: AutoPlayTrack 3 leads to
                // playTrackAt(3), then autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the modes saved in preferences, not from the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; while connected, the cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the "audio_cache.dat" cache before calling mergeAndDelete with this screen's
            // own cache file name, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574699_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            playlistLoadReceiver = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label, which makes it blink; the blink starts when
     * playback pauses and ends in stopStatusBlink and onStop.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and elapsed time, then posts itself again
     * one second later while the service is playing; once playback stops it is not re-posted, so
     * the loop ends by itself. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int pos;
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // update again in a bit
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Row tap reported by the adapter; a negative index stands for no row and is ignored.
     */
    @Override
    public final void onItemClick(int viewIndex)
    {
        if (viewIndex < 0) return;

        playTrackAt(viewIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets a ringtone, notification or alarm sound for a row once WRITE_EXTERNAL_STORAGE is
     * granted. Without that permission the request is kept in the pending fields and a permission
     * request is made, preceded by an explanatory dialog when Android says a rationale should be
     * shown; the sound is then set from onRequestPermissionsResult. Example: type 2 for row 5 with
     * the permission held calls startSetSound(5, TYPE_NOTIFICATION).
     */
    private void requestSetSound(int type, int itemIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // we need to ask permission to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // In the rationale dialog, OK requests the permission using the stored type as
                // request code, while Cancel, back or a touch outside drops the pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio574699.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }});
            }
            else
            {
                // The request code is the sound type, 1 to 3, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audio574699.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            // Nothing more happens now; the permission callback finishes the work.
            return;
        }

        switch (type)
        {
        case 1:
            startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // The permission was already held, so the request is complete and the pending state is
        // cleared.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the user to grant write-settings access. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles on return; Cancel or dismissing clears
     * the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }});
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row index, so
     * onContextItemSelected finds the track again from getItemId, while the group id picks the
     * action.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewIndex)
    {
        // No playlist, or a row outside it, gives a menu with no entries.
        if (playlist == null)
            return;

        if (! playlist.isValidIndex(viewIndex))
            return;

        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        AudioItem audioItem = playlist.getItem(viewIndex);
        if (audioItem != null)
        {
            String title = audioItem.title;
            menu.setHeaderTitle(title);

            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            menu.add(6, viewIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            int titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
        }

        // A ringtone needs a phone service, so devices whose telephony reports no phone type never
        // see this entry.
        if (showRingtoneOption && hasPhoneService())
        {
            menu.add(1, viewIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add(2, viewIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(3, viewIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add(4, viewIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type)
    {
        int titleId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
     * playlist present, row valid, track not live, and for ringtones a phone service. Each failed
     * check shows a long toast instead. The service gets the item, the playlist folder and the
     * sound type as extras.
     */
    private void startSetSound(int viewPosition, int soundType) {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(viewPosition))
                {
                    selectedItem = playlist.getItem(viewPosition);
                }
                if (selectedItem != null)
                {
                    if (! selectedItem.type.isLive())
                    {
                        // Notification and alarm sounds are allowed without telephony; only
                        // ringtones need it.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            String audioFolder = playlist.folder;
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                        Toast.makeText(this,
                            message,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one row: makes it the playlist's current index, hands the playlist to the service and
     * sends a play intent carrying that index. The current index changes even when the adapter or
     * the service is missing, so a later Play press starts there.
     */
    private void playTrackAt(int viewPosition)
    {
        // set the current track index to this position, then
        // start the track playing
        int trackIndex = viewPosition;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = adapter.getItem(viewPosition);

        // Nothing is sent when the row has no item or the service has not connected yet.
        if (track == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        // start from the beginning
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Action and class both come from the connected service object, so the intent reaches that
        // same service.
        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        // tell the audio service which track to play
        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);

        startService(playIntent);

        // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
        // replace it with the service's now-playing text.
        trackTitleView = null;
        // When not bound, binding with the play intent lets onServiceConnected redraw once
        // connected; when bound, the controls are redrawn at once.
        if (! serviceBound)
        {
            serviceBindPending = true;
            bindService(playIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. The
     * expander is stored with setCurrentPlaylist before the EXPAND intent is sent, so it is in
     * place when the service handles the intent; the manager is asked to save the result to the
     * JSON file and replies with PLAYLIST_EXPANDED or ERROR, and both of those stop the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brinomex.zike.Audio574699.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio574699_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574699/playlist_1014689_794668_574699";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The playlist id is this class's name, the same id given when onCreate builds the
        // playlist directly.
        expander.playlistId = getClass().getName();

        Audio574699_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio574699_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio574699_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio574699_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio574699_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
            "Audio574699_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, scrolls to the row saved by savePlaybackState,
     * and then handles a pending auto-play.
     */
    private void updateAdapter()
    {
        // Without the list there is nothing to attach.
        if (recyclerView == null) return;
        // set the adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter; later calls only swap its playlist and keep the
            // adapter.
            TrackListAdapter adapter = new TrackListAdapter(this,
                this, this,
                playlist,
                R.layout.audio_list_row_audio574699);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // starts playing the requested track if necessary
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; if it is paused on this same playlist it is left alone. The request is
            // consumed either way. Example: service paused on another playlist with autoPlayTrack
            // 2 gives playTrackAt(2).
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (! autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Joins "Audio", '_' and "event" and lower-cases the result, giving "audio_event".
     */
    private static String getEventName()
    {
        StringBuilder sb = new StringBuilder(50);
        sb.append("Audio")
            .append('_')
            .append("event");
        return sb.toString().toLowerCase();
    }

    /**
     * Returns true unless a telephony manager exists and reports PHONE_TYPE_NONE, so a device with
     * no telephony service object still counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager phoneManager= (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephonyService = true;
        if (phoneManager != null)
        {
            int phoneType = phoneManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                // there's no device phone service; we can't set the ringtone
                hasTelephonyService = false;
            }
        }
        return hasTelephonyService;
    }

    /**
     * Shows the progress layout in place of the refresh icon; when the item does not exist yet,
     * refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Restores the refresh item's normal look and clears any recorded request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshInProgress = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up again on every call because onStop clears it. When the service is not on this
     * playlist, the controls are reset to zero and "no track" and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || (! isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String position = "0:00";
                setCurrentTimeText(position);
                setTotalTimeText(position);
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                // The seek bar's range is the track duration, so progress values share units with
                // getPosition and seekTo.
                seekBar.setEnabled(true);

                if (! audioService.hasTrack())
                    seekBar.setProgress(0);
                else
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view is not cached, nothing was set, or
                    // it shows "no track", so any other text, such as an error, stays.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String position = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    }
                    else seekBar.setProgress(0);

                    setCurrentTimeText(position);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1)
                    {
                        String td = TimeFormatter.format(duration);
                        setTotalTimeText(td);
                    }
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // A drag seeks the service only while it plays this playlist, but the elapsed-time
                // label follows the drag in both cases.
                seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                String elapsedTime = TimeFormatter.format(progress);
                                setCurrentTimeText(elapsedTime);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                // set Pause icon if the player is active, otherwise Play
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Receives AudioService's local broadcasts, registered in onStart, and applies them only while
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (! isPlayingThisPlaylist())
            {
                // ignore!
                return;
            }

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action))
            {
                // the state of the audio service changed
                String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name one PlaybackState constant exactly; a missing or
                // different name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Stopped resets position and buttons, ends the blink, and blanks the title unless
                // it already reads "no track".
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    if (statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        ;
                    else
                        setTrackTitle("");
                    break;
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopStatusBlink();

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    break;
                // Paused starts the blink; Stopped, Preparing and Playing all stop it.
                case Paused:
                    // set Play icon when paused
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so each shows the new state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action))
            {
                // the current position in the track changed; update the seek bar
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now Playing text changed
                String nowPlayingText = intent.getStringExtra(
                    "com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; a non-empty text that arrives while the
                // service is stopped blanks the title instead, unless it already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && ! statusText.equals(getString(R.string.no_track)))
                {
                    // the track is stopped; clear the text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brinomex.zike.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; an error broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist with the saved shuffle and repeat modes, sync it into the service and redraw;
     * NOT_LOADED starts an expansion; an ERROR from expanding stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the playlist was loaded; set the adapter
                // to receive the tracks
                boolean playingThisPlaylist = (audioService != null)
                    &&
                    (
                        audioService.getPlaylist() == null
                        ||
                        audioService.getPlaylist().matches(playlist)
                    );

                // Modes come from preferences, so the user's choice wins over whatever the stored
                // playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio574699_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // playingThisPlaylist was worked out above against the previous playlist,
                    // before this field is replaced; a service with no playlist also counts as
                    // playing this one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The LOADED path writes the playlist back through the manager right after
                    // installing it.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Resumes the paused blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no playlist is currently available; expand a new one
                expandPlaylist();
            }
            else if ("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // playlist was expanded into memory
                boolean playingThisPlaylist = (audioService != null)
                    &&
                    (
                        audioService.getPlaylist() == null
                        ||
                        audioService.getPlaylist().matches(playlist)
                    );

                // Same steps as the LOADED branch but without saving or redrawing the playback
                // controls, and the refresh animation stops whether or not a playlist came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio574699_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local hides the statusText field; it holds a PlaylistStatus name, and
                // valueOf throws if the text is not one.
                String statusText = intent.getStringExtra(
                    "com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Returns early when either the service or the playlist is missing. A service playlist
        // that is not identical and does not match is left in place. When it matches, the loaded
        // playlist's current index moves to the service's current item, looked up by item and then
        // by URL. Example: the service is on item X at index 3 of its own order and the loaded
        // list holds X at 7, so 7 becomes current.
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // Callers have already set the playlist field to the loaded one, so this compares the
            // service's playlist with it.
            if (! servicePlaylist.isIdentical(playlist))
            {
                if (! servicePlaylist.matches(loadedPlaylist))
                    return;

                // The service's own index is kept when it still points at the item the service is
                // playing.
                int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                if (newPlaylistIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex),
                        audioService.getCurrentItem()))
                {
                    // find the service's current track in the loaded playlist
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        newPlaylistIndex = loadedPlaylist.indexOf(audioItem);
                        if (newPlaylistIndex == -1)
                            newPlaylistIndex = loadedPlaylist.indexOf(audioItem.url);
                    }
                    else
                        newPlaylistIndex = -1;
                }
                // An index of -1, from no current item or no match, leaves the loaded playlist's
                // current index as it was.
                if (loadedPlaylist.isValidIndex(newPlaylistIndex))
                    loadedPlaylist.setCurrentIndex(newPlaylistIndex);
            }
            // The service's playback state is copied so the saved state and the rows agree with
            // the service.
            loadedPlaylist.playbackState = audioService.getState();
        }

        // Reached when the service had no playlist, or had an identical or matching one; in each
        // case the loaded list becomes the service's.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", album "Live" gives
     * "Song (Band, Live)", and a streamed item adds a space and its URL. With no title the URL
     * alone is used, or an empty string when there is none. Every result goes through the
     * listening_to format.
     */
    private String describeTrack(AudioItem currentItem)
    {
        String trackTitle = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);
                trackTitle = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle = title + " (";
                    if (hasArtist)
                    {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum)
                            trackTitle = trackTitle +
                                ", " + album;
                        if (hasYear)
                            trackTitle = trackTitle +
                                ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle = trackTitle + album;
                        if (hasYear)
                            trackTitle = trackTitle +
                                ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (currentItem.isStream())
                {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + currentItem.url;
                }
            }
            else
            {
                if (currentItem.url != null && currentItem.url.length() > 0)
                {
                    trackTitle = currentItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            // With write access granted, the stored request is replayed through requestSetSound,
            // which still checks the storage permission; otherwise it is dropped.
            if (canWriteSettings())
            {
                // go ahead and process the request
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                    requestSetSound(pendingPermissionRequest, pendingPermissionItem);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // dialog 2 shows the track info, dialog 3 the progress while it is fetched
        switch (id)
        {
        case 2:
            // Dialog 2's view is kept in trackInfoView so onPrepareDialog can fill it each time it
            // is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case 3:
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, clears its item and removes dialog
            // 3 from the activity's managed dialogs.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }});
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Case 2 fills the info dialog from the trackInfo fields; case 3 starts fetching info for
        // trackInfoItem each time the progress dialog appears.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The fields are written into the view only while showingTrackInfo is true and the
                // view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View titleHeading;
                    View titleLine;
                    TextView titleText;

                    // The title is always shown, with a "no title" text when empty; each later
                    // section is hidden completely when its text is null or empty.
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else
                            titleText.setText(trackInfoTitle);
                    }

                    titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    titleLine = trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (titleText != null)
                        {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (titleText != null)
                        {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (titleText != null)
                        {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (titleText != null)
                        {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (titleText != null)
                        {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(
                                R.id.scrollview));
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // The started task reports through a listener, and trackInfoTask holds it so it
                // can be cancelled.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams fetch stream metadata from their URL unless it equals
                    // lastBadHtml.
                    if (item.type.isLive())
                    {
                        if (isNewHtml(item.url))
                        {
                            trackInfoItem = item;
                            Audio574699StreamInfoListener listener = new Audio574699StreamInfoListener(this, item);
                            Fetcher fetcher = new Fetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.url});
                            return;
                        }
                        // no new HTML; show the track info without metadata
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    trackInfoItem = item;
                    Audio574699TrackInfoListener trackInfoListener = new Audio574699TrackInfoListener(this, item);

                    // Assets are read through a file descriptor, with the playlist folder in front
                    // of the name when one is set. Example: folder "sounds" and url "a.mp3" open
                    // "sounds/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetLoc = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder))
                            {
                                StringBuilder sb = new StringBuilder(assetLoc.length() + folder.length() + 1);
                                sb.append(folder);
                                sb.append('/');
                                sb.append(assetLoc);
                                assetLoc = sb.toString();
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetLoc)});
                            return;
                        }
                        catch (IOException eio)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted for the item.
                            eio.printStackTrace();
                            // could not retrieve asset sound information
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio574699TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is fetched from its URL.
                    TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(trackInfoListener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.url});
                    return;
                }

                // No item to fetch, so the failure runnable is posted.
                if (uiHandler != null)
                    uiHandler.post(new Audio574699TrackInfoFailure(this));
                break;
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The fetch state is cleared at once; the rest runs on uiHandler, which removes the
        // progress dialog, builds the title and stream statistics text, blanks artist, album and
        // year, and shows dialog 2 scrolled to the top.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
            @Override
            public final void run()
            {
                Audio574699.this.removeDialog(3);
                String newline = System.getProperty("line.separator");

                // ShoutcastInfo.empty() is compared by reference, so only that exact object means
                // no metadata. Example: info with song title "Tune" gives item.title, two line
                // separators, then "Tune"; an empty song title leaves item.title alone.
                if (info != null && info != ShoutcastInfo.empty())
                {
                    String nowPlaying = info.getSongTitle();
                    if (nowPlaying.length() > 0)
                    {
                        trackInfoTitle = item.title + newline + newline + nowPlaying;
                    }
                    else
                        trackInfoTitle = item.title;
                    // The online flag picks the online or offline text, followed by one line each
                    // for current and unique listeners, peak listeners, maximum listeners and
                    // bitrate.
                    String shoutcastText = getString(info.online != 0 ?
                        R.string.metadata_status_online
                        :
                        R.string.metadata_status_offline)
                        + newline
                        + getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners)
                        + newline
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + newline
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + newline
                        + getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = shoutcastText;
                }
                else
                {
                    // there's no Shoutcast information; just show the title
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.url);
            }
        });

    }

    static void showStreamTrackInfo(Audio574699 audio, AudioItem item, ShoutcastInfo info)
    {
        // Static entry point used by the stream info listener to hand its result back to this
        // activity.
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574699 audio)
    {
        // The static helpers here let other classes write this activity's track info state; each
        // returns the constant it just stored.
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574699 audio)
    {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574699 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    private boolean isNewHtml(String currentUrl)
    {
        // False for a null URL or one equal to lastBadHtml; true otherwise, including while
        // lastBadHtml is null.
        return (currentUrl != null && ! currentUrl.equals(lastBadHtml));
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the button id it
        // receives; the cancel listener covers back presses and outside touches.
        android.support.v7.app.AlertDialog.Builder cancelBuilder =
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
        cancelBuilder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Shows share as an always-visible action with its icon or removes it, keeps or removes
        // the refresh item according to needRefreshAction, and starts a refresh animation that was
        // requested before the menu existed.
        MenuInflater menuInflater;
        MenuItem shareItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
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
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the shuffle and repeat sub-menu entries that match the
        // modes saved in preferences.
        MenuItem subMenuItem;
        SubMenu subMenu;
        MenuItem menuItem;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int targetItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(targetItem);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int targetItem = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                        targetItem = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        targetItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        targetItem = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(targetItem);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index set in onCreateContextMenu and the group id picks the
        // action. Handled groups return true; id -1 and unknown groups go to the base class.
        int viewPosition = item.getItemId();
        if (viewPosition == -1)
            return super.onContextItemSelected(item);

        AudioItem currentItem;
        switch (item.getGroupId())
        {
            // The three sound entries first make sure the app can write system settings, then
            // continue to the storage permission check in requestSetSound.
            case 1:   // ringtone
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                        requestSetSound(1, viewPosition);
                    else
                        requestWriteSettings(1, viewPosition);
                }
                break;
            case 2:   // notification sound
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                        requestSetSound(2, viewPosition);
                    else
                        requestWriteSettings(2, viewPosition);
                }
                break;
            case 3:   // alarm sound
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                        requestSetSound(3, viewPosition);
                    else
                        requestWriteSettings(3, viewPosition);
                }
                break;
            case 4:   // share
                if (showShareOption)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(viewPosition);
                        if (selectedItem != null)
                        {
                            // The row's description is sent as plain text with ACTION_SEND; an
                            // empty description falls back to "listening to" with the app name.
                            String trackTitle = describeTrack(selectedItem);
                            if (trackTitle.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, this.defaultColor);
                                trackTitle = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                        {
                            int titleId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int titleId = R.string.error_no_playlist;
                        Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:   // track info
                if (playlist != null)
                {
                    currentItem = playlist.getItem(viewPosition);
                    if (currentItem != null)
                    {
                        currentItem.type.isLive();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to know what to fetch.
                        trackInfoItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:  // download, then play
                if (playlist != null)
                {
                    currentItem = playlist.getItem(viewPosition);
                    // only cacheable items can be cached, and live streams cannot be cached
                    if (currentItem != null && currentItem.isCacheable() && ! currentItem.type.isLive())
                    {
                        // this pending intent wraps a request to the AudioService to play the item
                        int requestCode = IdGenerator.next();
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents that differ only in extras are treated as the same one,
                        // and with flags 0 an earlier one would come back with its old extras.
                        Playlist downloadPlaylist = playlist;
                        String currentTitle = currentItem.title;

                        Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", viewPosition);
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null)
                        {
                            playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }

                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio574699_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && ! currentTitle.isEmpty())
                            playIntent.putExtra("com.brinomex.zike.extra.TITLE", currentTitle);

                        Intent loadIntent =
                            Audio574699_PlaylistManager.createLoadIntent(this, "Audio574699_playlist.json");
                        // The play request carries a second pending intent, with its own request
                        // code, that starts the manager's load of the saved playlist file.
                        playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(currentItem.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", currentItem.url);
                                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            int msgId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:  // download without playing
                if (playlist != null)
                {
                    // Queues a download without playback, directly or through a DOWNLOAD intent
                    // with AUTOPLAY false; live and non-cacheable items are skipped.
                    currentItem = playlist.getItem(viewPosition);
                    if (currentItem != null && currentItem.isCacheable() && ! currentItem.type.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(currentItem.url);
                        else
                        {
                            Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", currentItem.url);
                            downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:  // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null)
                {
                    currentItem = playlist.getItem(viewPosition);
                    if (currentItem != null)
                    {
                        audioCacheService.cancelDownload(currentItem.url);
                    }
                }
                break;
            case 14:  // play
            case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(viewPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(viewPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:  // stop
                if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(viewPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:  // restart track
                // The row's stored progress in the cache service is reset to 0; if the row is the
                // current track of the service's playlist, playback also seeks to the start. Rows
                // are redrawn only when something was reset.
                if (audioService != null && this.playlist != null)
                {
                    boolean setProgress = false;
                    if (this.playlist.matches(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(viewPosition))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress2(this.playlist.urlAt(viewPosition), 0);
                        setProgress = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress2(this.playlist.urlAt(viewPosition), 0);
                        setProgress = true;
                    }
                    if (setProgress)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:  // delete cached file
                // Deletes the row's cached file directly or through a DELETE intent.
                if (this.playlist != null)
                {
                    currentItem = this.playlist.getItem(viewPosition);
                    if (currentItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(currentItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", currentItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Anything not marked handled, including both shuffle entries and repeat entries while
        // there is no playlist, is also passed to the base class.
        boolean result = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                this.startService(stopIntent);
            }
            result = true;
            break;

        case R.id.refresh:
            // The list position and playback state are saved before the playlist is expanded
            // again.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.share:
            // Share text comes from the service's now-playing text plus, for streams, the URL;
            // with no track it describes the playlist's current item; when both give nothing it
            // falls back to "listening to" with the app name.
            String trackDescription =  "";
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string
                        .no_track)))
                {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }
                // append the URL for streaming audio (not local files)
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (trackDescription.length() > 0)
                        trackDescription = trackDescription + " ";
                    trackDescription = trackDescription + currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackDescription = describeTrack(playlist.getCurrentItem());
            }

            if (trackDescription.length() == 0)
            {
                String appName = AppInfo.getAppName(this, this.defaultColor);
                trackDescription = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(intent);
            result = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat entries do nothing while there is no playlist.
            if (playlist == null) break;
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
            break;

        case R.id.repeat_mode_single:
            if (playlist == null) break;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist == null) break;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
            break;

        default:
            break;
        }

        if (! result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves what onCreate needs to restore the info dialog and the status text, plus the
        // refresh and expandable flags. The dialog's scroll offset is read from the view now and
        // saved only while the dialog is up.
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        Intent intent;
        IntentFilter filter;

        // Binds to AudioService unless already bound or binding, registers the three receivers on
        // the local broadcast manager that onCreate created, then redraws. The null checks keep a
        // receiver from being registered twice, and each one pairs with its unregistering in
        // onStop.
        super.onStart();

        // note the Audio type preference
        PlayerType playerType = PodcastPreferences.getPlayerType(this);
        sourceType = playerType;

        // bind to the Audio Service
        if (! serviceBound && ! serviceBindPending)
        {
            serviceBindPending = true;
            intent = new Intent("com.brinomex.zike.audio.action.START",
                null, this, AudioService.class);
            // tell the service which player to use
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up the broadcast receiver for the Audio Service
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // set up the broadcast receiver for the Setting Ringtone Service
        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // set up the broadcast receiver for the Playlist Manager Service
        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Redraws at once; onServiceConnected redraws again when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control buttons and the shuffle and repeat indicators.
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the playlist to the service and plays its current index, which is
                    // 0 without a playlist and can be -1 when no index is set.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    this.startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    this.startService(intent);
                }
                break;

            case R.id.prev:
                // Prev and next go through the service when it plays this playlist; otherwise they
                // only move this playlist's current index and redraw the rows.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                        .audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                            .repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574699_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // True when themeChecker finds the "material" parent reachable from this activity.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences file for the shuffle and repeat modes; the list position and playback
        // state go to getPreferences instead, which is private to this activity.
        final String PREFS_NAME = "com.brinomex.zike.AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Applies a repeat mode to the service, the playlist, the indicator and preferences, then
        // shows the toast text if any. commit writes synchronously, so the next getRepeatMode
        // reads the new mode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Sets the shuffle mode on both playlists. This screen's playlist is shuffled first, so
        // when the service holds the very same object it is already reordered, and hasSameOrder
        // decides whether the service's copy needs its own shuffle. Choosing SEQUENTIAL only
        // changes the mode fields.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleNeeded;
                if (playlist == null)
                    shuffleNeeded = true;
                else
                    shuffleNeeded = ! servicePlaylist.hasSameOrder(playlist);
                if (shuffleNeeded)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // playback state and current index, to this activity's private preferences.
        if (layoutManager == null)
            return;
        int listIndex = 0;
        int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleIndex != -1) listIndex = visibleIndex;

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        editor = prefs.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);

        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    // shuffle mode is stored in Prefs and also in Playlist
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored name defaults to SEQUENTIAL, and valueOf either returns a mode or throws, so
        // the fallbacks below run only when prefs is null.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE",
                defaultName);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // repeat mode is stored in Prefs and also in Playlist
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name defaults to OFF, and valueOf either returns a mode or throws, so the
        // fallbacks below run only when prefs is null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE",
                defaultName);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    @Override
    protected void onStop()
    {
        // Stops the blink, saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds the service and unregisters the three
        // receivers. Dropping the cached seek bar and title views makes later code look them up
        // again.
        super.onStop();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        if (playlistExpandable && ! Audio574699_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void savePlaylist()
    {
        // setCurrentPlaylist runs before the SAVE intent goes out, so the manager finds this
        // playlist when it saves to the JSON file.
        Intent savePlaylistIntent = new Intent("com.brinomex.zike.Audio574699.PlaylistManager.action.SAVE", null, this,
            Audio574699_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
            "Audio574699_playlist.json");
        Audio574699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    protected void onRestart()
    {
        PlaylistStatus playlistStatus;

        // For an expandable playlist, a stopped screen that comes back is brought up to date:
        // expanded again if the manager last expanded it, reloaded from file if it last saved it.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            playlistStatus = Audio574699_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Asks the manager to load the JSON playlist, passing maxAge as the file's maximum age in
        // milliseconds; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent loadPlaylistIntent = new Intent("com.brinomex.zike.Audio574699.PlaylistManager.action.LOAD", null, this,
            Audio574699_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
            "Audio574699_playlist.json");
        loadPlaylistIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected, a playlist exists and it matches the service's
        // playlist; this check gates the broadcasts and most control updates.
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API level M no runtime grant exists for writing settings, so the answer is true.
        boolean canChange = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    private boolean isCachedFilePresent(String filename)
    {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service gives for it.
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Brings the cache service's per-track records in line with Wi-Fi state, files on disk and
     * what the service is playing. doInBackground runs off the UI thread and returns whether
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio574699 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Network state is read once per pass, so every track in a pass sees the same
                // answer.
                boolean wifiConnected = NetworkUtils.isWifi();
                boolean anyConnected = NetworkUtils.isOnline();
                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist the current item becomes
                    // AudioItem.empty(), and samePlaylist being false already rules out the
                    // current-track updates below.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = owner.playlist.size();
                    for (int listIndex = 0; listIndex < listSize && ! this.isCancelled(); ++listIndex)
                    {
                        AudioItem listItem = owner.playlist.getItem(listIndex);
                        if (listItem == null) continue;

                        String trackUrl = listItem.url;
                        boolean isCurrentTrack = listItem.matches(currentItem);
                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            CacheItem trackItem = owner.audioCacheService.getItem(trackUrl);
                            // A pinned track keeps its flag only on Wi-Fi with its file present,
                            // otherwise the flag is cleared; an unpinned downloaded track is
                            // flagged under the same condition, else its status goes back to NONE.
                            if (trackItem.pinned)
                            {
                                if (! (wifiConnected && owner.isCachedFilePresent(trackItem.filename)))
                                {
                                    owner.audioCacheService.setFlag(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (trackItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifiConnected && owner.isCachedFilePresent(trackItem.filename))
                                    owner.audioCacheService.setFlag(trackUrl, true);
                                else
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState savedState = trackItem.state;
                            // A queued track is queued again when any network is up, if it is
                            // cacheable and not live; a PLAYING or STREAMING record for a track
                            // that is no longer current becomes STOPPED.
                            if (anyConnected && savedState == CacheItem.CacheState.QUEUED)
                            {
                                // download only if the track is cacheable
                                if (listItem.isCacheable() && ! listItem.type.isLive())
                                {
                                    owner.audioCacheService.enqueueDownload(listItem.url);
                                }
                            }
                            else if ((savedState == CacheItem.CacheState.PLAYING ||
                                    savedState == CacheItem.CacheState.STREAMING)
                                && (! samePlaylist || ! isCurrentTrack))
                            {
                                // not the current track, so it is no longer playing
                                owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when neither.
                        if (samePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (! owner.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(trackUrl, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the flag reconciliation runs, and playing states are
                    // left as they are.
                    int listSize = owner.playlist.size();
                    for (int listIndex = 0; listIndex < listSize && ! this.isCancelled(); ++listIndex)
                    {
                        AudioItem listItem = owner.playlist.getItem(listIndex);
                        if (listItem == null) continue;

                        String trackUrl = listItem.url;
                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            CacheItem trackItem = owner.audioCacheService.getItem(trackUrl);
                            if (trackItem.pinned)
                            {
                                if (wifiConnected && owner.isCachedFilePresent(trackItem.filename))
                                    continue;
                                owner.audioCacheService.setFlag(trackUrl, false);
                            }
                            else
                            {
                                if (trackItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (wifiConnected && owner.isCachedFilePresent(trackItem.filename))
                                    owner.audioCacheService.setFlag(trackUrl, true);
                                else
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because this AsyncTask is declared raw and returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or a pass with no change leaves the list as it is.
            Boolean changed = (Boolean)result;
            if (! isCancelled() && changed.booleanValue())
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // Receives the toolbar palette colors. A primary of -1 leaves the controls' background
        // alone, while the secondary is passed on to applyToolbarColors, which treats it as the
        // primary.
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(secondary);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad into contentAdLayout after the base class's delayed-ad step.
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the views, restores saved dialog and status state, reads the auto-play row, then
        // either asks the playlist manager for the playlist or builds it at once from resources.
        // broadcastManager is created first because onStart, which follows, registers receivers on
        // it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574699_activity_title);

        // The music controls come from a ViewStub; if inflation gives no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is set here, before updateAdapter and the receivers use it; setHasFixedSize
        // tells RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is read only while the white marker is still in place.
        if (defaultColor == Color.WHITE) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // true when the track info dialog is being restored
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the info dialog was up or a fetch was under way,
        // and it forces a max age of 0 for the playlist load below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A row to play once both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already loading or expanding, the playlist load starts here;
        // otherwise a later manager broadcast delivers the playlist.
        if (!Audio574699_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio574699_track_types, R.array
                        .Audio574699_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is requested with a max age of 86400000 normally and 0 while
                // track info is being restored.
                long maxAge =
                    (restoringTrackInfo ||
                    showingTrackInfo) ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else {
                // nothing is in the process of loading; we need to load the playlist
                // right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574699/playlist_1014689_794668_574699";
                expander = expander.fromResources(this,
                    R.array.Audio574699_track_files,
                    R.array.Audio574699_track_titles,
                    R.array.Audio574699_track_descriptions,
                    R.array.Audio574699_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // A playlist that needs no expanding is built here synchronously and shown at
                // once.
                this.playlist = expander.build();

                updateAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags are worked out here; after
            // recreation they already came from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio574699_track_types, R.array
                        .Audio574699_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows its refresh animation, or records it until the
            // menu exists.
            if (Audio574699_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the primary color from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are saved each time the screen pauses.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference before the base class tears
        // down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from requestSetSound; on a grant the stored row
        // is set as that sound. The pending request is cleared whatever the result.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void stopStatusBlink()
    {
        // Ends the blink and leaves the time label visible, since a blink tick may have hidden it.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message)
    {
        // Reuses one Toast, created with empty text on first use; null or empty messages are
        // ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int primaryColor)
    {
        // -1: take the primary color from the toolbar theme
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr
                .toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor =
                    ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // set the default secondary color
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr
            .toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryColor =
                ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarTheme),
                    this.primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.primaryColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id
            .indicator_shuffle);
        if (shuffleIndicator != null)
        shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id
            .indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.primaryColor);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when no title view is found, so the text can still be saved
        // and applied later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        // The label is looked up once and cached; onStop does not clear this cache.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF uses the secondary color; ALL_TRACKS and ONE_TRACK use the primary, and ONE_TRACK
        // has its own icon.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int targetImage;
            int targetColor;
            switch (repeatMode)
            {
            default:
            case OFF:
                targetImage = R.drawable.ic_repeat_black_24dp;
                targetColor = this.secondaryColor;
                break;
            case ALL_TRACKS:
                targetImage = R.drawable.ic_repeat_black_24dp;
                repeatButton.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                targetColor = this.primaryColor;
                break;
            case ONE_TRACK:
                targetImage = R.drawable.ic_repeat_one_black_24dp;
                targetColor = this.primaryColor;
                break;
            }
            repeatButton.setImageDrawable(getResources().getDrawable(targetImage));
            repeatButton.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL sets the shuffle icon and the secondary color; SHUFFLE only recolors it with
        // the primary.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int targetColor;
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                targetColor = this.secondaryColor;
                break;
            case SHUFFLE:
                targetColor = this.primaryColor;
                break;
            }
            shuffleButton.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only while the service plays this playlist, and exactly one of play and
        // pause is visible, so a paused or foreign playback shows Play.
        playing = (playing) && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
