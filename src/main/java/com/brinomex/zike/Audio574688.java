/*
 * Shows a list of audio tracks with playback controls, and drives a separately running
 * AudioService through intents and a bound-service reference. The playlist comes from one of two
 * places. Either it is built at once from resource arrays, or Audio574688_PlaylistManager loads or
 * expands it and announces the result by local broadcast. PlaylistManagerReceiver then adopts that
 * playlist and syncs it into the audio service. onStart binds the service and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them. Long-pressing a
 * row offers track info (built by background tasks and shown in two dialogs), sharing, setting the
 * track as a system sound after permission checks, and cache downloads. The shuffle and repeat
 * modes persist in shared preferences.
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

/**
 * List rows report taps and context-menu requests back through the adapter's listener interfaces,
 * and the control buttons report clicks through View.OnClickListener. All of these end in onClick,
 * onItemClick or onCreateContextMenu.
 */
public class Audio574688 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener
{
    /**
     * These three receivers are created and registered only while null in onStart, then
     * unregistered and set back to null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart can register any receiver through it.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    private boolean showProgress;       // Determines whether to show progress wheel for Expand action
    private boolean needRefreshAction;  // Determines whether to show the Expand action item
    /**
     * Set in onCreate from Playlist.isExpandable and kept across recreation. When true, onRestart
     * reloads or re-expands the playlist and onStop asks the playlist manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * The activity's copy of the track list. The playlist-manager broadcasts replace it, and so
     * does onServiceConnected when the service already holds a matching list. It is handed to the
     * audio service on play.
     */
    private Playlist playlist;
    private AudioService audioService;  // the audio service for this activity
    /**
     * Assigned only in cacheConnection.onServiceConnected. Each cache action in the context menu
     * falls back to sending an intent to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;


    private CacheBinding pendingCacheBind;


    /**
     * Cancelled and cleared in onStop so that a sync pass does not keep running after the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    // tracking info dialog
    private View trackInfoView;
    int trackInfoScrollY;               // Scroll position for track info
    /**
     * Text fields shown by the track-info dialog. showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same content.
     */
    String trackTitle, trackAlbum, trackArtist,
            trackYear, trackShoutcast, trackDescription;
    AudioItem trackInfoItem;  // audio item for which we are displaying the track info
    /**
     * The background task that is fetching track or stream info. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    volatile String lastBadUrl;      // url whose stream info is not fetched again

    /**
     * Static, so one checker is shared by every instance. isParentReachable consults it.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Each context-menu entry uses its constant as the menu group id and the playlist index as the
     * item id, and onContextItemSelected decodes both. The three sound constants also serve as
     * permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_PLAYLIST_CACHE_ITEM = 11;
    private static final int CONTEXT_MENU_TRACK_ENQUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAYLIST_PLAY_ITEM = 14;
    private static final int CONTEXT_MENU_LIST_ITEM_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_LIST_ITEM_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_LIST_ITEM_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_LIST_ITEM_RESET_ITEM = 18;
    private static final int CONTEXT_MENU_LIST_ITEM_DELETE_ITEM = 19;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The getting-info
     * dialog starts the fetch, and the show-info dialog displays the result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult recognises the return by
     * this value.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;

    // Which context menu entries and actions are offered
    private boolean ringtoneEnabled = true;
    /**
     * onCreateContextMenu checks these flags when it builds the menu, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. When
     * false, the item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Created on the main thread when the activity is constructed. Runnables posted to it
     * therefore run on the UI thread even when they are posted from a background task's callback.
     */
    private final Handler handler = new Handler();

