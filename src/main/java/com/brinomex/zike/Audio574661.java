/*
 * Shows a list of audio tracks and controls their playback through a bound playback service, with
 * per-track actions for ringtones, sharing, cache downloads and track info. onStart binds the
 * service unless it is already bound or binding, and registers local receivers for playback,
 * ringtone and playlist-manager broadcasts; onStop unbinds and unregisters them. The playlist
 * comes from one of two places. It is either built at once from resource arrays, or loaded or
 * expanded by a playlist-manager service whose result broadcast makes the receiver adopt it, hand
 * it to the service through applyPlaylist and redraw the list. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local playlist and the service's playlist. Track
 * info is fetched by a background task that starts when the progress dialog is prepared, and the
 * result is shown in a second dialog.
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

public class Audio574661 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared checker that isParentReachable queries with the "material" key to decide whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

    /**
     * Set by onToolbarSwatchReady only when the swatch color is not -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no-track string to decide whether the title may be replaced, and it is saved under
     * "StatusText".
     */
    private String statusText;

    /**
     * Filled in by playbackConnection and cleared in onDestroy. Most playback actions test it for
     * null and do nothing when it is absent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flag for the cache service binding; it is set on connect and cleared on disconnect by
     * cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cache service obtained through cacheConnection. When it is null, the download, delete and
     * reset actions fall back to sending intents to AudioCacheService, or they skip.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the inflated track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 whenever new info is
     * shown, saved with the instance state, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are written by setTrackInfo and read by onPrepareDialog; each null or
     * empty field hides its heading, divider line and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched for the progress dialog. It is saved as "GettingTrackInfo",
     * so after recreation onPrepareDialog finds it again and restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * A URL equal to this value makes isNewErrorHtml return false, so onPrepareDialog shows empty
     * stream info for a live item instead of starting a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onCreate loads, onRestart reloads or re-expands, and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection and refreshTrackList play the first track once and then
     * clear it; explicit autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu, or null when the menu was built without it or
     * has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but not yet shown. updateRefreshMenu leaves it set
     * when the menu item does not exist, and onCreateOptionsMenu then shows the spinner.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up, and cleared by its OK button or by cancel. When a
     * restored state has it set, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Playlist that this activity shows. It can be the very object the service holds after the
     * connection adopts a matching service playlist.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;

    /**
     * Seek bar, time labels, title and play or pause buttons are looked up lazily on first use.
     * onStop nulls the seek bar and title so the next lookup finds fresh views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed when the share
     * fallback text builds the app name.
     */
    int accentColor = -1;

    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and the write-settings screen. Both go back to -1 when the flow ends, is
     * declined or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast created on first use by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;

    // 0xDFFFFFFF marks a tint that has not been resolved yet
    private int accentTint = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors starts it equal to
     * accentTint and replaces it with a theme-derived tint when the toolbar theme attribute
     * resolves.
     */
    private int mutedTint = -536870913;

    /**
     * onStart binds only when both flags are false; onStop clears both after unbinding. playTrack
     * also sets bindingInProgress before binding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * These flags gate which context menu entries appear and whether the matching context actions
     * run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker on every tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from task callbacks through it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, where -1 means none. It is played once,
     * when both a playlist and the service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. On connect it syncs this activity's playlist with the
     * service's playlist and then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName component, IBinder service ) {

            // Casts the binder to ServiceBinder and takes the service from the reference it holds.
            Audio574661.this.audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();

            serviceBound = true;

            // Refreshes the controls before any playlist sync, so they reflect what the service is
            // already doing.
            refreshPlaybackUi();

            // A paused service that plays this playlist makes the current time label blink, as in
            // the Paused branch of the receiver.
            if ( audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlink();
            }

            // Syncs the two playlists. When the service has a matching non-empty playlist, this
            // activity adopts the service's object so both share the current index and modes. When
            // the service has none or an empty one, it receives this playlist. When the service
            // has a non-matching playlist, both are left alone.
            if ( playlist != null && audioService != null ) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.matches( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        // A zero start index and autoplay off keep the service from starting
                        // playback on its own after the handover.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        TrackListAdapter adapter =
                                (TrackListAdapter) Audio574661.this.trackList.getAdapter();

                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    // The service gets this activity's playlist without starting playback.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // An explicit track from the intent wins over the generic first-track autoplay.
                // Each flag is cleared after use, so a later reconnect does not play again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the playlist objects.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName component ) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at the shared cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName component, IBinder service ) {

            Audio574661.this.audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();

            cacheBound = true;

            // selectCache runs before mergeAndDelete; the first call names the shared cache file
            // and the second names the file kept for this activity.
            audioCacheService.selectCache( "audio_cache.dat" );

            audioCacheService.mergeAndDelete( "Audio574661_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName component ) {
            // The cache service reference is kept, so code that checks audioCacheService for null
            // may still use it after disconnect.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // toggles the current time label while playback is paused
    private Blinker blinker = new Blinker( new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                // A tick shows the label when blinkVisible is set and hides it otherwise, then
                // flips the flag. Starting from false, the ticks go hidden, shown, hidden and so
                // on.
                if ( blinkVisible ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Moves the seek bar and time label once a second while the service plays. Once the service is
     * not playing it stops rescheduling, so refreshPlaybackUi posts it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if ( audioService == null ) {
                return;
            }

            if ( seekBar == null ) {
                return;
            }

            int progress = audioService.getPosition();

            // A position of -1 means the service has no position. The bar is still given -1, which
            // ProgressBar clamps to its minimum, and the label shows 0:00.
            if ( progress != -1 ) {
                seekBar.setProgress( progress );
                setCurrentTimeText( TimeFormatter.format( progress ) );
            }
            else {
                seekBar.setProgress( progress );
                setCurrentTimeText( "0:00" );
            }

            // Reschedules itself through the seek bar's message queue only while playback
            // continues.
            if ( audioService.isPlaying() ) {
                seekBar.postDelayed( this, 1000L );
            }
        }
    };

    /**
     * Plays the tapped row; the adapter position is used directly as the playlist index.
     */
    @Override
    public void onItemClick( int position ) {

        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if ( position < 0 )
            return;

        playTrack( position );

        String event = getEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one item and formats it with the listening_to string. For title
     * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)". With only
     * an album "B" and year "1999" it is "Song (B, 1999)".
     */
    private String describeItem( AudioItem item ) {

        String artist;
        String album;
        String year;
        String title;

        if ( item != null ) {
            title = item.title;
            if ( title != null && title.length() > 0 ) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean haveArtist = true;
                boolean haveAlbum = true;
                boolean haveYear = true;

                if ( artist == null || artist.length() <= 0 ) {
                    haveArtist = false;
                }

                if ( album == null || album.length() <= 0 ) {
                    haveAlbum = false;
                }

                if ( year == null || year.length() <= 0 ) {
                    haveYear = false;
                }

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if ( haveArtist || haveAlbum || haveYear ) {
                    title += " (";
                    if ( haveArtist ) {
                        title += artist;
                        if ( haveAlbum ) {
                            title += ", " + album;
                        }
                        if ( haveYear ) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if ( haveAlbum ) {
                            title += album;
                            if ( haveYear ) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if ( haveYear ) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if ( item.isStream() ) {

                    if ( title.length() > 0 ) {
                        title += " ";
                    }

                    title += item.url;

                }

            }
            else {
                // An item without a title is described by its URL alone, or by an empty string
                // when the URL is also missing; a null item gives an empty string too.
                String url = item.url;
                if ( url != null && url.length() > 0 ) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
        }
        else {
            title = "";
        }
        return getString( R.string.listening_to, title );
    }

    /**
     * Second step of the ringtone flow. It records the request kind and track for
     * onRequestPermissionsResult, asks for storage write permission when needed, and otherwise
     * applies the ringtone at once.
     */
    private void requestStoragePermission( int type, int track ) {

        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Everything past this check assumes WRITE_EXTERNAL_STORAGE is held; the permission
        // request paths continue in onRequestPermissionsResult instead.
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {

            // When Android advises a rationale, the confirm dialog comes first. OK requests the
            // permission with the pending kind as request code, while Cancel or dismiss clears the
            // pending state so no later result acts on it.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {

                                switch ( which ) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions( Audio574661.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        } );

            }
            else {
                // Uses the request kind as request code, so onRequestPermissionsResult can
                // dispatch on the same 1, 2 and 3 values.
                ActivityCompat.requestPermissions( this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        }
        else {
            // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch ( type ) {

                case 1:
                    setAsRingtone( track, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsRingtone( track, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsRingtone( track, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            // Cleared after acting, so a later permission callback cannot reuse stale values.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * under the max-age extra. Callers pass 0 when track info is being restored and one day
     * otherwise. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that follows.
     */
    private void loadPlaylist( long maxAgeMillis ) {

        Intent intent = new Intent( "com.brinomex.zike.Audio574661.PlaylistManager.action.LOAD", null,
                this, Audio574661_PlaylistManager.class );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574661_playlist.json" );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. Artist, album and year
     * are always blanked, so only title, stream status and description can appear.
     */
    private void setTrackInfo( AudioItem item, ShoutcastInfo shoutcastInfo ) {

        String shoutcast;
        // Stream status is used only when the info is non-null and is not the same object that
        // ShoutcastInfo.empty() returns; the comparison is by reference.
        if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {

            String lineSeparator = System.getProperty( "line.separator" );

            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title; otherwise it is the item title alone.
            if ( shoutcastInfo.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            String statusText;
            // Any non-zero online value counts as online. The status block then lists listeners,
            // peak, maximum and bitrate, one per line.
            if ( shoutcastInfo.online != 0 ) {
                statusText = getString( R.string.metadata_status_online );
            }
            else {
                statusText = getString( R.string.metadata_status_offline );
            }

            statusText += lineSeparator +
                    getString( R.string.metadata_current_listeners,
                            Integer.valueOf( shoutcastInfo.currentListeners ),
                            Integer.valueOf( shoutcastInfo.uniqueListeners ) );

            statusText += lineSeparator +
                    getString( R.string.metadata_peak_listeners,
                            Integer.valueOf( shoutcastInfo.peakListeners ) );

            statusText += lineSeparator +
                    getString( R.string.metadata_max_listeners,
                            Integer.valueOf( shoutcastInfo.maxListeners ) );

            statusText += lineSeparator +
                    getString( R.string.metadata_bitrate,
                            Integer.valueOf( shoutcastInfo.bitrate ) );

            shoutcast = statusText;
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Artist, album and year are cleared so values from a previous item do not show in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info fetch. It clears the pending state right away, then does the dialog
     * work on the main thread through the handler.
     */
    private void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo ) {

        pendingTask = null;
        pendingItem = null;

        if ( handler != null ) {

            // Closes the progress dialog before opening the info dialog; new info always starts
            // scrolled to the top.
            handler.post( new Runnable() {
                @Override
                public void run() {

                    // dismiss the "getting track info" progress dialog
                    removeDialog( 3 );

                    setTrackInfo( item, shoutcastInfo );

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // show the track info dialog
                    showDialog( 2 );

                    boolean newHtml = isNewErrorHtml( item.url );
                }
            } );

        }
    }

    /**
     * SEQUENTIAL and any other mode draw the plain shuffle icon in the muted tint, while SHUFFLE
     * keeps the current drawable and uses the accent tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {

        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            int tint;
            // The default branch sets its own filter and returns early, so the shared filter call
            // after the switch runs only for the two named modes.
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    tint = mutedTint;
                    break;
                case SHUFFLE:
                    tint = accentTint;
                    break;
                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( mutedTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            button.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist, to the indicator and to
     * the preferences, then shows an optional toast. Callers from the options menu pass null to
     * skip the toast.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String updateMessage ) {

        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        // The service's playlist is reshuffled only in SHUFFLE mode, and only when there is no
        // local playlist or the service order differs from the local one after the local shuffle.
        // When both hold the same order, no second shuffle happens.
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so
        // getSavedShuffleMode sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        // Null or empty messages show no toast.
        if ( updateMessage != null && updateMessage.length() > 0 ) {
            showToast( updateMessage );
        }
    }

    /**
     * OFF draws the repeat icon muted, ONE_TRACK draws repeat-one in the accent tint, and
     * ALL_TRACKS draws repeat in the accent tint. Any other value is drawn muted and returns
     * early.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {

        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
        if ( view != null ) {
            int tint;
            switch ( repeatMode ) {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    tint = mutedTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    tint = accentTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    tint = accentTint;
                    break;
                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( mutedTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            view.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a repeat mode to the service, then to the local playlist, the indicator and the
     * REPEAT_MODE preference, in that order. The local step is skipped when either object is
     * missing.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String updateMessage ) {

        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( updateMessage != null && updateMessage.length() > 0 ) {
            showToast( updateMessage );
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button id. Back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener ) {

        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok,  listener )
                .setNegativeButton(android.R.string.cancel,  listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist. When the service plays another screen's playlist, the play button is shown here.
     */
    private void updatePlayPauseButtons( boolean playing ) {

        boolean show = playing;

        if ( show ) {
            // Narrows the playing state to this playlist, so another activity's playback does not
            // show a pause button on this screen.
            show = isCurrentPlaylistPlaying();
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( show ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( show ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }

    }

    /**
     * True only with a cache service, a non-empty filename and an existing file at the path that
     * the service maps the filename to.
     */
    private boolean isCached( String filename ) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File( audioCacheService.getFilePath( filename ) ).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; while lastBadHtml is null, every non-null
     * URL passes.
     */
    private boolean isNewErrorHtml( String html ) {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * First step of the ringtone flow on Android 6 and later. It asks the user to allow writing
     * system settings, and when they agree opens the system screen for this package with request
     * code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission( final int type, int track ) {

        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI makes the settings screen open on this app's own
                                // toggle.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.brinomex.zike" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;

                    }
                } );

    }

    // Entry point for callers outside this class.
    static void showStreamTrackInfo( Audio574661 audio, AudioItem item, ShoutcastInfo shoutcastInfo ) {
        audio.showTrackInfo( item, shoutcastInfo );
    }
    /**
     * Small helpers that let outside code reset one field each; each returns the value it just
     * wrote.
     */
    static int resetTrackInfoScroll( Audio574661 a ) { a.trackInfoScrollY = 0; return 0; }
    static AudioItem clearPendingItem( Audio574661 a ) { a.pendingItem = null; return null; }
    static TrackInfoTask clearTrackInfoTask( Audio574661 a ) { a.pendingTask = null; return null; }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When there is no
     * service or the new playlist is null, nothing happens; when the service has no playlist, the
     * new one is handed over as is.
     */
    private void applyPlaylist( Playlist newPlaylist ) {

        if ( audioService != null && newPlaylist != null ) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {

                Playlist.prepare();

                // When the service does not hold this activity's playlist object, the new list
                // must match the service's list, or the method returns and the service keeps what
                // it plays.
                if ( !servicePlaylist.isIdentical( (Object) playlist ) ) {

                    if ( !servicePlaylist.matches( newPlaylist ) ) {
                        return;
                    }

                    // The service's index is trusted only while it points at the item the service
                    // really plays. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URL; -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOf( currentItem.url );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // Copies the service's playback state, so the new list reports playing, paused or
                // stopped like the one it replaces.
                newPlaylist.playbackState = audioService.getState();
            }

            // The start index is reset after every handover, as it is in the other places that set
            // the service's playlist.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast, reusing one Toast object; null or empty messages are ignored.
     */
    private void showToast( String message ) {

        if ( message != null && message.length() > 0 ) {

            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Works out the accent and muted tints and applies them to the player controls. onCreate
     * passes -1, which derives the accent from the toolbar theme's primary color;
     * onToolbarSwatchReady passes the swatch text color.
     */
    private void applyThemeColors( int defaultTint ) {

        // With -1 and a theme attribute that does not resolve, accentTint keeps its previous
        // value, which at first is the unresolved marker.
        if ( defaultTint == -1 ) {

            int prefTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
            if ( prefTheme != 0 ) {
                defaultTint = ThemeUtils.primaryColor( ThemeUtils.obtainTheme( this, prefTheme ) );
                accentTint = defaultTint;
            }

        }
        else {
            accentTint = defaultTint;
        }

        // The muted tint defaults to the accent, so both indicators match the controls when no
        // toolbar theme is found.
        mutedTint = accentTint;

        // With a resolvable toolbar theme, the muted tint is derived from that theme and the
        // accent tint.
        int prefTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
        if ( prefTheme != 0 ) {
            mutedTint = ThemeUtils.getTintColor( ThemeUtils.obtainTheme( this, prefTheme ), accentTint );
        }

        ImageView image = (ImageView) findViewById( R.id.play );
        if ( image != null ) {
            image.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }

        image = (ImageView) findViewById( R.id.pause );
        if ( image != null ) {
            image.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }

        TextView text = (TextView) findViewById( R.id.track_title );
        if ( text != null ) {
            text.setTextColor( accentTint );
        }

        text = (TextView) findViewById( R.id.time_current );
        if ( text != null ) {
            text.setTextColor( accentTint );
        }

        image = (ImageView) findViewById( R.id.prev );
        if ( image != null ) {
            image.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById( R.id.next );
        if ( image != null ) {
            image.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }

        image = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( image != null ) {
            image.setColorFilter( mutedTint, PorterDuff.Mode.SRC_IN );
        }

        image = (ImageView) findViewById( R.id.indicator_repeat );
        if ( image != null ) {
            image.setColorFilter( mutedTint, PorterDuff.Mode.SRC_IN );
        }

        text = (TextView) findViewById( R.id.time_total );
        if ( text != null ) {
            text.setTextColor( accentTint );
        }

    }

    /**
     * Starts SetRingtoneService for one track after checks that run in order: external storage
     * mounted, playlist present, item found, not a live stream, and telephony present for the
     * ringtone type. Each failed check shows a long toast and returns.
     */
    private void setAsRingtone( int track, int type ) {

        // The storage check runs first, so the no-storage message appears even for a missing
        // playlist.
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {

            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type ) ),
                    Toast.LENGTH_LONG ).show();

            return;

        }

        // An index that the playlist rejects leaves the item null, which leads to the
        // could-not-get-item toast below.
        AudioItem audioItem = null;
        if ( playlist != null ) {

            if ( playlist.isValidIndex( track ) ) {
                audioItem = playlist.getItem( track );
            }
        }
        else {

            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

            return;
        }

        if ( audioItem != null ) {

            // Live streams have no file to copy, so they are refused for every sound type.
            if ( audioItem.type.isLive() ) {
                Toast.makeText( this,
                        getString( R.string.unable_to_set_live_stream, getTypeLabel( type ) ),
                        Toast.LENGTH_LONG ).show();

                return;
            }

            // Only the phone ringtone needs telephony; notification and alarm sounds are allowed
            // on devices without a phone.
            if ( !hasTelephony() ) {

                if ( type == RingtoneManager.TYPE_RINGTONE ) {

                    Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();

                    return;
                }
            }

            // The service gets the item, the playlist's folder and the RingtoneManager type; its
            // result comes back as a local broadcast.
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra( "com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", audioItem );
            intent.putExtra( "com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type );

            startService( intent );

        }
        else {

            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();

        }
    }

    /**
     * Looks up the total time label lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText( String text ) {

        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Plays the given index. It moves the local cursor, gets the item from the adapter, hands this
     * playlist to the service and sends a play intent carrying the index. Without an item it does
     * nothing; without a service it only moves the cursor.
     */
    private void playTrack( int currentTrack ) {

        if ( playlist != null ) {
            // The cursor moves before the item check, so even an index the adapter rejects still
            // changes the playlist's current index.
            playlist.setCurrentIndex( currentTrack );
        }

        AudioItem audioItem = null;

        // The adapter is the item source, so the index must be a row position in the same order
        // the adapter shows.
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if ( adapter != null ) {
            audioItem = adapter.getItem( currentTrack );
        }

        if ( audioItem == null ) {
            return;
        }

        // Playback needs the service; before the connection completes, the play request is dropped
        // here.
        if ( audioService != null ) {

            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null,
                    this, audioService.getClass() );
            intent.putExtra( "com.brinomex.zike.extra.TRACK_INDEX", currentTrack );

            startService( intent );

            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;

            // The play intent is also used to bind when no binding exists. Once bound, the UI is
            // refreshed directly, because onServiceConnected will not run again.
            if ( !serviceBound ) {
                bindingInProgress = true;

                bindService(
                        intent, playbackConnection,
                        Context.BIND_AUTO_CREATE );
            }
            else {
                refreshPlaybackUi();
            }

        }
    }

    private void setCurrentTimeText( String text ) {

        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ( "Audio".toLowerCase() ) + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. The three named types are the only ones accepted;
     * every other value throws IllegalArgumentException. Every caller in this file passes one of
     * those three.
     */
    private String getTypeLabel( int type ) {

        int typeLabelId = R.string.ringtone;

        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( typeLabelId );
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives in the
     * saved instance state.
     */
    private void setTrackTitle( String title ) {

        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * expander's result, with the saved modes and this class name as playlist id, is stored as the
     * manager's current playlist first, then the EXPAND intent carries the array ids, file name
     * and save-after-expanding flag.
     */
    private void expandPlaylist() {

        Intent intent = new Intent( "com.brinomex.zike.Audio574661.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574661_PlaylistManager.class );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.key = "Audio574661/playlist_1014689_794668_574661";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();

        // The manager's current playlist is set before the service starts, so the expansion starts
        // from these settings.
        Audio574661_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574661_track_files );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574661_track_titles );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574661_track_descriptions );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574661_track_types );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574661_playlist.json" );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // Shows the refresh spinner; PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on
        // an ERROR_EXPANDING status.
        updateRefreshMenu();

    }

    /**
     * Points the list at the current playlist, restores the saved scroll row, and runs a pending
     * autoplay. It needs trackList; without it the method returns before anything else.
     */
    private void refreshTrackList() {

        if ( trackList == null ) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist.
        if ( trackList.getAdapter() == null ) {
            trackList.setAdapter( new TrackListAdapter( this, this, this, playlist,
                    R.layout.audio_list_row_audio574661 ) );
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Reads from the activity-private preferences that savePlaybackState writes, which is a
        // different file from getPrefs.
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if ( preferences != null ) {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Autoplay needs both a playlist and the service; without either, the pending flags stay
        // set for the service connection to handle.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean matches = playlist.matches( audioService.getPlaylist() );
                // Due to operator precedence, this reads stopped OR (paused AND on another
                // playlist). A service paused on this playlist, or playing anything, is not
                // interrupted, but autoPlayTrack is still reset.
                if ( audioService.isStopped() || audioService.isPaused() && !matches ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending autoplay, this returns before touching the flags.
                if ( !autoPlayPending ) {
                    return;
                }
                boolean matches = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !matches ) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE, read by both mode getters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.brinomex.zike.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Returns the saved repeat mode, OFF by default. A stored name that is not a constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String mode = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( mode );
        }
        else {
            repeatMode = null;
        }
        // valueOf never returns null, so this fallback runs only when getPrefs returns null. It
        // then tries the playlist, then the service, then OFF.
        if ( repeatMode == null ) {

            if ( playlist != null ) {
                return playlist.repeatMode;
            }

            if ( audioService != null ) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as default and the
     * same fallback chain.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String mode = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( mode );
        }
        else {
            shuffleMode = null;
        }
        if ( shuffleMode == null ) {

            if ( playlist != null ) {
                return playlist.shuffleMode;
            }

            if ( audioService != null ) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list scroll row, the playlist's playback state and its current index to the
     * activity-private preferences. It does nothing without a layout manager.
     */
    private void savePlaybackState() {

        if ( layoutManager != null ) {

            // Uses the first fully visible row; -1, for example when no row is fully on screen, is
            // saved as 0.
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( scrollY == -1 ) scrollY = 0;

            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null ) {

                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {

                    editor.putInt( "listIndex", scrollY );

                    // Playback state and current track are written only when a playlist exists;
                    // the scroll row is always written.
                    if ( playlist != null ) {

                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
    }

    /**
     * From API 23, writing system settings needs a user grant that Settings.System.canWrite
     * reports; earlier versions grant it with install.
     */
    private boolean canWriteSettings() {

        if ( Build.VERSION.SDK_INT >= 23 ) {

            return Settings.System.canWrite( this );
        }
        else {

            return true;
        }
    }

    /**
     * A device with a TelephonyManager of phone type NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        if ( telephonyManager != null ) {
            return ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        }

        return true;
    }

    /**
     * Shows the refresh spinner. When the menu item is not there yet, refreshInProgress stays true
     * so onCreateOptionsMenu can show the spinner later.
     */
    private void updateRefreshMenu() {

        refreshInProgress = true;
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.menu_progress );

            refreshInProgress = false;
        }
    }

    /**
     * Resets the seek bar and the current time to zero, finding the bar first if needed.
     */
    private void resetSeekBar() {

        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    /**
     * Removes the spinner from the refresh item, if any, and clears the pending flag.
     */
    private void stopRefreshMenu() {

        if ( refreshMenuItem != null ) {

            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        refreshInProgress = false;
    }

    /**
     * Redraws the player controls from the service state. It finds the seek bar again each time
     * and does nothing when the layout has none.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null ) {

            // Without a service, or when the service plays another playlist, the controls go to an
            // idle look: bar disabled, play button, 0:00 times, no-track title, no blinking.
            if ( audioService == null || !isCurrentPlaylistPlaying() ) {

                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );

                stopBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {

                    adapter.notifyDataSetChanged();
                }

            }
            else {

                seekBar.setEnabled( true );

                // Without a track, only the bar position is reset, and title and times are left as
                // they are.
                if ( audioService.hasTrack() ) {

                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when no view was looked up yet or it shows
                    // nothing or the no-track text, so a shown error message survives a refresh.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // A position or duration of -1 is shown as 0:00.
                    int progress = audioService.getPosition();
                    if ( progress != -1 ) {
                        seekBar.setProgress( progress );
                        setCurrentTimeText( TimeFormatter.format( progress ) );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    progress = audioService.getDuration();
                    if ( progress != -1 ) {
                        setTotalTimeText( TimeFormatter.format( progress ) );
                    }
                    else {
                        setTotalTimeText( "0:00" );
                    }

                    // Restarts the one-second progress updater, which stops itself once playback
                    // ends.
                    if ( audioService.isPlaying() ) {

                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else {

                    seekBar.setProgress( 0 );
                }

                // A fresh listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                            // Only user drags seek; setProgress calls from code pass fromUser
                            // false and are ignored. The seek itself happens only while the
                            // service holds this playlist, but the label follows the drag either
                            // way.
                            if ( fromUser ) {
                                if ( audioService != null ) {

                                    if ( isCurrentPlaylistPlaying() ) {
                                        audioService.seekTo( progress );
                                    }

                                    setCurrentTimeText( TimeFormatter.format( progress ) );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar ) {
                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar ) {
                        }
                    }
                );

                // Matches the buttons to the service's play state once a track is active.
                updatePlayPauseButtons( audioService.isPlaying() );

            }
        }
    }

    /**
     * Stores the current playlist in the manager, then asks it to write the JSON file; the manager
     * answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {

        Intent intent = new Intent( "com.brinomex.zike.Audio574661.PlaylistManager.action.SAVE", null,
                this, Audio574661_PlaylistManager.class );
        intent.putExtra( "com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574661_playlist.json" );

        // The manager reads its current playlist, so it must be set before the SAVE intent starts
        // the service.
        Audio574661_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Starts the blinking of the current time label that marks paused playback.
     */
    private void startBlink() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    /**
     * Needs the time label to exist; it leaves the label visible, so blinking never ends in a
     * hidden state.
     */
    private void stopBlink() {

        if ( blinker != null && currentTimeView != null ) {

            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Both indicators are drawn from the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator( getSavedShuffleMode() );
        updateRepeatIndicator( getSavedRepeatMode() );
    }

    /**
     * Builds the long-press menu for a track. The group id encodes the action and the item id the
     * track index, and onContextItemSelected decodes both. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, int track ) {

        // Track info needs a real item, while the ringtone, notification, alarm and share entries
        // depend only on the index being valid and their flags.
        if ( playlist != null && playlist.isValidIndex( track ) ) {

            AudioItem item = playlist.getItem( track );
            if ( item != null ) {

                menu.setHeaderTitle( item.title );

                // group 6: track info
                menu.add( 6, track, 0, R.string.audio_context_menu_track_info );

            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry is also hidden on devices without telephony, the same rule that
            // setAsRingtone enforces.
            if ( ringtoneAllowed && hasTelephony() ) {
                menu.add( 1, track, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationAllowed ) {
                menu.add( 2, track, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmAllowed ) {
                menu.add( 3, track, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareAllowed ) {
                menu.add( 4, track, 0, R.string.audio_context_menu_share );
            }

        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio574661_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // 50: returning from the write settings screen
        if ( requestCode == 50 ) {

            if ( canWriteSettings() ) {
                // Moves on to the storage permission step only when both pending values survived;
                // a refused grant clears them.
                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
                    requestStoragePermission( pendingPermissionType, pendingPermissionTrack );
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls. Play, pause and stop go to the service. Prev and next go
     * to the service only when it plays this playlist, and otherwise only move the local cursor.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick( View view ) {

        if ( view == null ) {
            return;
        }

        Intent intent;

        switch ( view.getId() ) {

            case R.id.play:

                // Play is ignored until the service is connected; it hands this playlist over
                // first, so the index refers to this list.
                if ( audioService != null ) {

                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;

                    intent = new Intent( audioService.getPlayAction(), null,
                            this, audioService.getClass() );
                    // Plays the playlist's current index, or 0 without a playlist.
                    intent.putExtra( "com.brinomex.zike.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );

                    intent.putExtra( "com.brinomex.zike.extra.PLAYER_TYPE", 0 );

                    startService( intent );

                    String event = getEventName();
                    String name = getActivityTitleForAnalytics();

                }
                break;

            case R.id.pause:

                if ( audioService != null ) {

                    intent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.stop:

                if ( audioService != null ) {

                    intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.prev:

                // When another playlist is active in the service, Prev only moves this list's
                // cursor and redraws the rows; it starts no playback.
                if ( isCurrentPlaylistPlaying() ) {

                    intent = new Intent( audioService.getPrevAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if ( playlist != null ) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }

                break;

            case R.id.next:

                if ( isCurrentPlaylistPlaying() ) {

                    intent = new Intent( audioService.getNextAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if ( playlist != null ) {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }

                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
            // the new state.
            case R.id.indicator_shuffle:

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }

                break;

            // Cycles the saved repeat mode one step and shows a toast for the new mode.
            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch ( repeatMode ) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
                        break;
                    }
                    default:
                        break;
                }

                break;

            default:
                break;
        }

    }

    /**
     * Runs the action chosen from a track's context menu, with the track index in the item id and
     * the action in the group id. Handled actions return true, including those skipped because a
     * flag or object was missing; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        int track = item.getItemId();

        // Items with id -1 did not come from a track row, so the base class handles them.
        if ( track == -1 ) {
            return super.onContextItemSelected( item );
        }

        // Group 6 stores the item and opens the progress dialog. onPrepareDialog then starts the
        // fetch that ends in showTrackInfo.
        int groupId = item.getGroupId();

        // group 6: track info
        if ( groupId == 6 ) {

            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( track );
                if ( audioItem != null ) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    // show the "getting track info" progress dialog
                    showDialog( 3 );
                }
            }

            return true;
        }

        Intent intent = null;
        boolean logEvent = false;

        // Groups 1 to 3 start the ringtone flow: a missing write-settings grant is requested
        // first, then storage permission. Both paths end in setAsRingtone with the stored kind and
        // track.
        switch ( groupId ) {

            // set as ringtone
            case 1:

                // A disallowed type falls through to break and still returns true, so the tap is
                // consumed without an action.
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission( 1, track );
                        return true;
                    }

                    requestWriteSettingsPermission( 1, track );
                    return true;
                }

                break;

            // set as notification sound
            case 2:

                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission( 2, track );
                        return true;
                    }

                    requestWriteSettingsPermission( 2, track );
                    return true;
                }

                break;

            // set as alarm sound
            case 3:

                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission( 3, track );
                        return true;
                    }

                    requestWriteSettingsPermission( 3, track );
                    return true;
                }

                break;

            // share track
            case 4:

                if ( shareAllowed ) {

                    // Share uses describeItem and falls back to the app name in the listening_to
                    // text if the result is empty; the chooser opens only when an intent was
                    // built.
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( track );
                        if ( audioItem != null ) {

                            String message = describeItem( audioItem );
                            if ( message.length() == 0 ) {

                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName( this, accentColor ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null ) {
                        startActivity( intent );
                        return true;
                    }
                }

                break;

            // download and play
            case 11: {

                // Download and play skips items that are not cacheable or are live streams, as
                // does the plain download.
                if ( this.playlist == null ) {
                    break;
                }

                AudioItem audioItem = playlist.getItem( track );
                if ( audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive() ) {
                    break;
                }

                // Separate request codes from IdGenerator keep this PendingIntent distinct from
                // others; with equal intents and the same code, Android would reuse one
                // PendingIntent.
                int requestCode = IdGenerator.next();

                Playlist playlist = this.playlist;
                String expectedTrack = audioItem.title;

                // The play intent carries the track, the playlist id, the manager's preference
                // prefix, the title when there is one, and a pending intent that reloads the
                // playlist. That is enough for the download to start playback later without this
                // activity.
                Intent playIntent = new Intent( "com.brinomex.zike.audio.action.PLAY", null,
                        this, AudioService.class );

                playIntent.putExtra( "com.brinomex.zike.extra.TRACK_INDEX", track );
                playIntent.putExtra( "com.brinomex.zike.extra.PLAYER_TYPE", 0 );

                if ( playlist != null ) {
                    playIntent.putExtra( "com.brinomex.zike.extra.PLAYLIST_ID", playlist.id );
                }
                playIntent.putExtra( "com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio574661_PlaylistManager.getPreferencesPrefix() );
                if ( expectedTrack != null && !expectedTrack.isEmpty() ) {

                    playIntent.putExtra( "com.brinomex.zike.extra.TITLE", expectedTrack );

                }

                Intent playlistLoader = Audio574661_PlaylistManager.createLoadIntent( this, "Audio574661_playlist.json" );

                playIntent.putExtra( "com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                this, IdGenerator.next(), playlistLoader, 0 ) );

                // getService returning null is treated as failure: an error toast is shown and the
                // request stops.
                PendingIntent autoplayIntent =
                        PendingIntent.getService( this, requestCode, playIntent, 0 );

                if ( autoplayIntent == null ) {
                    Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG ).show();
                    return true;
                }

                // With the cache service bound, the download is requested directly; otherwise a
                // DOWNLOAD intent carries the URL, the autoplay flag and the pending intent.
                if ( audioCacheService != null ) {

                    audioCacheService.download( audioItem.url,
                            false, true, autoplayIntent );
                }
                else {

                    intent = new Intent( "com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );

                    intent.putExtra( "com.brinomex.zike.extra.FROM_URI", audioItem.url );
                    intent.putExtra( "com.brinomex.zike.extra.AUTOPLAY", true );
                    intent.putExtra( "com.brinomex.zike.extra.AUTOPLAY_INTENT", autoplayIntent );

                    startService( intent );
                }

                logEvent = true;
                break;
            }

            // download
            case 12: {

                if ( this.playlist == null ) {
                    break;
                }

                AudioItem audioItem = playlist.getItem( track );
                if ( audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive() ) {
                    break;
                }

                // A bound cache service enqueues the URL; otherwise a DOWNLOAD intent with
                // autoplay off goes to AudioCacheService.
                if ( audioCacheService != null ) {
                    audioCacheService.enqueueDownload( audioItem.url );
                    return true;
                }

                intent = new Intent( "com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.brinomex.zike.extra.FROM_URI", audioItem.url );
                intent.putExtra( "com.brinomex.zike.extra.AUTOPLAY", false );

                startService( intent );
                return true;
            }

            // cancel download
            case 13: {

                // Cancel needs the bound cache service, since it has no intent fallback.
                if ( this.playlist == null || audioCacheService == null ) {
                    break;
                }

                AudioItem audioItem = playlist.getItem( track );
                if ( audioItem == null ) {
                    break;
                }

                audioCacheService.cancelDownload( audioItem.url );
                return true;
            }

            // play
            case 14:
            case 15: {

                playTrack( track );
                logEvent = true;
                break;
            }

            // pause
            case 16: {

                // Pause and stop act only on the track the service is on in this same playlist, so
                // another track's menu cannot pause the current one.
                if ( audioService != null && this.playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( track ) ) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    intent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );

                    startService( intent );
                    return true;
                }
                break;
            }

            // stop
            case 17: {

                if ( audioService != null && this.playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( track ) ) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );

                    startService( intent );
                    return true;
                }
                break;
            }

            // restart from the beginning
            case 18: {

                // Restart from the beginning needs the service and a playlist, and the tapped row
                // then decides what is reset.
                if ( audioService == null || this.playlist == null ) {
                    break;
                }

                boolean changed = false;

                // For the current track, playback seeks to 0 and the cache's saved progress is
                // reset. For any other track, only the saved progress is reset, and only when the
                // cache service is bound.
                if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( track ) ) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    audioService.seekTo( 0 );

                    if ( audioCacheService != null ) {

                        audioCacheService.setProgress2(
                                playlist.urlAt( track ), 0 );
                    }

                    changed = true;
                }
                else if ( audioCacheService != null ) {

                    audioCacheService.setProgress2(
                            playlist.urlAt( track ), 0 );

                    changed = true;
                }

                // Rows are redrawn only after a change, so the progress they show updates.
                if ( changed ) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            // remove download
            case 19: {

                if ( this.playlist == null ) {
                    break;
                }

                AudioItem audioItem = playlist.getItem( track );
                if ( audioItem == null ) {
                    break;
                }

                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent for the URL goes to AudioCacheService.
                if ( audioCacheService != null ) {

                    audioCacheService.deleteCache( audioItem.url );
                    return true;
                }

                intent = new Intent( "com.brinomex.zike.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.brinomex.zike.extra.FROM_URI", audioItem.url );

                startService( intent );
                return true;
            }

            default:

                return super.onContextItemSelected( item );

        }

        if ( logEvent ) {
            String event = getEventName();
            String name = getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the screen in this order: controls stub, button listeners, list and layout manager,
     * saved state, autoplay extra, then the playlist source. When the manager service is idle, the
     * playlist is loaded or built here; when it is busy, the flags are set and the result arrives
     * through the receivers that onStart registers.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio574661_activity_title );

        // The music controls come from a ViewStub; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID as the inflated id lets the inflated layout keep the id of its own root.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Taps on every player button go to onClick, which switches on the view id.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setOnClickListener( this );
        }

        ImageButton next = (ImageButton) findViewById( R.id.next );
        if ( next != null ) {
            next.setOnClickListener( this );
        }

        ImageButton shuffleMode = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleMode != null ) {
            shuffleMode.setOnClickListener( this );
        }

        ImageButton repeatMode = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatMode != null ) {
            repeatMode.setOnClickListener( this );
        }

        // Later code assumes trackList is non-null, since refreshTrackList, playTrack and the
        // receivers call its adapter.
        trackList = (RecyclerView) findViewById( R.id.recycler );

        // Row changes do not resize the RecyclerView, so the list can skip relayout on adapter
        // updates.
        trackList.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( layoutManager );

        if ( accentColor == -1 ) {
            accentColor = AppInfo.getAccentColor( this );
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog state, the track info fields, the title and the refresh flags; a
        // restored pending item marks an info fetch in progress.
        if ( savedInstanceState != null ) {

            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // A restored item makes gettingTrackInfo true, which makes the load below use a max
            // age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null ) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Reapplies the restored title through setTrackTitle, so the view and statusText
            // agree.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

        }

        // An explicit track to play can arrive in the "AutoPlayTrack" extra; -1 means none.
        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Generic first-track autoplay is always off at creation.
        autoPlayPending = false;

        // When the manager service is idle, this activity decides the source itself; otherwise it
        // waits for the manager's broadcast.
        if ( !Audio574661_PlaylistManager.isLoadingOrExpanding( this ) ) {

            // The expandable check reads the track types and files arrays; an expandable list
            // shows a refresh action and is loaded asynchronously.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio574661_track_types, R.array.Audio574661_track_files );

            if ( playlistExpandable ) {

                needRefreshAction = true;

                // reuse the cached playlist for up to a day unless track info is being restored
                loadPlaylist( showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000 );
            }
            else {

                // A list that needs no expanding is built at once from the four resource arrays
                // with the saved modes, and shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.key = "Audio574661/playlist_1014689_794668_574661";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio574661_track_files,
                        R.array.Audio574661_track_titles,
                        R.array.Audio574661_track_descriptions,
                        R.array.Audio574661_track_types );

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                refreshTrackList();

            }
        }
        else {

            // With the manager busy, the expandable flag is recomputed only on a fresh start; a
            // restored state keeps its saved flags.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio574661_track_types, R.array.Audio574661_track_files );

                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows the spinner again.
            if ( Audio574661_PlaylistManager.isExpanding( this ) ) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adFrame = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.load( this, adFrame );

        // Records the display rotation at creation.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // The tints are derived from the theme at first; onToolbarSwatchReady may replace them
        // once a swatch is known.
        applyThemeColors( -1 );
    }

    /**
     * Creates the two managed dialogs. Android caches a dialog per id, so onPrepareDialog fills
     * the content on each show, and removeDialog(3) throws the progress dialog away so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog( int dialogId ) {

        switch ( dialogId ) {

            // track info
            case 2: {

                LayoutInflater inflater = LayoutInflater.from( this );

                View view =
                        inflater.inflate( R.layout.audio_track_info, null );

                // The view is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields and scroll view.
                trackInfoView = view;

                // OK and cancel both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setView( view )
                        .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                showingTrackInfo = false;
                            }

                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

            }

            // getting track info
            case 3: {

                ProgressDialog progress = new ProgressDialog( this );
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // Cancel stops the running fetch and drops the pending item, so no result
                        // arrives for a dialog the user closed; without a task, nothing is done
                        // here.
                        if ( pendingTask != null ) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog( 3 );
                        }
                    }
                } );
                return progress;

            }

            default:
                return super.onCreateDialog( dialogId );
        }
    }

    /**
     * Builds the options menu. Share is pinned as an icon when enabled, and refresh is kept only
     * for expandable playlists, with its spinner restored if a refresh was pending.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is remembered only when kept, so updateRefreshMenu and stopRefreshMenu
        // can do nothing otherwise.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( refreshInProgress ) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adFrame = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.load( this, adFrame );
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding was already done
     * in onStop.
     */
    @Override
    protected void onDestroy() {

        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share and refresh act here, the shuffle items also call the base
     * class, and the repeat items call it only when there is no playlist. Mode changes are applied
     * after the switch without a toast.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem option ) {

        boolean callSuper = false;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        String message = null;
        Intent intent;

        switch ( option.getItemId() ) {

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.share:

                message = "";

                // With a track in the service, the share text is its now-playing text, unless that
                // is the no-track string, plus the stream URL for streams. Without one, the
                // playlist's current item is described instead.
                if ( audioService != null && audioService.hasTrack() ) {

                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
                        message = getString( R.string.listening_to, title );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isStream() ) {

                        if ( message.length() > 0 ) {
                            message += " ";
                        }

                        message += audioItem.url;
                    }

                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {

                    message = describeItem( playlist.getCurrentItem() );
                }

                // An empty message falls back to the listening_to text with the app name, so the
                // share intent always carries text.
                if ( message.length() == 0 ) {

                    message = getString(
                            R.string.listening_to,
                            AppInfo.getAppName( this, accentColor ) );
                }

                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );

                startActivity( intent );

                break;

            case R.id.stop:
                if ( audioService != null ) {
                    intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
                break;
            // The shuffle items set the mode and also ask the base class, whose false result
            // becomes this method's result.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                callSuper = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                callSuper = true;
                break;
            // Repeat items need a playlist; without one, the choice goes to the base class and no
            // mode is set.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                else {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                else {
                    callSuper = true;
                }
                break;

            // Saves the scroll row and playback state before re-expanding, so refreshTrackList can
            // restore the row afterwards.
            case R.id.refresh:

                savePlaybackState();

                expandPlaylist();

                String event = getEventName();
                String name = getActivityTitleForAnalytics();
                break;

            default:
                return super.onOptionsItemSelected( option );
        }

        // A null message to the setters means no toast for menu choices.
        if ( repeatMode != null ) {

            setRepeatMode( repeatMode, null );

        }

        if ( shuffleMode != null ) {

            setShuffleMode( shuffleMode, null );

        }

        if ( callSuper ) {
            if ( !super.onOptionsItemSelected( option ) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Fills the track info dialog, or starts the info fetch when the progress dialog is about to
     * show.
     */
    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog ) {

        super.onPrepareDialog( dialogId, dialog );

        // track info
        if ( dialogId == 2 ) {

            // Content is filled only while showingTrackInfo is set and the view exists; otherwise
            // the dialog keeps its previous content.
            if ( showingTrackInfo && trackInfoView != null ) {

                TextView text = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( text != null ) {
                    text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                // Each section follows one rule: a non-empty value shows heading, line and text;
                // an empty or null one hides all three.
                View headingView = trackInfoView.findViewById( R.id.artist_heading );
                View lineView = trackInfoView.findViewById( R.id.artist_line );
                text = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( text != null ) {
                        text.setText( trackInfoArtist );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }

                headingView = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                text = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( text != null ) {
                        text.setText( trackInfoAlbum );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }

                headingView = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                text = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( text != null ) {
                        text.setText( trackInfoYear );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }

                headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( text != null ) {
                        text.setText( trackInfoShoutcast );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }

                headingView = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                text = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.VISIBLE );
                    }
                    if ( text != null ) {
                        text.setText( trackInfoDescription );
                        text.setVisibility( View.VISIBLE );

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out. Only the description branch does
                        // this.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );

                        }
                    }
                }
                else {

                    if ( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility( View.GONE );
                    }
                    if ( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }

            }
        }
        // getting track info
        else if ( dialogId == 3 ) {

            // With an item, a fetch matching its kind is started; without one, the failure handler
            // is posted.
            AudioItem item = pendingItem;

            if ( item != null ) {

                // A live item gets stream info from a Fetcher, unless its URL equals lastBadHtml;
                // then empty info is shown at once without a network call.
                if ( item.type.isLive() ) {

                    if ( isNewErrorHtml( item.url ) ) {

                        pendingItem = item;

                        Audio574661StreamInfoListener callback = new Audio574661StreamInfoListener( this, item );

                        Fetcher task = new Fetcher( callback );
                        pendingTask = task;

                        task.execute( new String[] { item.url } );
                        return;
                    }

                    showTrackInfo( item, ShoutcastInfo.empty() );
                    return;
                }

                pendingItem = item;

                Audio574661TrackInfoListener callback = new Audio574661TrackInfoListener( this, item );

                // Bundled assets are read through a file descriptor from AssetManager; all other
                // items are fetched by URL.
                if ( item.isAsset() ) {

                    AssetInfoTask task = new AssetInfoTask( callback );
                    pendingTask = task;

                    try {

                        // The playlist folder is prefixed when set. For folder "music" and URL
                        // "a.mp3" the asset path is "music/a.mp3"; with an empty folder it stays
                        // "a.mp3".
                        String pendingFilename = item.url;
                        String pendingFolder = playlist != null ? playlist.folder : null;
                        if ( pendingFolder != null && !"".equals( pendingFolder ) ) {
                            pendingFilename = pendingFolder + "/" + pendingFilename;
                        }

                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( pendingFilename ) } );
                        return;

                    } catch ( IOException e ) {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback runnable for this item is posted instead of a task.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if ( handler != null ) {
                            handler.post( new Audio574661TrackInfoFallback( this, item ) );
                        }
                        return;
                    }
                }

                // Non-asset, non-live items are fetched from their URL by a background task.
                TrackInfoFetchTask task = new TrackInfoFetchTask( callback );
                pendingTask = task;

                task.execute( new String[] { item.url } );
                return;
            }

            // No pending item, for example after a restore without one, posts the failure handler.
            if ( handler != null ) {
                handler.post( new Audio574661TrackInfoFailure( this ) );
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu shuffleOptions = shuffleItem.getSubMenu();
            if ( shuffleOptions != null ) {
                int itemId = R.id.shuffle_mode_on;
                // Any saved mode other than SEQUENTIAL checks the shuffle-on entry.
                if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOption = shuffleOptions.findItem( itemId );
                if ( shuffleOption != null ) {
                    shuffleOption.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu repeatOptions = repeatItem.getSubMenu();
            if ( repeatOptions != null ) {

                int itemId = R.id.repeat_mode_off;

                // OFF and any unknown repeat mode check the repeat-off entry.
                switch ( getSavedRepeatMode() ) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem repeatOption = repeatOptions.findItem( itemId );
                if ( repeatOption != null ) {
                    repeatOption.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Finishes the storage step of the ringtone flow, dispatching on the request kind used as
     * request code. An empty results array, as for an interrupted request, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] results ) {

        switch ( requestCode ) {
            // ringtone
            case 1: {
                if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            // notification sound
            case 2: {
                if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            // alarm sound
            case 3: {
                if ( results.length > 0 && results[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult( requestCode, permissions, results );
                break;
            }
        }

        // The pending request is always cleared, granted or not, so each permission answer is used
        // once.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * Brings an expandable playlist up to date when the screen returns from the background,
     * depending on the manager's saved status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if ( playlistExpandable ) {

            AdManager.reset();

            // Status EXPANDED expands again; SAVED reloads the JSON file with a one-day max age;
            // other statuses leave the current list.
            PlaylistStatus status = Audio574661_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 24 * 60 * 60 * 1000 );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle bundle ) {
        super.onRestoreInstanceState( bundle );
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
     * Saves everything that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState( Bundle bundle ) {
        super.onSaveInstanceState( bundle );

        // The pending item is saved so a fetch that was running restarts after recreation.
        if ( pendingItem != null ) {
            bundle.putParcelable( "GettingTrackInfo", pendingItem );
        }
        bundle.putString( "LastBad7Html", lastBadHtml );

        bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if ( showingTrackInfo && trackInfoView != null ) {

            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {

                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        bundle.putString( "TrackInfoTitle", trackInfoTitle );
        bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
        bundle.putString( "TrackInfoArtist", trackInfoArtist );
        bundle.putString( "TrackInfoYear", trackInfoYear );
        bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        bundle.putString( "TrackInfoDescription", trackInfoDescription );

        // The spinner flag is saved under the key that onCreate reads, so a pending refresh
        // spinner comes back after recreation.
        bundle.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
        bundle.putBoolean( "NeedRefreshAction", needRefreshAction );
        bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        bundle.putString( "StatusText", statusText );
    }

    /**
     * Binds the playback service and registers the three local receivers, then refreshes the
     * controls. The null checks make repeated starts register each receiver only once, and onStop
     * nulls them so the next start registers again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Reads the player type from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType( this );

        // The START intent with player type 0 is used only for binding; BIND_AUTO_CREATE creates
        // the service if needed.
        if ( !serviceBound && !bindingInProgress ) {

            bindingInProgress = true;

            Intent intent = new Intent( "com.brinomex.zike.audio.action.START", null,
                    this, AudioService.class );
            intent.putExtra( "com.brinomex.zike.extra.PLAYER_TYPE", 0 );

            bindService( intent, playbackConnection,
                    Context.BIND_AUTO_CREATE );

        }

        // The playback receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.brinomex.zike.broadcast.STATE_CHANGED" );
            filter.addAction( "com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.brinomex.zike.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.brinomex.zike.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.brinomex.zike.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.brinomex.zike.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.brinomex.zike.SetRingtoneService.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // The playlist receiver listens for loaded, not loaded, saved, expanded and error results
        // from this activity's manager service.
        if ( playlistManagerReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                    "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction(
                    "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction(
                    "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction(
                    "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction(
                    "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Draws the controls from the current service state; the service connection refreshes them
        // again once it binds.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds and unregisters every receiver, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }

        // Skips the save while the manager is busy, so this save does not overlap a running save
        // or expansion.
        if ( playlistExpandable && !Audio574661_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {

            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbinds only when bound and clears both binding flags, so onStart binds again next time.
        if ( serviceBound ) {

            unbindService( playbackConnection );

            serviceBound = false;
            bindingInProgress = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cleared so lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshMenu();
    }

    /**
     * Applies the swatch from the toolbar: a real color paints the controls bar, and the text
     * color becomes the accent through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int text ) {

        if ( color != -1 ) {

            toolbarColor = color;

            LinearLayout menu = (LinearLayout) findViewById( R.id.music_controls );
            if ( menu != null ) {
                menu.setBackgroundColor( toolbarColor );
            }
        }

        // A text value of -1 makes applyThemeColors derive the tints from the theme instead.
        applyThemeColors( text );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout that onCreate looks up views in.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( !"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals( action );
            }

        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded lists are adopted and shown, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // scrolling is decided before the playlist is replaced, so it compares the service's
            // list with the old local one. It is true when the service is bound and has no
            // playlist, or one that matches.
            if ( "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

                boolean scrolling = false;

                if ( audioService != null ) {
                    scrolling = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist != null ) {

                        if ( !servicePlaylist.matches( playlist ) ) {

                            scrolling = false;
                        }
                    }
                }

                // The saved modes are read first, because getSavedRepeatMode and
                // getSavedShuffleMode can fall back to the playlist field that is replaced next.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist =
                        Audio574661_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {

                    // The manager's loaded list replaces the local one, carrying the saved repeat
                    // and shuffle modes.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist keeps the service's place; the list is then redrawn, the
                    // indicators set and the list saved back to file.
                    applyPlaylist( playlist );

                    refreshTrackList();

                    updateModeIndicators();

                    savePlaylist();

                    // When the service was on the old version of this list, it is pointed at the
                    // new object again.
                    if ( scrolling ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    // After the swap, the controls are refreshed and blinking resumes if the
                    // service is paused on this list.
                    refreshPlaybackUi();

                    if ( audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlink();
                    }

                }
                return;
            }

            // When no usable saved file exists, the list is rebuilt from resources by expansion.
            if ( "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

                expandPlaylist();
                return;
            }

            // Same adoption as for a loaded list, without saving it here; the spinner stops
            // whether or not a list arrived.
            if ( "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                boolean scrolling = false;

                if ( audioService != null ) {
                    scrolling = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist != null ) {

                        if ( !servicePlaylist.matches( playlist ) ) {

                            scrolling = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist =
                        Audio574661_PlaylistManager.getCurrentPlaylist();

                if ( expandedPlaylist != null ) {

                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist( playlist );

                    refreshTrackList();

                    updateModeIndicators();

                    if ( scrolling ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshMenu();
                return;
            }

            // This condition holds only for the ERROR action; saved results need no handling here.
            if ( !"com.brinomex.zike.Audio574661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.brinomex.zike.Audio574661.PlaylistManager.broadcast.ERROR".equals( action ) ) {

                String name = intent.getStringExtra(
                        "com.brinomex.zike.PlaylistManager.extra.STATUS" );
                if ( name != null ) {

                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf( name );
                    switch ( errorStatus ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshMenu();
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
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Mirrors playback service broadcasts into the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so playback started from another
            // screen does not change this one.
            if ( !isCurrentPlaylistPlaying() ) {

                return;
            }

            // State changes update the title, buttons, seek bar and blinking, then redraw the rows
            // so each one shows its new state.
            if ( "com.brinomex.zike.broadcast.STATE_CHANGED".equals( action ) ) {

                String state = intent.getStringExtra( "com.brinomex.zike.extra.STATE" );
                intent.getIntExtra( "com.brinomex.zike.extra.PLAYER_TYPE", 0 );

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );
                switch ( playbackState ) {

                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the position while loading.
                    case Preparing: {

                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );

                        stopBlink();

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );

                        break;
                    }
                    // Stopped resets the bar and shows the play button. A real title is blanked,
                    // while the no-track text is kept.
                    case Stopped: {

                        resetSeekBar();

                        updatePlayPauseButtons( false );

                        stopBlink();

                        // Only a title other than the no-track string is blanked.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the one-second progress
                    // updater.
                    case Playing: {

                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );

                        stopBlink();

                        break;

                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {

                        updatePlayPauseButtons( false );

                        startBlink();

                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {

                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts move the bar and label directly; a missing position extra counts
            // as 0.
            if ( "com.brinomex.zike.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {

                    int playPosition = intent.getIntExtra( "com.brinomex.zike.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( playPosition );

                    setCurrentTimeText( TimeFormatter.format( playPosition ) );
                }
                return;
            }

            // An empty now-playing text shows the no-track string. A real text is replaced by ""
            // while the service is stopped and the title already shows something other than
            // no-track.
            if ( "com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String title = intent.getStringExtra( "com.brinomex.zike.extra.NOW_PLAYING_TEXT" );
                if ( title == null || title.length() == 0 ) {
                    title = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                    title = "";
                }

                setTrackTitle( title );
                return;
            }

            // This holds only for the ERROR action; the message, when present, replaces the title.
            if ( !"com.brinomex.zike.broadcast.TRACK_CHANGED".equals( action )
                    && "com.brinomex.zike.broadcast.ERROR".equals( action ) ) {

                String message = intent.getStringExtra( "com.brinomex.zike.extra.ERROR_MESSAGE" );
                if ( message != null ) {
                    setTrackTitle( message );
                }

            }

        }
    }

    /**
     * Background pass that reconciles cache records for this playlist with files on disk and with
     * what the service is playing. It returns whether any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because every step reads the playlist and services through
         * it.
         */
        Audio574661 owner;

        @Override
        protected final Object doInBackground( Object[] arguments ) {

            // Needs both a playlist and the cache service; without either it does no work and
            // reports no change.
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if ( playlist != null
                && owner.audioCacheService != null ) {

                // Files are checked only on wifi. Off wifi isCached stays false, so pinned items
                // lose their flag and downloaded ones are reset to NONE.
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();

                if ( owner.audioService != null ) {

                    // current tells whether the service plays this playlist; otherwise
                    // AudioItem.empty() stands for the current track, and trackIsCurrent is
                    // ignored anyway because current is false.
                    boolean current = owner.playlist.matches( owner.audioService.getPlaylist() );

                    AudioItem currentTrack = current ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The cancel check runs before each track, so cancellation in onStop stops the
                    // loop at the next item.
                    for ( int track = 0; track < count && !isCancelled(); track++ ) {

                        AudioItem audioItem = owner.playlist.getItem( track );
                        if ( audioItem == null ) continue;

                        String url = audioItem.url;
                        boolean trackIsCurrent = audioItem.matches( currentTrack );

                        // Only items the cache service tracks are checked for files and states;
                        // the current-track block below runs for every item.
                        if ( owner.audioCacheService.isTracked( url ) ) {

                            CacheItem cacheItem = owner.audioCacheService.getItem( url );
                            // A pinned item whose file is not confirmed loses its flag.
                            if ( cacheItem.pinned ) {

                                boolean isCached = false;

                                if ( wifi ) {
                                    isCached = owner.isCached( cacheItem.filename );
                                }

                                if ( !isCached ) {

                                    owner.audioCacheService.setFlag( url, false );
                                    changed = true;
                                }

                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                // A downloaded item whose file exists gets its flag set; if the
                                // file is not confirmed it goes back to NONE.
                                boolean isCached = false;

                                if ( wifi ) {
                                    isCached = owner.isCached( cacheItem.filename );
                                }

                                if ( isCached ) {

                                    owner.audioCacheService.setFlag( url, true );

                                }
                                else {

                                    owner.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );

                                }

                                changed = true;

                            }

                            // The state is read from the record fetched earlier, before any
                            // setStatus calls made above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are enqueued again only when online, and only if
                            // cacheable and not live.
                            if ( online && state == CacheItem.CacheState.QUEUED ) {

                                if ( audioItem.isCacheable()
                                        && !audioItem.type.isLive() ) {

                                    owner.audioCacheService.enqueueDownload( audioItem.url );
                                }

                            }
                            else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {

                                // A record marked PLAYING or STREAMING for a track that is not the
                                // service's current one is set to STOPPED.
                                if ( !current || !trackIsCurrent ) {

                                    owner.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                    changed = true;

                                }

                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused.
                        if ( current && trackIsCurrent ) {

                            if ( owner.audioService.isPlaying() ) {

                                if ( owner.audioService.isStreaming() ) {
                                    owner.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                                }
                                else {
                                    owner.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                                }

                                changed = true;
                            }
                            else if ( owner.audioService.isPaused() ) {

                                owner.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }

                }
                else {

                    // Without a service, only the file checks run; playback states are not
                    // touched.
                    int count = owner.playlist.size();
                    for ( int track = 0; track < count && !isCancelled(); track++ ) {

                        AudioItem audioItem = owner.playlist.getItem( track );
                        if ( audioItem == null ) continue;

                        String url = audioItem.url;
                        if ( owner.audioCacheService.isTracked( url ) ) {

                            CacheItem cacheItem = owner.audioCacheService.getItem( url );
                            if ( cacheItem.pinned ) {

                                boolean isCached = false;

                                if ( wifi ) {
                                    isCached = owner.isCached( cacheItem.filename );
                                }

                                if ( isCached ) {
                                    continue;
                                }

                                owner.audioCacheService.setFlag( url, false );
                                changed = true;
                            }
                            else {
                                // Unpinned items are checked only when DOWNLOADED; others are
                                // skipped.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }

                                boolean isCached = false;

                                if ( wifi ) {
                                    isCached = owner.isCached( cacheItem.filename );
                                }

                                if ( isCached ) {

                                    owner.audioCacheService.setFlag( url, true );
                                }
                                else {
                                    owner.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );

                                }

                                changed = true;

                            }
                        }

                    }
                }

            }
            else if ( owner.playlist != null ) {
                AudioCacheService service = owner.audioCacheService;
            }

            // Boxes the flag for onPostExecute, which unboxes it.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute( Object booleanObject ) {

            Boolean updated = (Boolean) booleanObject;

            if ( !isCancelled() ) {
                if ( updated.booleanValue() ) {
                    if ( owner.trackList != null ) {

                        RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                        if ( adapter != null ) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
