/*
 * Runs a track-list screen for one audio playlist and drives playback through a bound
 * AudioService. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by Audio574667_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies to the
 * adapter and the service. Service state comes back as local broadcasts. AudioServiceReceiver
 * turns them into the buttons, seek bar, time labels and title line, but only while the service
 * plays this playlist. Receivers and the player binding are live only between onStart and onStop.
 * Context-menu sound requests keep their state in pendingRequestCode and pendingTrackIndex while
 * permission prompts are open.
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

import com.brinomex.zike.Playlist.RepeatMode;
import com.brinomex.zike.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control-bar buttons wired in onCreate. It also implements
 * the TrackListAdapter item-click and context-menu interfaces, and refreshPlaylistAdapter passes
 * this activity to the adapter three times, so row taps and long-presses come back to onItemClick
 * and onCreateContextMenu.
 */
public class Audio574667 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getAccentColor(this). It is later passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int appId = -1;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fetched in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts are handled only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a running cache scan does not outlive
     * the visible screen; doInBackground checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * With pendingTrackIndex, carries a ringtone, notification or alarm request across the
     * rationale dialog, the system permission prompt and the write-settings screen. The value -1
     * means nothing is pending. Every cancelled, denied or finished path resets both, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's current playlist, shown by the adapter. A freshly loaded or expanded list
     * from the playlist manager can replace it. onServiceConnected can also replace it with the
     * service's own object when the two match, and from then on the activity and the service share
     * one Playlist instance.
     */
    private Playlist playlist;
    /**
     * Filled by cacheConnection once the cache service connects. Callers test it for null;
     * download, queue and delete actions then send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. After onStop unbinds, it can still
     * hold the last service reference while serviceBound is false, and most methods test this
     * field rather than the bound flag.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set true when a bind is requested and reset in onStop. onStart binds only when neither this
     * flag nor serviceBound is set, which stops a second bind while the first connection is still
     * pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Tints for the control bar. The initial value holds only until applyToolbarColors works out
     * the real colours, first at the end of onCreate and again from onToolbarSwatchReady.
     * updateShuffleIcon and updateRepeatIcon then choose between the two tints by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink; the blinker's runnable flips it on each tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Blinks the elapsed-time label while playback is paused. The runnable hides the label when
     * blinkState is false and shows it when true, then flips the flag, so the ticks alternate
     * invisible, visible, invisible. stopBlinking forces the label visible because the blinker may
     * stop in the hidden phase.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Until setCurrentTimeText has looked the label up, ticks do nothing and
                    // blinkState is left unchanged.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports isPlaying, so the
            // loop ends by itself after a pause or stop; refreshControls is what posts it again. A
            // position of -1 means the service has no position yet, and the label then shows 0:00
            // instead of a formatted time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio574667.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Menu items that are always on.
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Read in onCreateOptionsMenu to choose between pinning the share item to the toolbar with its
     * icon and removing it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is set, otherwise null.
     * showRefreshAction and hideRefreshAction switch its action view between the progress layout
     * and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner once the refresh item is available. It is saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for playlists that can be expanded from the resource arrays; decides whether the
     * refresh item stays in the options menu.
     */
    private boolean needRefreshAction;

    // Track info dialog.
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while the progress dialog's fetch is
     * pending. It is saved as a Parcelable, and a restored value makes onCreate load the playlist
     * with a zero maximum age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task for the pending item. It is cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasHtmlChanged compares against. When a live item's URL equals it, the info dialog
     * opens with empty stream details instead of starting a new fetch. It is carried across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. Several paths
     * compare it with the no_track string before letting the service's now-playing text overwrite
     * it, and onCreate restores it.
     */
    private String statusText;
    /**
     * Whether the track list is built by the playlist manager from the resource arrays. Only then
     * does onRestart reload or re-expand, and only then does onStop save the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Autoplay request from the launching intent: autoPlayTrackIndex holds the AutoPlayTrack extra
     * (-1 when absent), and autoPlayPending asks for track 0. The first of onServiceConnected or
     * refreshPlaylistAdapter to see both a playlist and a service consumes and clears them, so the
     * request runs at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean pausedByRetain;

    /**
     * Static entry points that let the fetch listener and fallback classes reach this activity.
     * Each helper updates a field on the instance passed in or calls its showTrackInfo. The
     * clearing helpers return the value they store, so a caller can use them inside an expression.
     */
    static void showStreamTrackInfo(Audio574667 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574667 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574667 audio) {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574667 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for an item: the title, then a bracketed list of the non-empty album,
     * artist and year, joined by comma and space; the year sits in a local named genre. For title
     * Song, no album, artist Ann and year 2001 it gives Song (Ann, 2001). A stream item then gets
     * a space and its URL appended. Without a title only the URL is used, and the result is always
     * wrapped in the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addGenre = genre != null && genre.length() > 0;
                trackText = title;
                if (addAlbum || addArtist || addGenre) {
                    trackText = title + " (";
                    if (addAlbum) {
                        trackText += album;
                        if (addArtist) {
                            trackText += ", " + artist;
                        }
                        if (addGenre) {
                            trackText += ", " + genre;
                        }
                    } else if (addArtist) {
                        trackText += artist;
                        if (addGenre) {
                            trackText += ", " + genre;
                        }
                    } else if (addGenre) {
                        trackText += genre;
                    }
                    trackText += ")";
                }

                if (item.isStream()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    trackText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request so dialogs and the permission callback can finish it later, then takes
     * one of three routes. If the permission is missing and a rationale is due, a confirm dialog
     * comes first. If it is missing otherwise, the system is asked directly and
     * onRequestPermissionsResult completes the job. If it is already granted, the sound is set at
     * once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system prompt, using the stored request code.
                        // Cancel and any other button clear the pending values, so a later
                        // callback cannot act on a stale track index.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio574667.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        handler,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm. Any
            // other code sets nothing but still clears the pending state.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio574667_PlaylistManager to load the saved JSON playlist file. The reply arrives as
     * a broadcast to PlaylistManagerReceiver, and a NOT_LOADED reply leads to an expand from
     * resources. onCreate passes 0 while a track-info dialog is showing or pending and one day in
     * milliseconds otherwise; onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.brinomex.zike.Audio574667.PlaylistManager.action.LOAD",
                null,
                this,
                Audio574667_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574667_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be reached from a fetch callback through showStreamTrackInfo, so the UI work is posted
     * to the handler, which is bound to the looper of the thread that created the activity. The
     * task and pending item are cleared first, so the progress dialog's cancel listener finds
     * nothing left to cancel. The progress dialog is then removed and the info dialog shown with
     * only the title, stream details and description filled.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null, or the very object ShoutcastInfo.empty() returns (compared by
                    // reference), means there is no stream data: only the item title is shown and
                    // the stream section stays hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String cr = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title, using the platform line separator; each
                        // stream figure goes on its own line below.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cr + cr + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + cr
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + cr
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + cr
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    // Artist, album and year are cleared because this path only has stream data,
                    // so onPrepareDialog hides those sections; the scroll position is reset to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * button, stores the mode under PLAYLIST_MODE and optionally shows a toast.
     * getSavedShuffleMode, the menus and the button read the stored value later, so it is written
     * even when no playlist exists yet.
     */
    private void setShuffleMode(ShuffleMode mode, String onMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // After the activity list has been shuffled, the service list is shuffled again
                // only if hasSameOrder reports a different order. When both fields point to one
                // Playlist object, this stops it from being shuffled twice.
                boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat: the service first, then the activity playlist,
     * the icon, the REPEAT_MODE preference and an optional toast. The service is updated through
     * its setRepeatMode method rather than through a playlist field.
     */
    private void setRepeatMode(RepeatMode mode, String onMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ALL_TRACKS the same drawable with
     * the active tint, and ONE_TRACK switches to the repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. The cancel
     * listener covers the back key and taps outside the dialog, where no button callback runs.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener alertListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, alertListener)
                .setNegativeButton(android.R.string.cancel, alertListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; if
     * another list is playing, the play button still shows. Each button is looked up again
     * whenever its field is null.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // True if the file is not the last one that failed.
    private boolean hasHtmlChanged(String filename) {
        // A null name counts as unchanged, so a live item with no URL goes straight to the
        // empty-info dialog rather than to a fetch.
        if (filename != null && !filename.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a cache service or for a null or empty path. Otherwise the service maps
        // the stored name to a full path, and whether that file exists on disk decides. The check
        // touches the file system; CacheSyncTask calls it from doInBackground.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reuses one Toast, created on first use, and changes only its text, so back-to-back mode
     * messages update a single toast instead of creating a new one each time. Null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system screen that grants this package the
     * write-settings permission, started for result with code 50. onActivityResult then checks the
     * permission again and continues into requestStoragePermission with the stored request.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, SET_SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the label up only on first use or after the field was cleared; a missing view is
     * ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works out the two control colours and paints the control bar. A secondary of -1 means there
     * is no swatch colour, so activeColor comes from the toolbar theme's primary colour and keeps
     * its old value if the theme attribute is absent; any other value is used directly.
     * inactiveColor starts equal to activeColor and is replaced by a theme-derived tint when the
     * toolbar theme exists.
     */
    private void applyToolbarColors(int secondary) {
        if (secondary == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                int toolbarColorsThemeId = ThemeUtils.obtainTheme(this, toolbarThemeAttrId);
                activeColor = ThemeUtils.primaryColor(toolbarColorsThemeId);
            }
        } else {
            activeColor = secondary;
        }

        inactiveColor = activeColor;

        int toolbarThemeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            int toolbarColorsThemeId = ThemeUtils.obtainTheme(this, toolbarThemeAttrId);
            inactiveColor = ThemeUtils.getTintColor(toolbarColorsThemeId, activeColor);
        }

        // The transport buttons and text labels get the active colour. Shuffle and repeat start
        // with the inactive tint, and updateShuffleIcon and updateRepeatIcon retint them by mode.
        ImageView img;

        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt;

        txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and stops. External storage must be
     * mounted, the playlist must exist, the index must be valid and the item must not be a live
     * stream; a ringtone, unlike a notification or alarm sound, also needs a phone radio. The work
     * is then handed to SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks if external storage is available for read and write.
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails this
        // check.
        boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageWritable) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            final AudioItem selectedItem = localPlaylist.isValidIndex(trackIndex) ? localPlaylist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLive()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                boolean phoneService = hasPhoneService();
                if (!phoneService && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", selectedItem);
                serviceIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
                serviceIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the label found here is also the one the blinker
     * toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is written before the view lookup, so the saved and compared text stays
        // current even if the label cannot be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the activity playlist to the track and reads the item from the adapter as a guard. It
     * then hands the whole playlist to the service and sends the play action with the index.
     * Nothing is sent when there is no service reference or the adapter has no item at that
     * position. recyclerView must already exist, because it is used without a null check.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? ((TrackListAdapter) adapter).getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes refreshControls treat the title as unset
                // and rewrite it from the service's now-playing text.
                trackTitleView = null;

                // If the service has been unbound since, a new bind starts and onServiceConnected
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Lower-cases the fixed word and appends a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, read with get(). A cleared
            // reference leaves audioService null, and most of the steps below are then skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshControls();

            // If the service is already paused on this playlist when the connection arrives, the
            // time-label blink restarts here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. An empty service list receives the activity's list. A
            // matching service list is adopted by the activity and the adapter, so all three now
            // use one object. Any other service list is left untouched. The pending autoplay then
            // runs, and an explicit index takes priority over a plain start at track 0.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so set it to the activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service has a matching playlist, so use the service's copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    TrackListAdapter trackListAdapter = adapter != null ? (TrackListAdapter) adapter : null;
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the modes on the service's playlist.
            ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Each connection selects audio_cache.dat and then calls mergeAndDelete with this
            // activity's own cache file name, in that order.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574667_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheBinding but leaves audioCacheService pointing at the
            // last service, so null checks elsewhere still pass.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name holds the shuffle and repeat choices. It is not the
        // per-activity file behind getPreferences, which stores the list position and playback
        // state.
        return getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE and defaults to OFF when nothing is stored. A stored name that is not
        // a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist,
        // service and OFF fallbacks are reached only if getSharedPreferences returned null.
        RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String prefMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(prefMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        // Mirror of getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
        // valueOf failure on an unknown stored name.
        ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String prefMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(prefMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void updateModeIcons() {
        // Both icons come from the stored preferences, so they stay correct right after the
        // playlist object is replaced.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void savePlaylistState() {
        // Stores the first fully visible row in this activity's private preferences; NO_POSITION,
        // as for an empty list, is stored as 0. When a playlist exists, its playback state name
        // and current index are stored too. refreshPlaylistAdapter scrolls back to the saved row.
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == RecyclerView.NO_POSITION) {
                savePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False with no service or no playlist; otherwise the playlists' matches check decides.
        // That result gates the broadcast receiver, the seek bar and the routing of prev and next.
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // We are playing the current podcast in the playlist if
            // the playlists match.
            isCurrent = playlist.matches(servicePlaylist);
        }
        return isCurrent;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission to grant, so this returns true there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false. The result decides whether the ringtone entry appears and whether a ringtone may
        // be set.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneService = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneService;
    }

    private void showRefreshAction() {
        // Shows the progress spinner in place of the refresh item. If the menu has not been
        // created yet, it records that onCreateOptionsMenu should start the spinner later.
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        // Clears the spinner and any deferred request, so a menu created later will not start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Acts only once the label has been found. The label is forced visible because the blinker
        // may have stopped while it was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar and takes one of two paths. If the service is playing this playlist,
     * the bar is enabled and its range set to the track duration. The title, position and total
     * time are refreshed, the progress loop starts while playing, and a listener is installed for
     * user drags; the method returns early there. Otherwise every control is reset to the no-track
     * state and the list redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when it looks unset: no cached view, no stored
                    // text, or the no_track placeholder. While the view is cached, this keeps an
                    // error message from being replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 means no position is known, so the bar and label show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which stops itself once playback is
                        // no longer running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. When the service is not playing this playlist, the
                        // label still follows the thumb but nothing is sent to the player.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Reached when there is no service or the service is playing another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its position. A service with no playlist
     * simply receives the new one. If the service list is the activity's playlist object, no index
     * is remapped. If it does not match the new list, the method returns and the service keeps its
     * list. Otherwise the playing item's index is found in the new list, and the service's
     * playback state is copied before the swap.
     */
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        if (audioService != null && newServicePlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.matches(newServicePlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only if its item is the one the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first by item, then by URL. For example, if the old index is 3 and the
                    // playing item sits at 5 in the new list, 5 is used. A result of -1 leaves the
                    // new list's index as it was.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newServicePlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newServicePlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newServicePlaylist.isValidIndex(trackIndex)) {
                        newServicePlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copied even when the service already holds the activity's object, so the new
                // list reports the service's current state.
                newServicePlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 on every hand-over, as in the other places that call
            // setPlaylist.
            audioService.setPlaylist(newServicePlaylist);
            audioService.startIndex = 0;
        }
    }

    ////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio574667 activity;

        /**
         * Runs on a background thread and updates the cache record of each tracked URL in the
         * playlist to match the disk and playback. Pinned items lose their flag unless on Wi-Fi
         * with the file present. Downloaded unpinned items get the flag or drop to NONE. Queued
         * items download when online. Stale PLAYING or STREAMING marks become STOPPED, and the
         * service's current item gets STREAMING, PLAYING or PAUSED. Any change makes onPostExecute
         * redraw the list once.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once per run, so a network change during the scan
                // is only seen on the next run.
                boolean cacheOnWifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is the value AudioItem.empty()
                    // returns; the checks that follow also require isCurrentPlaylist, so no item
                    // is treated as playing.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // Availability needs both Wi-Fi and the file on disk: off
                                    // Wi-Fi, every pinned tracked item is unflagged even if its
                                    // file exists.
                                    final boolean isAvailableToPlay = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!isAvailableToPlay) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Only cacheable, non-live items are queued for download, and only
                                // while the device is online.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Clears a playing or streaming mark left on any item that is
                                    // not the service's current item on this playlist.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, just onscreen playlist.
                    final int count = activity.playlist.size();
                    // Only the pinned and downloaded checks run in this branch; play-state marks
                    // are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    final boolean isAvailableToPlay = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!isAvailableToPlay) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; if the task was cancelled or nothing changed, the list is
            // left alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    ////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback of another list does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name. Preparing shows pause and
                // resets the position before audio starts. Playing refreshes everything, which
                // restarts the progress loop. Paused shows play and blinks the time. Stopped
                // resets the bar and blanks a real title but keeps the no-track text.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so their per-track state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // The seekBar field is set by refreshControls, and position broadcasts are ignored
                // until then.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped,
                // non-empty text blanks the line instead, unless the placeholder is already shown,
                // in which case the new text replaces it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used in this activity.
            } else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                // Error messages reuse the title line. While the title view stays cached,
                // refreshControls leaves the message in place, because it is neither empty nor the
                // placeholder.
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles replies from Audio574667_PlaylistManager. LOADED and EXPANDED both take the
         * manager's current playlist, apply the stored shuffle and repeat modes, pass it to the
         * service and the adapter, and update the icons. LOADED also saves the list back and
         * refreshes the controls, while EXPANDED hides the spinner. NOT_LOADED starts an expand
         * from the resource arrays, and an expanding ERROR hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new list. A service with no playlist counts as current and
                // so receives the new one.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap, so their playlist fallback would use the old
                // list.
                final RepeatMode repeatMode = getSavedRepeatMode();
                final ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist newPlaylist = Audio574667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylistFile();

                    // A service that had no playlist, or this one, gets the new object directly,
                    // after syncServicePlaylist has handled the matching cases.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                enqueuePlaylistExpand();
            } else if ("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final RepeatMode repeatMode = getSavedRepeatMode();
                final ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist newPlaylist = Audio574667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshAction();
            } else if ("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for an unknown status text. Saving and loading errors need no
                    // change on screen; only an expanding error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////

    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog is removed rather than dismissed, so the next showDialog builds it again.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
        }

        // Ids not handled above fall back to the base class.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled after the dialog has been dismissed or before its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txt;
                    View view;

                    txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        txt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; ScrollView clamps scrollTo to the content height, so
                                // scrolling at once could stop short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // For a live item whose URL hasHtmlChanged reports as unchanged, empty stream info
                // is shown at once; otherwise a Fetcher loads the URL and the stream listener gets
                // the result. Other items are read from a bundled asset or fetched by URL, and the
                // track listener gets the result.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (!hasHtmlChanged(item.url)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            gettingTrackInfoItem = item;
                            Audio574667StreamInfoListener callback = new Audio574667StreamInfoListener(this, item);
                            Fetcher task = new Fetcher(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio574667TrackInfoListener callback = new Audio574667TrackInfoListener(this, item);

                        final boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.url;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // An asset is opened under the playlist folder when one is set:
                                // folder music and URL a.mp3 open music/a.mp3, while a null or
                                // empty folder opens a.mp3 as is.
                                String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetPath : assetPath;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio574667TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no pending item, Audio574667TrackInfoFailure is posted instead of
                    // starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio574667TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // starts that track.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, with this activity as context and listeners, and after
        // that only swaps its playlist. It then scrolls to the row saved by savePlaylistState and,
        // once both a playlist and a service exist, runs any pending autoplay.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new TrackListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio574667));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                TrackListAdapter trackListAdapter = adapter != null ? (TrackListAdapter) adapter : null;
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean sameService = playlist.matches(audioService.getPlaylist());
                    // && binds before ||, so the track starts when the service is stopped, or when
                    // it is paused on a different playlist; a service paused on this playlist is
                    // left alone. The request is cleared in either case.
                    if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void savePlaylistFile() {
        // The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so
        // the manager can read it when it handles the intent.
        Intent intent = new Intent(
                "com.brinomex.zike.Audio574667.PlaylistManager.action.SAVE",
                null,
                this,
                Audio574667_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574667_playlist.json");
        Audio574667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void enqueuePlaylistExpand() {
        // Publishes a playlist built from the key, the stored modes and this class name as the
        // manager's current list. It then asks the manager to fill that list from the four
        // resource arrays and save it to the JSON file. The spinner runs until the receiver gets
        // PLAYLIST_EXPANDED or an expanding error.
        Intent intent = new Intent(
                "com.brinomex.zike.Audio574667.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio574667_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio574667/playlist_1014689_794668_574667";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();

        Audio574667_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574667_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574667_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574667_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574667_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574667_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    ////////////////////////////////

    @Override
    public void onClick(View view) {
        // Play hands the activity playlist to the service and plays its current index, or 0 with
        // no playlist. Prev and next go to the service while it plays this list; otherwise they
        // only move the list's current index and redraw the rows, without starting playback.
        // Shuffle flips between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
        // to OFF, starting from the stored value.
        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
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

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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

            case R.id.indicator_shuffle: {
                final ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                final RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running info fetch and drops the service reference, which is kept after
        // onStop; the unbind itself happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so it is current whether the activity is then
        // stopped, recreated or finished.
        super.onPause();
        savePlaylistState();
        pausedByRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info-dialog state and menu flags for onCreate to restore. The scroll position
        // is read from the live scroll view only while the dialog is showing. The pending item is
        // saved only when set, and the LastBad7Html key must match the one onCreate reads.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned with its icon or removed. The refresh item is kept only for
        // expandable playlists, and a spinner requested before the menu existed starts now. The
        // three-argument super call is the base activity's own overload.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the menu with shuffle and repeat mode checked.
        MenuItem item;

        // Each time the menu opens, the submenu items that match the stored shuffle and repeat
        // modes are checked.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int checkedId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sm.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = sm.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items act only when a playlist exists; otherwise the base class gets them. Share
        // builds its text from the service's now-playing text and stream URL, or else from the
        // playlist's current item, and falls back to the app name. Refresh saves the list
        // position, then expands again. Unhandled items go to the base class, and false is
        // returned only when the base class declines them too.
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // listening_to is added only for a real title, not for an empty one or the
                    // no_track placeholder. A stream's URL follows after a space, so an untitled
                    // stream shares just its URL.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    String trackText = buildNowPlayingText(item2);
                    message = trackText;
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                savePlaylistState();

                enqueuePlaylistExpand();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    ////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as their item id and the action as their group
        // id. The playlist is read once into a local, so every branch works on the same object.
        final Playlist localPlaylist = playlist;

        final int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: { // track info
                if (localPlaylist != null) {
                    final AudioItem selectedItem = localPlaylist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // Stores the item and shows the progress dialog; onPrepareDialog then
                        // starts the fetch for it.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 1:
                // Ringtone, notification and alarm share one flow. With write-settings permission
                // they go straight to the storage-permission step. Otherwise the settings screen
                // is requested first, and onActivityResult resumes the same request.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_RINGTONE,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_RINGTONE,
                                itemId);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_NOTIFICATION,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_NOTIFICATION,
                                itemId);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_ALARM,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_STORAGE_PERMISSION_FOR_AUDIO_ALARM,
                                itemId);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    if (localPlaylist != null) {
                        final AudioItem selectedItem = localPlaylist.getItem(itemId);
                        if (selectedItem != null) {
                            String trackText = buildNowPlayingText(selectedItem);

                            String text = trackText;
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11:
                if (localPlaylist != null) {
                    final AudioItem selectedItem = localPlaylist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Downloads the track and plays it when the download completes. The play
                        // intent carries the index, the playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the playlist file. Both
                        // PendingIntents get fresh request codes from IdGenerator, because extras
                        // do not count when PendingIntents are compared, so one track's intent is
                        // not merged with another's.
                        final int requestCode = IdGenerator.next();
                        final String title = selectedItem.title;
                        Intent autoplayIntent = new Intent(
                                "com.brinomex.zike.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            autoplayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574667_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574667_PlaylistManager.createLoadIntent(this, "Audio574667_playlist.json");
                        autoplayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        // A null PendingIntent ends the action with an error toast; true is still
                        // returned because the menu item was handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service downloads directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (localPlaylist != null) {
                    final AudioItem selectedItem = localPlaylist.getItem(itemId);
                    // Queues a download without autoplay; live and non-cacheable items are
                    // skipped.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; without one this choice does
                // nothing.
                if (localPlaylist != null && audioCacheService != null) {
                    final AudioItem selectedItem = localPlaylist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            case 14:
            case 15: { // play now || play w/ advance from selected item
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause
                // Pause and stop act only on the service's current track on this playlist; any
                // other row is ignored.
                if (audioService != null && localPlaylist != null && localPlaylist.matches(audioService.getPlaylist()) && localPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && localPlaylist != null && localPlaylist.matches(audioService.getPlaylist()) && localPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // reset progress
                // Reset progress seeks the player to 0 when the row is the current track. Whenever
                // a cache service is connected, it also clears the stored progress for the row's
                // URL. The rows are redrawn only if something changed.
                if (audioService != null && localPlaylist != null) {
                    boolean needToUpdate = false;
                    if (localPlaylist.matches(audioService.getPlaylist()) && localPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(localPlaylist.urlAt(itemId), 0);
                        }
                        needToUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(localPlaylist.urlAt(itemId), 0);
                        needToUpdate = true;
                    }
                    if (needToUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the service when it is connected, or with a
                // DELETE intent otherwise.
                if (localPlaylist != null) {
                    final AudioItem selectedItem = localPlaylist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", selectedItem.url);
                            startService(intent);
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
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row. Every entry's item id is the row position, and its
        // group id picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share. Invalid positions get no entries, the info entry needs a non-null
        // item, and the ringtone entry needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574667_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int secondary) {
        // -1 means the swatch has no vibrant colour, and the control-bar background is then left
        // unchanged. The secondary colour is always passed on; there, -1 triggers the theme
        // lookup.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            final LinearLayout audioControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsView != null) {
                audioControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondary);
    }

    /**
     * These codes serve as the system permission request code and as the action selector in
     * requestStoragePermission and onRequestPermissionsResult. The settings-screen code 50 is kept
     * separate from them.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_AUDIO_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_AUDIO_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_AUDIO_ALARM = 3;

    private static final int SET_SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission checked again, since the settings screen's
        // result does not say whether access was granted. The stored request resumes only when
        // both pending values are set; otherwise it is dropped.
        switch (requestCode) {
            case SET_SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the prompt is interrupted, counts as denied. The
        // pending values are cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_AUDIO_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private String getRingtoneTypeLabel(int type) {
        int resId;
        // Maps the three RingtoneManager types to their display labels; any other value throws
        // IllegalArgumentException.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with the START action unless a bind is active or pending. The
        // player, ringtone and playlist receivers are registered unless already registered.
        // refreshControls runs at once: a service reference left from before the last onStop shows
        // that service's state, otherwise the empty state shows until onServiceConnected
        // refreshes.
        boolean doServiceIntent = !serviceBound && !serviceBinding;
        if (doServiceIntent) {
            serviceBinding = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status expands again from resources, a SAVED
        // status reloads the file with a one-day maximum age (86400000 ms), and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio574667_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tears down in order: stop blinking and save the playlist file unless the manager is
        // saving or expanding. Then cancel the cache scan, unbind the player and unregister the
        // three receivers. Finally drop the cached title view and seek bar so they are looked up
        // again, and clear the spinner. The service reference is kept until onDestroy.
        if (blinker != null) {
            blinker.stop();
        }

        if (playlistExpandable && !Audio574667_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the control bar, wires its buttons, sets up the list, restores the dialog and
        // menu state, reads the autoplay extra, then picks the playlist source. With the manager
        // idle, an expandable playlist is loaded through the manager and a fixed one is built from
        // resources at once. With the manager busy, only the menu flags are set, and the spinner
        // shows if it is expanding. Colours are applied last, once the views exist.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574667_activity_title);

        final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // Inflating replaces the stub in the layout; with NO_ID the inflated root keeps the id
            // from its own layout.
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = audioControlsStub.inflate();
            if (inflatedControls == null) {
                audioControlsStub.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Several methods use recyclerView without a null check, so the layout must provide this
        // view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        boolean doFetchTrackInfo = false;

        if (savedInstanceState != null) {
            Bundle state = savedInstanceState;

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            AudioItem item = (AudioItem) state.getParcelable("GettingTrackInfo");
            gettingTrackInfoItem = item;
            if (item != null) {
                doFetchTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            Intent intent = activityIntent;
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index can request autoplay from here; the pending flag starts
        // false.
        autoPlayPending = false;

        if (!Audio574667_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574667_track_types, R.array.Audio574667_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that is showing or being fetched gives 0; otherwise
                // 1*24*60*60*1000 = 86400000 ms.
                long maxAge = showingTrackInfo || doFetchTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000; // days*hours*minutes*seconds*milliseconds
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown straight away. The service is not yet connected at this point, so
                // onServiceConnected runs any autoplay.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574667/playlist_1014689_794668_574667";
                expander = expander.fromResources(
                        this,
                        R.array.Audio574667_track_files,
                        R.array.Audio574667_track_titles,
                        R.array.Audio574667_track_descriptions,
                        R.array.Audio574667_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags come from the resource
                // arrays; a restored instance keeps its saved flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574667_track_types, R.array.Audio574667_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio574667_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentLayout);

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the theme colours apply until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container that onCreate used.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentLayout);
    }
}