    /**
     * Build text to share for the specified playlist item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty and stays empty when the item is null or has neither a title nor a
        // url. The result is always the listening_to string formatted with that text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses are added only when at least one of artist, album or year
                // is non-empty. With title "Song", artist "A", album "B" and year "1999", the text
                // is "Song (A, B, 1999)". With album "B" only it is "Song (B)", and with year
                // "1999" only it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Items without a title fall back to their url. If the url is also empty, the text
                // stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the sound type and track index before anything else, because the rationale dialog
     * and the system permission prompt answer asynchronously and need both values later. If
     * storage permission is already granted, the sound is set at once and the pending state is
     * cleared. Otherwise the result arrives in onRequestPermissionsResult, which reads
     * pendingTrack.
     */
    private void requestStorageAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrack = index;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first when the system reports that the user declined
            // before. Only its OK button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574688.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // 'pendingRequestCode' will be used when we get the onResult callback
                                        // from the permissions request.
                                        break;
                                    // Cancel and any other button clear the pending request, so a
                                    // later permission result cannot apply a stale index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside touch clears the
                                // pending request in the same way as Cancel.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // 'requestCode' will be used when we get the onResult callback
                // from the permissions request.
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code sets nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver handles the second case by expanding the playlist. onCreate
     * passes 0 while track info is being restored; otherwise callers pass one day, 24*60*60*1000 =
     * 86,400,000 ms.
     */
    private void loadPlaylistIfStale(long ageMillis) {
        // Loads the saved playlist in the playlist manager service.
        // The result comes back as a broadcast.
        Intent intent = new Intent("com.brinomex.zike.Audio574688.PlaylistManager.action.LOAD",
                null, this, Audio574688_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574688_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * -1 means no request is pending. requestStorageAndSet and requestSettingsWritePermission set
     * these values, onActivityResult and onRequestPermissionsResult consume them, and every
     * outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1; // used for theme color in the Share message
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the Play and Pause buttons depending on whether the playlist track
     * is playing.
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Play is hidden and pause is shown only when playing is true and the service holds a
        // playlist matching this activity's. In every other case play is shown and pause is
        // hidden, so exactly one of the two is visible. Both buttons are looked up lazily and
        // cached.
        boolean matchingPlaylist = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matchingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // timer to make the time slowly blink when paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The current-time view is looked up lazily by setCurrentTimeText, so the blinker does
            // nothing until that view has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips the visibility flag, so the time alternates between visible and
                // invisible on successive ticks while the player is paused.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns false for a null url or for the url stored in lastBadUrl. In both cases
     * onPrepareDialog skips the network fetch and shows only the item's own info.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used on API 23+ when Settings.System.canWrite is false. The user is sent to the system
     * write-settings screen, and onActivityResult then re-checks the permission and continues with
     * requestStorageAndSet using the stored code and index.
     */
    private void requestSettingsWritePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings activity with result
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // entry rather than on a general list.
                                writeSettingsIntent.setData(Uri.parse("package:com.brinomex.zike"));
                                // Result comes back in 'onActivityResult' method
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so onActivityResult has
                                // nothing to resume.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private Toast toast = null;

    /**
     * A single Toast is reused and only its text is replaced, so messages sent in quick succession
     * replace one another instead of queueing. Null or empty messages are ignored.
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
     * The swatch colour from onToolbarSwatchReady, which is applied as the background of the music
     * controls.
     */
    private int toolbarColor;


    /**
     * With color -1, the active colour comes from the primary colour of the toolbar_theme
     * attribute's theme. If that attribute does not resolve, activeColor keeps its previous value.
     * inactiveColor is the theme's tint of the active colour, and is the same as the active colour
     * when no theme resolves. Transport buttons, title and times get the active colour, while the
     * shuffle and repeat indicators start with the inactive colour. updateShuffleIndicator and
     * updateRepeatIndicator recolour those indicators later according to the mode.
     */
    private void applyToolbarTheme(int color) {
        ImageView imageView;
        TextView textView;
        int resId;
        // If no color was specified (i.e. color is -1)
        // then get the theme attribute "toolbar_theme" to load an appropriate
        // color.
        if (color == -1) {
            resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            activeColor = color;
        }
        // Get the rest of the colors for our theme.
        inactiveColor = activeColor;
        resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resId), activeColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in a fixed order, and each failure shows a toast and returns. First external storage
     * must be mounted, then a playlist must exist. Next the index must be valid and the track must
     * not be live. Last, a ringtone needs a phone radio. When all checks pass, the work is handed
     * to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null and gets the same message as a missing item.
        final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live sources cannot be stored as a sound file, so they are refused for all three sound
        // types.
        final boolean isLiveSource = item.type.isLive();
        if (isLiveSource) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A device whose phone type is NONE cannot use a ringtone. Notification and alarm sounds
        // are still allowed on such a device.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast msg = Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            msg.show();
            return;
        }

        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * Views cached after the first findViewById. onStop sets trackTitleView and seekBar to null so
     * that they are looked up again on the next start.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private boolean blinkVisible = false;

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the activity playlist's cursor to the index before anything else, so the cursor stays
     * moved even when the method returns early. Playback needs the adapter's item and a connected
     * service. The service receives the whole playlist, and the index goes in the TRACK_INDEX
     * extra of a play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        Intent intent;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)
                ? adapter.getItem(index)
                : null;

        if (selectedItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);  // Pass the whole list to the service

        // The service's start index is reset and auto-play is switched off before the play intent
        // is sent, so the intent's TRACK_INDEX extra alone chooses which track plays.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        String action = audioService.getPlayAction();
        intent = new Intent(action, null, this, audioService.getClass());
        // Send the playlist item to play
        intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
        startService(intent);

