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
 * The activity is its own click, item-click and context-menu listener; refreshAdapter passes it
 * three times to TrackListAdapter, so row taps and long presses land in onItemClick and
 * onCreateContextMenu below.
 */
public class Audio574669 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed "material" argument.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Ids for the framework-managed dialogs: showDialog creates each one once through
     * onCreateDialog and reconfigures it through onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three values double as runtime-permission request codes, so onRequestPermissionsResult
     * switches on them, and as the pendingPermissionRequest marker that says which sound type to
     * set once permission is granted.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Background color of the bottom controls, stored when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the title view, kept even when the view is missing; it is
     * compared with the no_track string to decide whether service text may overwrite it, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onStop unbinds; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null the cache menu actions fall back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and replayed by
     * onPrepareDialog so a rotated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the track-info dialog; onPrepareDialog hides any section whose
     * string is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null from the context-menu choice until a
     * result is shown, and it is parceled on save so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The in-flight info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * When a live stream's URL equals this value, onPrepareDialog skips the network fetch and
     * shows empty stream info; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; then onStop saves
     * the playlist file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; onServiceConnected and
     * refreshAdapter consume it and clear it.
     */
    private boolean autoPlayPending;
    private boolean pausedForRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view becomes a spinner during expansion; it is null
     * until onCreateOptionsMenu runs or when the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu starts it
     * later; it is also saved across recreation.
     */
    private boolean progressWanted;
    /**
     * Keeps the refresh entry in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; cleared by its OK and cancel handlers
     * and saved so a recreated activity knows to reshow it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's object
     * when both match, after which both share one current index.
     */
    private Playlist playlist;
    private CacheBinding cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the app accent color, which the share fallback
     * text uses.
     */
    int themeColor = -1;
    /**
     * -1 in either pending field means no sound request is waiting; every permission path resets
     * both to -1 when it finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Primary and secondary tint colors; applyThemeColors overwrites them from the theme or the
     * toolbar swatch before they are applied to the controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set when
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu and share entries; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for the current-time label, flipped on each Blinker tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * info fallbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it wins over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceReference; the null checks below cover
            // the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first so they reflect the service even when no playlist has
            // been built yet.
            updateSeekBarState();

            // A service paused on this playlist resumes the blinking time that signals the paused
            // state.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours is adopted as the activity's
                // playlist and shown in the adapter, so the service's current index and state
                // appear in the list.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play request runs only here, once a playlist exists;
                // autoPlayTrack wins over autoPlayPending and both are cleared so a later
                // reconnect does not replay.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Syncs the shuffle and repeat icons with the stored modes now that the service can
            // also supply them.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Once connected the cache service is pointed at the shared audio_cache.dat, and the
            // activity-specific Audio574669_cache.dat name is passed to mergeAndDelete after it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio574669_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops cacheHelper.
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkHelper = new Blinker
    (
        new Runnable()
        {
            // Each tick applies the current phase and then flips it, so successive ticks
            // alternate: titleVisible false hides the label and becomes true, and the next tick
            // shows it again.
            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        }
    );

    /**
     * Synchronizes the position of the SeekBar with the actual playback position.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs every second through postDelayed; once the service is no longer playing it stops
        // rescheduling itself, and updateSeekBarState starts it again.
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 is treated as unknown: the bar gets -1, which the SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static entry points that act on a given instance; each clearing helper stores null or 0 and
     * returns that same value.
     */
    static void showStreamTrackInfo(Audio574669 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574669 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574669 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574669 audio)
    {
        audio.infoTask = null;
        return null;
    }

    /**
     * Builds share text of the form title (artist, album, year), leaving out empty parts and
     * appending the URL for streams; for example title Song, empty artist, album A and year 1999
     * give "Song (A, 1999)". With no title only the URL is used, and with a null item the empty
     * string, before it is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";

        if(item != null)
        {
            String s = item.title;

            if(s != null && s.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // The parenthesis is opened only if at least one of artist, album or year is
                // non-empty, so a bare title stays unbracketed.
                if(haveArtist || haveAlbum || haveYear)
                {
                    s += " (";

                    if(haveArtist)
                    {
                        s += artist;

                        if(haveAlbum)
                        {
                            s += ", " + album;
                        }

                        if(haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else
                    {
                        if(haveAlbum)
                        {
                            s += album;

                            if(haveYear)
                            {
                                s += ", " + year;
                            }
                        }
                        else
                        {
                            if(haveYear)
                            {
                                s += year;
                            }
                        }
                    }

                    s += ")";
                }

                if(item.isStream())
                {
                    if(s.length() > 0)
                    {
                        s += " ";
                    }

                    s += item.url;
                }

                result = s;
            }
            else
            {
                String uri = item.url;

                if(uri != null && uri.length() > 0)
                {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the sound-setting flow: with storage-write permission already granted it sets
     * the sound at once; otherwise it asks for permission, showing the rationale dialog first when
     * the platform recommends it, and onRequestPermissionsResult finishes the job using the stored
     * pending fields.
     */
    private void requestWriteAndApply(int requestType, int trackIndex)
    {
        // The request type and track are stored before any dialog appears because the permission
        // result callback receives only the request code.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored request type, which is how
                                    // onRequestPermissionsResult tells ringtone, notification and
                                    // alarm requests apart.
                                    ActivityCompat.requestPermissions(Audio574669.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    return;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // No rationale needed, so the system prompt appears directly, with the request type as
            // its request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Permission is already held: the request type maps to its RingtoneManager type; any other
        // value does nothing and just clears the pending fields.
        switch(requestType)
        {
            case REQUEST_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing ageLimit in
     * milliseconds as the maximum age; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long ageLimit)
    {
        Intent intent = new Intent("com.brinomex.zike.Audio574669.PlaylistManager.action.LOAD", null, this, Audio574669_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574669_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Fills the dialog strings for a live stream: with real stream info the title gains the
     * current song after two line separators, for example Radio and Tune give Radio, a blank line,
     * then Tune, and the stream section lists status, listeners, peak, maximum and bitrate.
     * Artist, album and year are always emptied so those sections are hidden.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String s;

        // ShoutcastInfo.empty() is compared by identity, so only that exact sentinel object, or
        // null, counts as no info.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

            s = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            s = "";
        }

        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once so a save during the posted step does not restart
     * the fetch; the dialog work is posted to the main-thread handler so it runs there whichever
     * thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed so the next info
                    // request builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    // A newly shown dialog starts at the top; only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color, SHUFFLE keeps the current icon
     * tinted with the primary color, and any other mode falls back to the plain icon in the
     * secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null)
        {
            int color;

            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it under
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = null;

        if(audioService != null)
        {
            p = audioService.getPlaylist();
        }

        if(p != null)
        {
            p.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when its order differs from the activity's
                // freshly shuffled one; when both are the same object it already has that order
                // and is not shuffled twice.
                if((playlist == null) || !p.hasSameOrder(playlist))
                {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value immediately
                // after this call.
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the primary color; unexpected values get the plain icon in the
     * secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatIndicator != null)
        {
            int color;

            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the icon,
     * persists it under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which is why callers switch on the which argument; the
     * cancel listener covers back presses and outside touches that pick neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Pause is offered only while the service is playing this playlist; otherwise play shows, so
     * exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the service's path for the name exists on disk.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; while lastBadHtml is null any non-null URL
     * counts as new.
     */
    private boolean isNewHtml(String newUrl)
    {
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    /**
     * First step for API 23 and later when the app may not change system settings: after
     * confirmation it opens the system write-settings screen for this package, and
     * onActivityResult continues with requestWriteAndApply using the stored pending fields.
     */
    private void requestWriteSettingsAndApply(int requestType, int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brinomex.zike"));
                            startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                            return;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is handed over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds the activity's current playlist object no index
                // mapping is needed; otherwise a service playlist that does not match the new one
                // is left untouched and the method returns without handing anything over.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is trusted only when its item is the item the
                    // service is playing; otherwise the playing item is located in the new
                    // playlist, first as an item and then by URL, or -1 when nothing plays.
                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if(index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist inherits the service's playback state so the list shows it as
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Given -1, the primary color is taken from the toolbar theme, and it keeps its earlier value
     * when the theme has no toolbar attribute; the secondary color is the toolbar theme's tint
     * against the primary, or equal to it when there is no such theme. Play, pause, previous, next
     * and the time and title texts get the primary color, and the two mode indicators the
     * secondary.
     */
    private void applyThemeColors(int defaultThemeColor)
    {
        if(defaultThemeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if(toolbarTheme != 0)
            {
                defaultThemeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryColor = defaultThemeColor;
            }
        }
        else
        {
            primaryColor = defaultThemeColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if(prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if(nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicatorIcon != null)
        {
            shuffleIndicatorIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicatorIcon != null)
        {
            repeatIndicatorIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in a fixed order, each ending with its own long toast: external storage mounted,
     * a playlist, a valid index, a track that is not a live stream, and for ringtones a phone
     * radio. The actual work goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem clip = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if(clip != null)
                {
                    if(clip.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", clip);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String s)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Marks the track current in the activity's playlist, hands that playlist to the service and
     * sends a play intent with TRACK_INDEX; the current index changes even when the adapter or
     * service is missing and nothing plays.
     */
    private void playTrackAt(int i)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(i);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(i) : null;

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", i);
            startService(intent);

            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;

            // If the service is not connected yet the same play intent is used to bind, and
            // onServiceConnected refreshes the controls instead of the updateSeekBarState call
            // below.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBarState();
        }
    }

    private void setCurrentTime(String s)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Evaluates to the string audio_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type; the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int nameRes;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    /**
     * statusText is updated even when the view cannot be found, so saving and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service: a playlist shell with
     * key, stored modes and this class name as id is placed in the manager's static slot first,
     * then the intent carries the parallel array resource ids and asks for a save after expanding.
     * The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brinomex.zike.Audio574669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574669_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574669/playlist_1014689_794668_574669";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio574669_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574669_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574669_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574669_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574669_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574669_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indicator on the refresh action
        startRefreshSpinner();
    }

    /**
     * Creates the track adapter on first use and afterwards only swaps its playlist, then restores
     * the saved scroll row and runs any pending auto play.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574669));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's private preferences file, separate from the shared
        // mode preferences in getPrefs; savePlaylistPosition writes the listIndex read here.
        SharedPreferences preferences = getPreferences(0);

        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so auto play happens when the service is stopped, or
                // paused on a different playlist; a service paused on this playlist is left alone
                // so reopening the screen does not restart it.
                if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if(!autoPlayPending)
                {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                {
                    playTrackAt(0);
                }
            }

            // Cleared only once a playlist and a service both exist, so the request survives until
            // the service connects.
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file shared by the audio activities, so shuffle and repeat choices carry
     * across them.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The playlist, then the service, then OFF are consulted only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;

        if(preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.repeatMode;
            }

            if(audioService != null)
            {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;

        if(preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }

            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Records the first fully visible row, with 0 when none is fully visible, so refreshAdapter
     * can scroll back; the playlist's playback state and current track are stored alongside it.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or playlist; otherwise Playlist.matches decides, with the service's
     * playlist possibly null.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The write-settings permission check exists from API 23; earlier versions grant it with the
     * manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneRadio()
    {
        // Assume a phone radio when the telephony service is unavailable
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE, such as Wi-Fi-only tablets, return false, and the
        // ringtone entry is then hidden.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh entry's action view for the progress layout; before the menu exists it
     * only sets progressWanted so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner()
    {
        boolean wanted;

        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            wanted = false;
        }
        else
        {
            // Remember to start it once the menu item exists
            wanted = true;
        }

        progressWanted = wanted;
    }

    /**
     * Puts the bar at 0 and the current time at 0:00, looking the bar up first when onStop has
     * dropped it.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Restores the normal refresh icon and clears any deferred spinner request.
     */
    private void stopRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWanted = false;
    }

    /**
     * The bar is looked up each time because onStop drops the cached reference. While the service
     * plays this playlist the bar is enabled and synced to position and duration, user drags seek,
     * and the per-second updater starts; otherwise the bar is disabled and the labels, buttons,
     * title and blinking are reset.
     */
    private void updateSeekBarState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // The bar's scale is the track duration in the service's units, so progress
                    // values can be passed straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when nothing useful is shown yet,
                    // so a status or error message set by a broadcast is not overwritten.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            // Only user drags act; a drag while another playlist plays moves the
                            // label but does not seek.
                            if(fromUser && audioService != null)
                            {
                                if(isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn so no row keeps showing a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the activity's playlist into the manager's static slot before starting the SAVE intent,
     * since the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.brinomex.zike.Audio574669.PlaylistManager.action.SAVE", null, this, Audio574669_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574669_playlist.json");

        Audio574669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Restores the label to visible after stopping so a blink does not leave the time hidden;
     * nothing happens while the label has not been looked up.
     */
    private void stopBlinking()
    {
        if(blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which is how
     * onContextItemSelected recovers the track: 6 is info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share. Nothing is added for an invalid position, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // setTrackAsSound.
            if(ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574669_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Coming back from the write-settings screen: if the permission is now held and a request is
     * pending, the storage-permission step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestWriteAndApply(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current track, or track 0 without a
     * playlist; pause and stop go straight to the service. Previous and next go to the service
     * only while it plays this playlist, and otherwise just move the activity playlist's cursor
     * and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
                // than the playlist's field.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch(repeatMode)
                {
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

    /**
     * The item id carries the track position set in onCreateContextMenu; -1 means the entry did
     * not come from the track menu and goes to the superclass. After a labeled break menuGroups
     * the method returns true at the end, while a plain break inside the inner switch reaches the
     * analytics calls first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Info only records the track and opens the progress dialog; onPrepareDialog then starts
        // the actual fetch.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem clip = playlist.getItem(index);

                if(clip != null)
                {
                    clip.type.isLive();
                    pendingItem = clip;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        menuGroups:
        switch(groupId)
        {
            case 1:
                if(ringtoneMenuEnabled)
                {
                    // Setting a sound is a two-step permission flow: first the system
                    // write-settings permission, then storage-write; when the first is already
                    // held the method jumps straight to the second.
                    if(canWriteSettings())
                    {
                        requestWriteAndApply(REQUEST_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsAndApply(REQUEST_RINGTONE, index);
                    }

                    return true;
                }
                break;
            case 2:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWriteAndApply(REQUEST_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsAndApply(REQUEST_NOTIFICATION_SOUND, index);
                    }

                    return true;
                }
                break;
            case 3:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWriteAndApply(REQUEST_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsAndApply(REQUEST_ALARM_SOUND, index);
                    }

                    return true;
                }
                break;
            // Shares the track's description as plain text, or the app name when the description
            // is empty; missing playlist or item shows an error toast, and the method returns true
            // only after launching the share sheet.
            case 4:
                if(shareMenuEnabled)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem clip = playlist.getItem(index);

                        if(clip != null)
                        {
                            String subtitleText = describeTrack(clip);

                            if(subtitleText.length() == 0)
                            {
                                subtitleText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subtitleText);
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

                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch(groupId)
                {
                    // Group 11 downloads the track and then plays it, group 12 downloads only,
                    // group 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 resets the
                    // position and 19 deletes the cached file.
                    case 11:
                        // Download the track and play it when ready
                        if(playlist != null)
                        {
                            AudioItem clip = playlist.getItem(index);

                            // Only cacheable tracks that are not live streams can be downloaded.
                            if(clip != null && clip.isCacheable() && !clip.type.isLive())
                            {
                                // Separate request codes from IdGenerator keep this PendingIntent
                                // and the nested load one distinct, since PendingIntents that
                                // differ only in extras would otherwise be treated as the same.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = clip.title;

                                Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                                if(currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574669_PlaylistManager.getActionPrefix());

                                if(title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                                }

                                // The play intent carries a PendingIntent for the manager's LOAD
                                // action on the playlist file.
                                Intent loadIntent = Audio574669_PlaylistManager.createLoadIntent(this, "Audio574669_playlist.json");
                                playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if(pendingIntent != null)
                                {
                                    // With a bound cache service the download is started directly
                                    // with the play PendingIntent; otherwise a DOWNLOAD intent
                                    // with AUTOPLAY set carries the same PendingIntent to the
                                    // service.
                                    if(cacheService != null)
                                    {
                                        cacheService.download(clip.url, false, true, pendingIntent);
                                        break;
                                    }

                                    Intent dispatchIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dispatchIntent.putExtra("com.brinomex.zike.extra.FROM_URI", clip.url);
                                    dispatchIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    dispatchIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(dispatchIntent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    case 12:
                        // Download the track without playing it
                        if(playlist != null)
                        {
                            AudioItem clip = playlist.getItem(index);

                            if(clip != null && clip.isCacheable() && !clip.type.isLive())
                            {
                                // Queued through the bound service when available, otherwise
                                // through a DOWNLOAD intent with AUTOPLAY false.
                                if(cacheService != null)
                                {
                                    cacheService.enqueueDownload(clip.url);
                                    return true;
                                }

                                Intent dispatchIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dispatchIntent.putExtra("com.brinomex.zike.extra.FROM_URI", clip.url);
                                dispatchIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                                startService(dispatchIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 13:
                        if(playlist != null && cacheService != null)
                        {
                            AudioItem clip = playlist.getItem(index);

                            if(clip != null)
                            {
                                cacheService.cancelDownload(clip.url);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 14:
                    case 15:
                        playTrackAt(index);
                        break;
                    case 16:
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing; other rows fall through to break
                        // menuGroups.
                        if(audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if(audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 18:
                        // Reset the playback position of the track
                        if(audioService != null && playlist != null)
                        {
                            // The current playing track is rewound in the service and its stored
                            // progress cleared; any other track only has its stored progress
                            // cleared, which needs the cache service, and the rows are redrawn
                            // either way.
                            boolean resetTrack = false;

                            if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if(cacheService != null)
                                {
                                    cacheService.setProgress2(playlist.urlAt(index), 0);
                                }

                                resetTrack = true;
                            }
                            else if(cacheService != null)
                            {
                                cacheService.setProgress2(playlist.urlAt(index), 0);
                                resetTrack = true;
                            }

                            if(resetTrack)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    case 19:
                        // Deletion goes through the bound cache service when present, otherwise
                        // through a DELETE intent.
                        if(playlist != null)
                        {
                            AudioItem clip = playlist.getItem(index);

                            if(clip != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.deleteCache(clip.url);
                                    return true;
                                }

                                Intent dispatchIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dispatchIntent.putExtra("com.brinomex.zike.extra.FROM_URI", clip.url);
                                startService(dispatchIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        return super.onContextItemSelected(item);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574669_activity_title);

        // The controls layout is inflated into the stub; -1 is View.NO_ID, so the inflated view
        // keeps the id from its own layout, which onToolbarSwatchReady finds as music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            if(viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if(previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view, since its result is used without a null check
        // here and in other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean fromSavedState;

        if(savedInstanceState != null)
        {
            // fromSavedState ends up true when the info dialog was showing or an info fetch was in
            // progress, and in that case the saved playlist is loaded with an age limit of 0
            // instead of a day.
            fromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fromSavedState;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null)
            {
                fromSavedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            fromSavedState = false;
        }

        Intent intent = getIntent();

        if(intent != null)
        {
            // AutoPlayTrack selects a track to play once the service connects, -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the playlist
        // arrives later through PlaylistManagerReceiver, and only the expandable flag and spinner
        // are set here.
        if(!Audio574669_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable resources are loaded from the saved JSON file by the manager; otherwise
            // the playlist is built synchronously from the resource arrays with the stored modes
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574669_track_types, R.array.Audio574669_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Reuse a saved playlist for up to 24 hours unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !fromSavedState ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574669/playlist_1014689_794668_574669";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio574669_track_files, R.array.Audio574669_track_titles, R.array.Audio574669_track_descriptions, R.array.Audio574669_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();

                playlist = loaded.build();

                refreshAdapter();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // After recreation the flags come from the saved Bundle, so they are recomputed
                // only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574669_track_types, R.array.Audio574669_track_files);
            }

            if(Audio574669_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady may
        // apply them again with swatch colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            // The info view is inflated here once per dialog and filled in onPrepareDialog; OK and
            // cancel both clear showingTrackInfo so a recreated activity does not reopen it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener()
                         {
                             @Override
                             public final void onClick(DialogInterface dialog, int which)
                             {
                                 showingTrackInfo = false;
                             }
                         }
                     )
                     .setOnCancelListener
                     (
                         new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public final void onCancel(DialogInterface dialog)
                             {
                                 showingTrackInfo = false;
                             }
                         }
                     )
                     .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the wait aborts the fetch and removes the dialog so the
                            // next request creates a new one.
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );

                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon, or removed when the share
        // action is off.
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressWanted)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled and the service reference dropped; onSaveInstanceState
        // has already stored pendingItem by the time it is cleared here.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = false;

        if(id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if(id == R.id.refresh)
        {
            // Refresh stores the scroll row, then asks the manager to expand the playlist again.
            savePlaylistPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if(id == R.id.repeat_mode_all)
        {
            // The repeat submenu options need a playlist; without one the item falls through to
            // the superclass.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if(id == R.id.repeat_mode_off)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if(id == R.id.repeat_mode_single)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if(id == R.id.share)
        {
            // Share text comes from the service's now-playing text plus the URL for streams,
            // otherwise from the current playlist item, and finally from the app name.
            String subtitleText = "";

            if(audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    subtitleText = getString(R.string.listening_to, title);
                }

                AudioItem clip = audioService.getCurrentItem();

                if(clip != null && clip.isStream())
                {
                    if(subtitleText.length() > 0)
                    {
                        subtitleText += " ";
                    }

                    subtitleText += clip.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                subtitleText = describeTrack(playlist.getCurrentItem());
            }

            if(subtitleText.length() == 0)
            {
                subtitleText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subtitleText);
            startActivity(intent);
            result = true;
        }
        else if(id == R.id.shuffle_mode_off)
        {
            // The shuffle options leave result false, so the superclass also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if(id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            result = true;
        }

        if(!result)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved whenever the screen loses focus.
        savePlaylistPosition();
        pausedForRetain = false;
    }

    /**
     * For the info dialog, each of the five sections (title, artist, album, year, stream,
     * description) is shown only when its string is non-empty, and title falls back to
     * track_has_no_title. For the progress dialog, the fetch for pendingItem starts here, so it
     * also restarts when a recreated activity reshows the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(tv != null)
                {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // it is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if(view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingItem;

            if(item != null)
            {
                // Live streams fetch stream info with Fetcher, unless the URL matches lastBadHtml,
                // in which case empty info is shown at once.
                if(item.type.isLive())
                {
                    if(isNewHtml(item.url))
                    {
                        pendingItem = item;
                        Audio574669StreamInfoListener listener = new Audio574669StreamInfoListener(this, item);
                        Fetcher fetcher = new Fetcher(listener);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                Audio574669TrackInfoListener listener = new Audio574669TrackInfoListener(this, item);

                // Bundled assets are opened from the playlist's folder, for example folder music
                // and file a.mp3 give music/a.mp3; a failing open clears the fetch state and posts
                // the fallback runnable.
                if(item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                    try
                    {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if(handler != null)
                        {
                            handler.post(new Audio574669TrackInfoFallback(this, item));
                        }

                        return;
                    }
                }

                // Other tracks have their info fetched from the URL in the background.
                TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // With no pending item, as when the dialog is reshown after the fetch state was
            // cleared, the failure runnable is posted.
            if(handler != null)
            {
                handler.post(new Audio574669TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes, with repeat
        // off as the default.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;

                switch(getRepeatMode())
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuItemId);

                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type from requestWriteAndApply, and the track comes from
     * pendingTrackIndex because the callback carries no track; a refusal does nothing except clear
     * the pending fields, which happens in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist the ads are reset and the manager's stored status
        // chooses the step: EXPANDED re-expands, SAVED reloads the file with a one-day age limit,
        // and any other status does nothing.
        if(playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio574669_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going away for a configuration change; onPause clears the
        // mark again.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, since trackInfoScrollY is not updated
        // while the user scrolls.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action; the bindRequested check prevents a second bind while the
        // first is still connecting.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent in this process; the null checks avoid registering twice.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the disabled controls; onServiceConnected
        // refreshes them again.
        updateSeekBarState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // onStop stops blinking, saves an expandable playlist unless the manager is already saving
        // or expanding, cancels the cache pass, unbinds the service and unregisters every
        // receiver, so none of them outlive the visible screen.
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        if(playlistExpandable && !Audio574669_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped and looked up again after the next
        // start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bottomToolbarColor, int defaultThemeColor)
    {
        // -1 means no swatch color for the bottom controls; theme colors are applied either way.
        if(bottomToolbarColor != -1)
        {
            toolbarColor = bottomToolbarColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if(v != null)
            {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultThemeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the activity's one, receives the stored modes and is
            // synced with the service, shown, and saved back to file. wasPlaylistPlaying is
            // computed before the swap, so the service gets the new playlist again when it was
            // empty or playing the old one.
            if("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574669_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylistFile();

                    if(wasPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

                return;
            }

            if("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist is missing or unreadable, so build it again
                expandPlaylist();
                return;
            }

            // Same handling as a load except for the save, since expandPlaylist already asked the
            // manager to save after expanding; the spinner stops even when no playlist arrived.
            if("com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574669_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if(wasPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // The first test is implied by the second, so this branch handles ERROR broadcasts
            // only; their STATUS extra is parsed with valueOf, and only ERROR_EXPANDING stops the
            // spinner.
            if(!"com.brinomex.zike.Audio574669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brinomex.zike.Audio574669.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String str = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

                if(str != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);

                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback does not move these controls.
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and pause button and rewinds the bar; Stopped
                // resets everything and blanks any real title; Playing refreshes the bar and
                // restarts the updater; Paused shows play and starts the blinking time. The rows
                // are redrawn after every state change.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Seek position updates move the bar and label directly.
                    int seekPosition = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a real text arriving while the service is
                // stopped and a real title is shown blanks the title instead, for example after a
                // track ends.
                if(nowPlaying != null && nowPlaying.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // As above, this is true only for ERROR, whose message is shown in the title.
            if(!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brinomex.zike.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity must be assigned before the task runs; the pass reads its playlist
         * and services from a background thread.
         */
        Audio574669 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if(playlist != null && activity.cacheService != null)
            {
                // allowCaching requires Wi-Fi and allowQueuedDownload any connection; both are
                // read once per pass.
                boolean allowCaching = NetworkUtils.isWifi();
                boolean allowQueuedDownload = NetworkUtils.isOnline();

                if(activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early when the task is cancelled, as onStop does.
                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if(activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned item stays pinned only while on Wi-Fi with its file
                                // present; otherwise its flag is cleared. An unpinned DOWNLOADED
                                // item gets the flag when the file is present on Wi-Fi and is
                                // reset to NONE otherwise.
                                if(cacheItem.pinned)
                                {
                                    if(!(allowCaching && activity.hasCachedFile(cacheItem.filename)))
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(allowCaching && activity.hasCachedFile(cacheItem.filename))
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState currentCacheState = cacheItem.state;

                                // Queued items are re-enqueued when online, if they are still
                                // cacheable and not live; PLAYING or STREAMING marks on anything
                                // but the service's current track become STOPPED.
                                if(allowQueuedDownload && currentCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if(isPlayingThisPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playbackState;

                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(url, playbackState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and downloaded-file reconciliation runs.
                    int count = activity.playlist.size();

                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if(item != null)
                        {
                            String url = item.url;

                            if(activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if(cacheItem.pinned)
                                {
                                    if(allowCaching && activity.hasCachedFile(cacheItem.filename))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setFlag(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(allowCaching && activity.hasCachedFile(cacheItem.filename))
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result says whether any cache state was written; onPostExecute then redraws the
            // rows on the main thread unless the task was cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            Boolean changed = (Boolean) arg;

            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