        // updateControls rewrites the title only while trackTitleView is null or the status shows
        // no track. Clearing the cached view is what makes that rewrite happen.
        trackTitleView = null;  // force an update since the title is likely to be the same
        // bindingInProgress is set before bindService so that onStart does not start a second bind
        // while this one is pending. If the service is already bound, the controls are refreshed
        // at once.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }


    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }


    // Playlist Manager Interactions
    private void expandPlaylist() {
        // Builds an empty playlist shell that carries the key, the automatic source, the saved
        // shuffle and repeat modes, and this class name as its id. It is registered as the
        // manager's loaded playlist before the EXPAND request is sent. The request carries the
        // four resource-array ids, the save filename and a save-after-expanding flag. The answer
        // arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the
        // progress wheel started here.
        Intent intent;

        intent = new Intent("com.brinomex.zike.Audio574688.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574688_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574688/playlist_1014689_794668_574688";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Audio574688_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574688_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574688_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574688_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574688_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                "Audio574688_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Generate the list of tracks for display.
     * This is called on the main thread
     */
    private void refreshList() {
        // The adapter is created on the first call and reused afterwards with the new playlist.
        // The scroll position saved as "listIndex" by savePlaybackState is restored. A one-time
        // auto-play then runs: a track index from the launching intent takes priority over
        // pendingAutoPlay, which plays track 0.
        if (recyclerView == null) {
            return;
        }
        // Set the adapter data
        // Was this even initialized?
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio574688));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own private preference file, which is separate from the
        // file returned by getPrefs.
        SharedPreferences pref = getPreferences(0); // 0 - for private mode
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If a track was selected, play it.
        if (playlist != null && audioService != null) {
            // Playback starts only when the service is stopped, or paused on a different playlist,
            // so a paused track of this same list is not restarted. Both flags are cleared even
            // when nothing was played. If the service is not bound yet, onServiceConnected handles
            // the same flags instead.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;  // Don't do it again
            } else if (pendingAutoPlay) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;  // Don't do it again
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist. The service list is
     * shuffled again only when there is no activity list or its order differs from the freshly
     * shuffled activity list. The mode name is stored under PLAYLIST_MODE_PREF with commit, which
     * writes synchronously. The menu callers pass a null message, so they show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that already has the same order as the activity's shuffled
                // list is left unchanged.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences.Editor ed;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            ed = pref.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_PREF, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat modes, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Normally returns the stored mode, with SEQUENTIAL as the default when nothing is stored.
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name. The
     * fallback chain below is reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // Take the shuffle mode from the preferences.
            mode = Playlist.ShuffleMode.valueOf(pref.getString(
                    PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern as getShuffleMode, with OFF as the default. A stored text that is not a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // Take the repeat mode from the preferences.
            mode = Playlist.RepeatMode.valueOf(pref.getString(
                    REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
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
     * Save the current position in the song list and the current playing song.
     *
     */
    private void savePlaybackState() {
        // Save the index of the first visible item
        if (layoutManager != null) {
            // Falls back to 0 when no row is fully visible, which includes an empty list. The
            // saved value is the row that refreshList scrolls back to.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    // Track the index of the current song list item
                    ed.putInt("listIndex", position);

                    // Track the play state of the current song
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        // The list position is saved in either case.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service and the activity both have playlists and they match, whatever the
     * playback state. Playing, paused and stopped all count.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant is needed, so the method always returns true there.
     */
    private boolean canWriteSettings() {
        boolean canRing = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canRing = Settings.System.canWrite(this);
        }
        return canRing;
    }

    /**
     * Returns true when no TelephonyManager is available. Only a device that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * When the refresh item exists, its action view is swapped for a progress layout. Otherwise
     * showProgress records the request, and onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Restores the refresh item's normal view and clears any recorded request, so a menu built
     * later does not show the wheel.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showProgress = false;
    }

    /**
     * Does nothing unless the seek bar view exists. When the service holds this playlist, the bar
     * is enabled and its max is set to the track duration. The position and times are shown, with
     * "0:00" standing in for -1. While playing, progressUpdater is scheduled one second later.
     * Otherwise every control returns to its idle no-track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean matchingPlaylist = (audioService != null && isServicePlayingPlaylist());
            if (matchingPlaylist) {
                seekBar.setEnabled(true);
                // With no loaded track the bar is only reset to 0. The title and time texts keep
                // their current values.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached, the status is null,
                    // or it shows the no-track text. playTrack uses the first of these to force a
                    // rewrite.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int trackDuration = audioService.getDuration();
                    String totalTimeText = (trackDuration != -1)
                            ? TimeFormatter.format(trackDuration)
                            : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        // progressUpdater re-posts itself each second for as long as the service
                        // reports that it is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. The time text follows the thumb whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                // The playlist is different or missing, so the seek bar is disabled and the
                // blinking paused indicator is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The playlist is different or not initialized
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Save the playlist in preparation for unloading the activity.
     */
    private void savePlaylist() {
        // Registers the current playlist as the manager's loaded playlist, then asks the manager
        // to save it to the playlist file. The PLAYLIST_SAVED reply needs no action.
        Intent intent;

        intent = new Intent("com.brinomex.zike.Audio574688.PlaylistManager.action.SAVE",
                null,
                this,
                Audio574688_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                "Audio574688_playlist.json");
        // Set the playlist as loaded.
        Audio574688_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found. Other code compares it with
        // the no-track string, and it is saved with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the update chain once the service reference is gone. The chain also ends on its
            // own when playback stops, because the runnable re-posts only while the service is
            // playing.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String currentTimeText;
                int seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00" as the time text.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeText = TimeFormatter.format(seekPosition);
                } else {

                    seekBar.setProgress(seekPosition);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stopping the timer alone could leave the time invisible in mid-blink, so the view is forced
     * back to visible. This happens only once the view is cached.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the cache service for the local file path that belongs to a cache filename and checks
     * that the file exists. Returns false when the cache service is unbound or the name is null or
     * empty.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Static accessors that show stream info on a given activity or clear its track-info state.
     * Each clearing helper returns the value it stored: 0 for the scroll position and null for the
     * item and the task.
     */
    static void showStreamTrackInfo(Audio574688 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574688 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574688 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574688 activity) {
        activity.infoTask = null;
        return null;
    }

    // Event handlers

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. The track-info entry also needs a non-null
        // item, and the header falls back to a generic title without one. Every entry stores the
        // index as its item id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_PLAYLIST_ITEM, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Transport clicks are turned into service intents. Play sends the playlist's current
        // index, or 0 without a playlist. Prev and next go to the service only when it holds this
        // playlist. Otherwise they move the activity playlist's cursor and redraw the list.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);  // Pass the whole list to the service
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // PLAYER_TYPE is sent as 0 here, as in the other play intents.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds another playlist, prev moves only this activity's playlist
            // cursor. No playback starts.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Cycle it from OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> etc.
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator, stores the mode
     * name under REPEAT_MODE_PREF, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences.Editor ed;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            ed = pref.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_PREF, mode.name());
                ed.commit();

            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // OFF shows the plain repeat icon in the inactive colour, and ONE_TRACK shows the
        // repeat-one icon in the active colour. ALL_TRACKS shows the plain icon and ends with
        // activeColor applied by the shared call at the end. Any other value falls to the default
        // branch, which sets the inactive colour and returns early.
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton imageView;

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }
        // SHUFFLE only recolours the button to the active colour and keeps whatever drawable it
        // has. SEQUENTIAL resets the icon and uses the inactive colour.
        switch (mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id chooses the action and the item id is the playlist index. Every handled
        // group returns true, even when a disabled flag or missing state means nothing happens.
        Intent intent = null;

        if (menuItem.getItemId() == -1) {
            // filter null item
            return super.onContextItemSelected(menuItem);
        }
        int index = menuItem.getItemId();
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_PLAYLIST_ITEM:
                // Share builds the message with buildNowPlayingText and opens a text/plain
                // chooser. The app-name message is the fallback when the text is empty.
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String msg = buildNowPlayingText(item);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            // Stores the item and opens the progress dialog. onPrepareDialog for that dialog then
            // starts the matching fetch task.
            case CONTEXT_MENU_TRACK_INFO_ITEM:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLive();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_PLAYLIST_PLAY_ITEM:
            case CONTEXT_MENU_LIST_ITEM_PLAY_ITEM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_LIST_ITEM_PAUSE_ITEM:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. For any other row they do nothing.
                if (audioService != null) {
                    if (playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_LIST_ITEM_STOP_ITEM:
                if (audioService != null) {
                    if (playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_LIST_ITEM_RESET_ITEM:
                if (audioService == null || playlist == null) {
                    break;
                }
                // For the service's current track, playback seeks to 0 and the cached progress is
                // reset. For other rows only the cached progress is reset, which needs a bound
                // cache service. The list redraws only when something was reset.
                boolean performUpdate = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // This list item is the current track of the service playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);  // Sets the progress to 0
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(index), 0);
                    }
                    performUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.urlAt(index), 0);
                    performUpdate = true;
                }
                if (performUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_LIST_ITEM_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletion goes through the bound cache service when there is one.
                        // Otherwise it is sent as a DELETE intent with the url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                        } else {
                            intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAYLIST_CACHE_ITEM:
                // Download the selected item and play it afterwards.
                if (playlist != null) {
                    int requestCode;
                    AudioItem item = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. Each PendingIntent gets a
                    // fresh IdGenerator request code, so they do not collapse into an earlier
                    // PendingIntent that has an equal intent.
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        requestCode = IdGenerator.next();

                        Playlist theList = playlist;
                        String name = item.title;

                        // Build a pending intent for audio service
                        Intent autoplay = new Intent("com.brinomex.zike.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplay.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                        autoplay.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                        if (theList != null) {
                            autoplay.putExtra(PLAYLIST_ID, theList.id);
                        }
                        // Setup the playlist manager prefix
                        autoplay.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574688_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            autoplay.putExtra("com.brinomex.zike.extra.TITLE", name);
                        }
                        // Provide a load intent for the playlist manager.
                        Intent loadPlaylistIntent = Audio574688_PlaylistManager.createLoadIntent(this,
                                "Audio574688_playlist.json");
                        autoplay.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, autoplay, 0);
                        // A null PendingIntent means the play request cannot be built, so the
                        // download is not started and an error toast is shown.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false,
                                        true, autoplayIntent);
                            } else {
                                intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brinomex.zike.extra.FROM_URI", item.url);
                                intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_ENQUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Queues a download without auto-play, under the same cacheable and non-live
                    // rule.
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.url);
                        } else {
                            intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brinomex.zike.extra.FROM_URI", item.url);
                            intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            case CONTEXT_MENU_SET_RINGTONE:
                // With write-settings access the flow goes straight to the storage step. Without
                // it the settings screen comes first, and onActivityResult then resumes with the
                // same code and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_SET_RINGTONE, index);
                    } else {
                        requestSettingsWritePermission(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_SET_NOTIFICATION, index);
                    } else {
                        requestSettingsWritePermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    } else {
                        requestSettingsWritePermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    }
                }
                break;

            default:
                // Groups not listed above, such as the system's own entries, go to the base class.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle the result of the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, a granted permission resumes the pending request at
        // the storage-permission step. A refusal drops the request. Every result is still passed
        // to the base class.
        if (requestCode == WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574688_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        // The layout is set by the base class through the setContentView override before the views
        // below are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574688_activity_title);

        // Activity gets the button click events to
        // create Intents of the nature required to
        // make AudioService act on the selected track.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons and both indicators send their clicks to onClick. Missing views
        // are skipped.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // findViewById has no null check here, so the recycler view is required in audio_main. The
        // fixed-size flag lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restores the track-info and menu state that onSaveInstanceState stored, under the same
        // keys. The saved status text is put back on the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent requests auto-play. -1 means none, and
            // refreshList or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file and the
        // menu gets a refresh item. A fixed playlist is built at once from the resource arrays and
        // shown. If the manager is busy, the flags are recomputed only on a fresh start, and the
        // progress wheel is requested while an expansion runs.
        if (!Audio574688_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the list must be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574688_track_types,
                    R.array.Audio574688_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track-info state is being restored, and one day
                // (86,400,000 ms) otherwise.
                long ageMillis = (showingTrackInfo || (trackInfoItem != null)) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylistIfStale(ageMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574688/playlist_1014689_794668_574688";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio574688_track_files,
                        R.array.Audio574688_track_titles, R.array.Audio574688_track_descriptions,
                        R.array.Audio574688_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // The resource-built playlist uses the stored modes and this class name as id, the
                // same settings that expandPlaylist gives its shell.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean hasAutoSync = Playlist.isExpandable(this, R.array.Audio574688_track_types,
                        R.array.Audio574688_track_files);
                playlistExpandable = needRefreshAction = hasAutoSync;
            }
            if (Audio574688_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }



        // Force media volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            displayRotation = display.getRotation();
        }

        // Set the colors to the same as the toolbar
        applyToolbarTheme(-1);
    }

    /**
     * True while the track-info dialog is up. Its OK button and its cancel path clear it, and it
     * is saved with the instance state so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Starting colours for the controls until applyToolbarTheme resolves the theme colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info dialog's inflated view is kept in trackInfoView, where onPrepareDialog
        // fills it and onSaveInstanceState reads its scroll position. The progress dialog is
        // indeterminate, and cancelling it stops the fetch.
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog =
                        builder
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pg =
                        new ProgressDialog(this);
                pg.setMessage(getString(R.string.getting_track_info));
                pg.setIndeterminate(true);
                pg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a running task is cancelled. removeDialog discards the
                                // cached dialog, so the next showDialog builds a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = pg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Starts the fetch that fits the item and installs the fetched text. Live streams use
        // Fetcher unless the url is the one in lastBadUrl. Assets are opened as file descriptors,
        // and every other item goes through TrackInfoFetchTask. With no item, a failure runnable
        // is posted to the UI thread.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A url that isNewBadUrl rejects (null or equal to lastBadUrl) skips the
                        // fetch and shows the item's own info at once.
                        if (!isNewBadUrl(item.url)) {
                            // Show track info based on the item we already have
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }
                        trackInfoItem = item;
                        Audio574688StreamInfoListener fetchCallback = new Audio574688StreamInfoListener(this, item);
                        Fetcher fetcher = new Fetcher(fetchCallback);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{item.url});
                    } else {
                        trackInfoItem = item;
                        Audio574688TrackInfoListener infoCallback = new Audio574688TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            infoTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path. For
                                // example, folder "audio" and url "a.mp3" give "audio/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and item are cleared and
                                // a fallback runnable is posted. The runnable gets the item.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio574688TrackInfoFallback(this, item));
                                }
                                return;
                            }
                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(infoCallback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Invoke this on the UI thread.
                        handler.post(new Audio574688TrackInfoFailure(this));
                    }
                }
                break;

            case DIALOG_SHOW_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set and its view exists. The
                // title falls back to track_has_no_title when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set up the show title, time slot, description
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackDisplayTitle;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            trackDisplayTitle = trackTitle;
                        } else {
                            trackDisplayTitle = getString(R.string.track_has_no_title);
                        }
                        tv.setText(trackDisplayTitle);
                    }

                    String labelText;
                    View labelHeading;
                    View labelLine;
                    TextView labelTextView;
                    labelHeading = trackInfoView.findViewById(R.id.artist_heading);
                    labelLine = trackInfoView.findViewById(R.id.artist_line);
                    labelTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    labelText = this.trackArtist;
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider line and text only when its value is non-empty. Otherwise
                    // all three views are hidden.
                    if (labelText != null && labelText.length() > 0) {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(labelText);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    labelHeading = trackInfoView.findViewById(R.id.album_heading);
                    labelLine = trackInfoView.findViewById(R.id.album_line);
                    labelTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    labelText = this.trackAlbum;
                    if (labelText != null && labelText.length() > 0) {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(labelText);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    labelHeading = trackInfoView.findViewById(R.id.year_heading);
                    labelLine = trackInfoView.findViewById(R.id.year_line);
                    labelTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    labelText = this.trackYear;
                    if (labelText != null && labelText.length() > 0) {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(labelText);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    labelHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    labelText = this.trackShoutcast;
                    if (labelText != null && labelText.length() > 0) {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(labelText);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }
                    labelHeading = trackInfoView.findViewById(R.id.description_heading);
                    labelLine = trackInfoView.findViewById(R.id.description_line);
                    labelTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    labelText = this.trackDescription;
                    if (labelText != null && labelText.length() > 0) {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(labelText);
                            labelTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out. It restores trackInfoScrollY, which is 0 for fresh
                                // info and the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelHeading != null) {
                            labelHeading.setVisibility(android.view.View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(android.view.View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending task and item at once, then does the UI work through the handler, so
        // callers may run off the main thread. The runnable closes the progress dialog, fills the
        // track-info fields and shows the info dialog.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 String shoutcastInfoText = "";
                                 String lineSeparator = System.getProperty("line.separator");
                                 String trackTitle = null;
                                 // The empty sentinel is matched by reference. Items without
                                 // stream info get no stream text and keep their plain title.
                                 if (info == null || info == ShoutcastInfo.empty()) {
                                     shoutcastInfoText = "";
                                     trackTitle = item.title;
                                 } else {
                                     // The stream info is built as five lines: online or offline
                                     // status, current and unique listeners, peak listeners,
                                     // maximum listeners and bitrate.
                                     shoutcastInfoText = new StringBuilder()
                                             .append(getString(info.online != 0
                                                     ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline))
                                             .append(lineSeparator).append(getString(
                                                     R.string.metadata_current_listeners,
                                                     info.currentListeners,
                                                     info.uniqueListeners)).append(lineSeparator).append(getString(
                                                     R.string.metadata_peak_listeners,
                                                     info.peakListeners)).append(lineSeparator).append(getString(
                                                     R.string.metadata_max_listeners,
                                                     info.maxListeners)).append(lineSeparator).append(getString(
                                                     R.string.metadata_bitrate,
                                                     info.bitrate))
                                             .toString();
                                     // A non-empty song title follows the item title after a blank
                                     // line. For example, "Radio X" and "Tune" give "Radio X", an
                                     // empty line, then "Tune".
                                     if (info.getSongTitle().length() > 0) {
                                         trackTitle = item.title
                                                 + lineSeparator
                                                 + lineSeparator + info.getSongTitle();
                                     } else {
                                         trackTitle = item.title;
                                     }
                                 }
                                 Audio574688.this.trackTitle = trackTitle;
                                 // Artist, album and year are cleared, so those dialog sections
                                 // stay hidden. The scroll offset is reset to the top for the new
                                 // content.
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackYear = "";
                                 trackShoutcast = shoutcastInfoText;
                                 trackInfoScrollY = 0;
                                 trackDescription = item.description;
                                 showingTrackInfo = true;
                                 Audio574688.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                 isNewBadUrl(item.url);
                             }
                         }
            );
        }
    }

    /**
     * Set false in onCreate and cleared after each one-time auto-play in refreshList and
     * onServiceConnected.
     */
    private boolean pendingAutoPlay; // true if we autoplay after the playlist loads
    private int autoPlayTrack = -1;
    /**
     * Extra key for the playlist id in the auto-play PendingIntent.
     */
    private static final String PLAYLIST_ID = "com.brinomex.zike.extra.PLAYLIST_ID";
    /**
     * Preference keys for the shuffle and repeat mode names in the getPrefs file.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Set true when the base class retains a non-config instance, and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is built with a refresh item, and null again whenever needRefreshAction
     * removes it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Perform default menu creation, with the additional behavior of optionally
     * creating a custom menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then pins or removes share according to shareAsAction. The refresh
        // item is kept only for expandable playlists, and a progress request recorded earlier in
        // showProgress is applied now. The base class finishes with its own three-argument
        // overload.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner ad is loaded again into the same content layout after the base class's
        // delayed-ad handling.
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled, and the item and service references are dropped so
        // no late callback acts on them.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * -1 until onCreate records the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Handle options selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled ids and for the shuffle entries, and the base class is
        // then consulted too. The repeat entries count as handled only when a playlist exists.
        boolean result = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it once the expanded playlist arrives.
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

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Stop current track.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;


            case R.id.share:
                String msg = "";
                // Get the playback state.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            // Call super.
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem items;
        SubMenu subMenu;

        // Before the menu shows, the submenu entry that matches each stored mode is checked. The
        // options menu holds no other state.
        items = menu.findItem(R.id.shuffle_mode);
        if (items != null) {
            subMenu = items.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                items = subMenu.findItem(selectedId);
                if (items != null) {
                    items.setChecked(true);
                }
            }
        }

        items = menu.findItem(R.id.repeat_mode);
        if (items != null) {
            subMenu = items.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS select their own entries, and OFF keeps the default
                // entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                items = subMenu.findItem(selectedId);
                if (items != null) {
                    items.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Each pause saves the list position, player state and current track.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group that asked for storage access. A grant sets
        // the sound for pendingTrack, and a denial does nothing. The pending state is cleared
        // after every result, including codes passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        Object priorData = super.onRetainCustomNonConfigurationInstance();
        return priorData;
    }

    /**
     * The track info dialog state is saved so that it can be restored.
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate. The dialog's scroll offset is read from
        // the live view only while the track-info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // Only for expandable playlists: an expanded playlist is expanded again, and a saved one
        // is reloaded if it is older than one day (86,400,000 ms). The ad state is reset first.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574688_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist was saved, make sure it isn't out of date.
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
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

    // Strings
    private String statusText;

    /**
     * Makes the service use the loaded playlist, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the service the freshly loaded playlist while keeping the service's current track.
        // If the service list differs from the activity's and does not match the loaded one, the
        // method returns without handing anything over. The index is taken from the service list
        // when it still points at the service's current item. Otherwise the item is looked up in
        // the loaded list, first by item and then by url. For example, a service index of -1 with
        // the current url found at position 5 sets the loaded list's index to 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This step is skipped when the service already holds the activity's own playlist
                // object. The loaded list then gets only the playback state.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOf(item.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied, so the adopted list reports the same
                // state as the player.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Following the broadcast message, handle the results based on the kind of error or status
     * change.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the new playlist
         * with the stored modes, sync it into the service and refresh the list and indicators.
         * NOT_LOADED starts an expansion. SAVED needs nothing. ERROR hides the progress wheel only
         * for an expansion failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchingPlaylists;
                Playlist loadedPlaylist;
                // Computed before the playlist is replaced, so it records whether the service was
                // following the old list or had none.
                matchingPlaylists = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null when no saved playlist exists, in which case nothing changes.
                loadedPlaylist = Audio574688_PlaylistManager.getLoadedPlaylist();

                // loadedPlaylist can be null if there is no saved playlist.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();
                    if (matchingPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the player controls.
                    updateControls();

                    // After the swap, the paused blink starts if the service is paused on this
                    // playlist.
                    matchingPlaylists = (audioService != null && isServicePlayingPlaylist());
                    if (matchingPlaylists
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            // The flashing time indicates the paused state of the player.
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlaylists;
                matchingPlaylists = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio574688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // The progress wheel is hidden even when no playlist came back.
                hideRefreshProgress();

            } else if ("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP for now
            } else if ("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            // NOP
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // AudioServiceReceiver, broadcast receiver for messages from the audio service regarding events that require an update of the UI
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All service broadcasts are ignored unless the service holds this activity's
            // playlist.
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. A null or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and the time. The title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // The flashing time indicates the paused state of the player.
                            blinkTimer.start();
                        }
                        break;

                    // Playing rebuilds all controls, which also restarts the one-second progress
                    // updates, and stops any paused blink.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the upcoming title and the pause button and resets the
                    // position to 0 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar is already cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track text
                // Unless we are stopped in which case we show nothing
                String trackInfoText;
                trackInfoText = intent.getStringExtra(
                        "com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A real title arriving while the
                // service is stopped is blanked instead. For example, a stopped service showing
                // "Song" that receives "Next" leaves the title empty.
                if (trackInfoText == null || trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackInfoText = "";
                }

                setTrackTitle(trackInfoText);
            } else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Bind to the audio service, register the receivers and update the controls.
     */
    @Override protected void onStart() {
        // Binds to AudioService with a START intent unless a bind exists or is pending. Registers
        // the three local receivers once each and refreshes the controls. Until the service
        // connects, updateControls finds no service and shows the idle state.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            // The category is added to each filter, as with the other two filters below.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver for the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        updateControls();
    }

    /**
     * Save the playlist and unregister the receiver.
     */
    @Override protected void onStop() {
        // Stops the blink, then saves an expandable playlist unless the manager is already saving
        // or expanding. It cancels the cache sync, unbinds, unregisters the receivers, drops
        // cached views and hides the wheel.
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (playlistExpandable) {
            if (!Audio574688_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets onStart bind afresh on the next start.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch colour of -1 means none, and the controls keep their background. The title
        // colour is passed on even when it is -1, which makes applyToolbarTheme fall back to the
        // theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that holds the music-control stub, the list and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * bindingInProgress is set just before bindService, and serviceBound is set when the
     * connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Gets the service through the binder's reference, then shows its state and starts the
            // blink if it is paused on this playlist.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    // The flashing time indicates the paused state of the player.
                    blinkTimer.start();
                }
            }
            Playlist loadedPlaylist;
            if (playlist != null && audioService != null) {
                loadedPlaylist = audioService.getPlaylist();
                // We force the service to accept the current playlist if
                // the loaded playlist is missing or is an empty playlist
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(loadedPlaylist)) {
                    // Use the service playlist
                    playlist = loadedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(loadedPlaylist);
                    }
                }
                // Pending auto-play runs here without refreshList's stopped-or-paused check,
                // because the service has only just connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;  // Don't do it again
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;  // Don't do it again
                }
            }

            // The indicators are repainted from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service reference stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared "audio_cache.dat" file, then passes this activity's own cache
            // file name to mergeAndDelete.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574688_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache bind is dropped along with the bound flag.
            pendingCacheBind = null;
        }
    };

    /**
     * AsyncTask to synchronize the cache states with the playlist tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The task reads the playlist, the services and the list view through this reference.
         */
        Audio574688 activity;

        /**
         * Reconciles each tracked playlist item with the cache and the player. A pinned item loses
         * its flag unless on Wi-Fi with its file present. A downloaded unpinned item is flagged
         * when the file is present on Wi-Fi and reset to NONE otherwise. Queued items are
         * re-enqueued when online, and a stale PLAYING or STREAMING item becomes STOPPED. The
         * current item takes the service's state. Returns whether anything changed.
         */
        @Override protected Object doInBackground(Object[] params) {
            boolean update = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean availableOnWifi = NetworkUtils.isWifi();
                boolean availableOnMobile = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean usingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An empty item will not match anything
                    AudioItem audioItem = usingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        boolean itemCurrent = item.matches(audioItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // The file is only checked on Wifi
                                if (!(availableOnWifi && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (availableOnWifi && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is sent to the download queue only when online and
                            // only if it is cacheable and not live.
                            if (availableOnMobile && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!usingPlaylist || !itemCurrent)) {
                                // Not the item in play, so it is stopped.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }
                        // The service's current item is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused. Other states leave its cache status alone.
                        if (usingPlaylist && itemCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(url, cacheState);
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. A pinned file present on Wi-Fi,
                    // or an item that is not DOWNLOADED, is skipped without counting as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (availableOnWifi && activity.isCachedFilePresent(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (availableOnWifi && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            update = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(update);
        }

        @Override protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass finished without being cancelled and changed at
         * least one item.
         */
        @Override protected void onPostExecute(Object data) {
            Boolean update = (Boolean) data;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
