/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. Track downloads and cache state go through
 * a bound AudioCacheService. The playlist is either built at once from resource arrays or loaded
 * or expanded by the Audio574689_PlaylistManager service. That service reports back through local
 * broadcasts, and PlaylistManagerReceiver then hands the new list to AudioService while keeping
 * the user's shuffle and repeat choices, which are stored in a private SharedPreferences file.
 * Playback changes arrive as broadcasts to AudioServiceReceiver, which refreshes the title, seek
 * bar and buttons. onStart binds the audio service and registers the receivers, and onStop undoes
 * both and saves state. Setting a track as ringtone, notification or alarm first asks for the
 * write-settings and storage permissions, and parks the request in two pending fields until each
 * permission result arrives.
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

/**
 * The one instance handles clicks on the control buttons and also serves as the item-click and
 * context-menu listener of the TrackListAdapter that refreshPlaylistAdapter creates. It passes
 * itself to that adapter three times.
 */
public class Audio574689 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Nothing is handled while the service plays a playlist that does not match ours.
            // Because this check comes before the action test, position, title and error
            // broadcasts for another playlist are dropped as well, and the controls keep showing
            // our own list.
            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }

            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra names no PlaybackState
                // constant, and NullPointerException if the extra is missing. Senders must pass a
                // constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // A new track is loading, so the title comes from the service and the pause button
                // is shown. The seek bar and current time restart at zero, and any pause blink is
                // stopped so the time view is visible.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();

                    // A stopped service blanks the title, except when it already shows the "no
                    // track" string. That message is left in place so it is not replaced by an
                    // empty line.
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // refreshPlaybackUi rereads the duration and position from the service and,
                    // while it is playing, schedules progressUpdater. This moves the seek bar once
                    // playback really starts, not only at Preparing.
                    shouldRefreshPlayback();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // While paused, the current-time view blinks until the next Preparing, Stopped
                    // or Playing broadcast calls stopBlink.
                    startBlink();
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows so that their look follows the new state.
                // recyclerView is set in onCreate and is expected to be non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);

                    // The position extra is applied in the same units as the seek bar maximum,
                    // which refreshPlaybackUi sets from audioService.getDuration(). A missing
                    // extra moves the bar to 0.
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    isDebugEnabled();
                }
            }
            else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                isNowPlayingTextEnabled();

                String nowPlayingText = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");

                // A null or empty now-playing text is shown as the "no track" string, so the title
                // line is never left empty for that case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // When the service is stopped, a non-empty text is blanked unless the title
                    // already reads "no track". This matches the Stopped case above, so a stopped
                    // player does not show the name of the last track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action) == true)
            {

            }
            else if ("com.brinomex.zike.broadcast.ERROR".equals(action) == true)
            {
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, which setTrackAsSound starts. Like
     * the other receivers, it is registered in onStart and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {

            }
            else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action) == true)
            {

            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests sent to
     * Audio574689_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist. The new list
     * is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // syncService is worked out before playlist is replaced, against the old list. It
                // is true when the service has no playlist or is playing ours, and only then is
                // the service moved onto the new list below.
                boolean syncService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    syncService = (servicePlaylist == null || servicePlaylist.matches(playlist) == true);
                }

                // The modes are read from preferences before the new list is taken, and then
                // written into it. A loaded list therefore follows the user's saved choice,
                // whatever modes it carried when it was stored.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574689_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist may already give the service the new list, carrying over
                    // the service's current track index and playback state. The explicit
                    // setPlaylist below repeats the handover when the service was idle or on our
                    // list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // After a successful load, the list is written back through the manager with
                    // the restored modes.
                    savePlaylist();

                    if (syncService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshPlayback();
                    refreshPlaybackUi();
                    isDebugEnabled();

                    // When the service is paused on the list just loaded, the time view starts
                    // blinking again, since the refresh above may have reset it.
                    if (audioService != null && isPlayingCurrentPlaylist() == true &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    isCacheSyncEnabled();
                }
            }
            else if ("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // The manager could not provide a stored list, so one is built by expansion
                // instead. Its result comes back as PLAYLIST_EXPANDED or as ERROR.
                expandPlaylist();
            }
            else if ("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // Same handover as the loaded case, without a savePlaylist call; expandPlaylist
                // already asks the manager to save after expanding.
                boolean syncService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    syncService = (servicePlaylist == null || servicePlaylist.matches(playlist) == true);
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574689_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (syncService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheSyncEnabled();
                }

                // The refresh spinner stops even when the manager has no current playlist, so the
                // menu never keeps spinning after an expand ends.
                stopRefreshAnimation();
            }
            else if ("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {

            }
            else if ("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws if the status extra names no PlaylistStatus constant. A
                    // missing extra skips the whole block.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        // Only a failed expand ends the spinner. Load and save failures leave the
                        // menu as it is.
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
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
            isCacheSyncEnabled();
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with Wi-Fi state, file presence
     * and what the service is playing. It reads the activity through the activity field, which
     * must be assigned before execute, because doInBackground dereferences it straight away.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio574689 activity;

        @Override
        protected final Object doInBackground(Object... params1)
        {
            boolean resync = false;
            // The pass does nothing unless the activity has a playlist and a bound cache service.
            // It then returns false, so onPostExecute redraws nothing.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                boolean isOnWifi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty().
                    // Matching against it lets no track count as current, so no status below is
                    // set to PLAYING, STREAMING or PAUSED.
                    AudioItem currentItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();

                    for (int ix = 0; ix < numTracks; ++ix)
                    {
                        // Checked once per track, so a cancel from onStop ends the loop before the
                        // next item instead of after the whole list.
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ix);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isTracked(uri) == true)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned entry loses its flag unless the device is on Wi-Fi and
                                // the cached file exists. For example, on mobile data isOnWifi is
                                // false, exists stays false, and setFlag(uri, false) runs even
                                // when the file is on disk.
                                if (cacheItem.pinned == true)
                                {
                                    // If this file is unavailable on wifi, we need to clear the "keep" flag

                                    boolean exists = false;

                                    if (isOnWifi == true)
                                    {
                                        exists = activity.cachedFileExists(cacheItem.filename);
                                    }
                                    if (exists == false)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        resync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If this file is available on wifi, we need to set the "keep" flag

                                    boolean exists = false;

                                    if (isOnWifi == true)
                                    {
                                        exists = activity.cachedFileExists(cacheItem.filename);
                                    }
                                    // An unpinned DOWNLOADED entry is pinned when its file is
                                    // found on Wi-Fi. Otherwise its status drops to NONE. Either
                                    // way the list needs redrawing, so resync is set in both
                                    // outcomes.
                                    if (exists == true)
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    resync = true;
                                }

                                // cacheState comes from the CacheItem fetched before the flag and
                                // status updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (isOnline == true && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // A queued entry is handed to the download queue only when
                                    // online, and only for cacheable tracks that are not live.
                                    // Live types and non-cacheable items stay QUEUED.
                                    if (item.isCacheable() == true && item.type.isLive() == false)
                                    {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If we're still playing this track, don't reset its status

                                    if (isSame == false || isCurrentItem == false)
                                    {
                                        // A PLAYING or STREAMING status on a track the service is
                                        // not on is reset to STOPPED, so only the real current
                                        // track keeps a live status.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        resync = true;
                                    }
                                }
                            }

                            // The service's current track on our list gets a status that mirrors
                            // the service: STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (isSame == true && isCurrentItem == true)
                            {
                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    resync = true;
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    resync = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the pin and DOWNLOADED rules run.
                    // Play-state statuses and queued downloads are not touched in this branch.
                    int numTracks = activity.playlist.size();

                    for (int ix = 0; ix < numTracks; ++ix)
                    {
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ix);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.isTracked(uri) == true)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned == true)
                                {
                                    // If this file is unavailable on wifi, we need to clear the "keep" flag

                                    boolean exists = false;

                                    if (isOnWifi == true)
                                    {
                                        exists = activity.cachedFileExists(cacheItem.filename);
                                    }
                                    if (exists == false)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        resync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If this file is available on wifi, we need to set the "keep" flag

                                    boolean exists = false;

                                    if (isOnWifi == true)
                                    {
                                        exists = activity.cachedFileExists(cacheItem.filename);
                                    }
                                    if (exists == true)
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    resync = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any entry changed and the list must be
            // redrawn.
            return new Boolean(resync);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean resync = (Boolean)result;

            // A task cancelled by onStop does not touch the views, even if doInBackground already
            // finished.
            if (isCancelled() == false)
            {
                if (resync == true)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    static void showStreamTrackInfo(Audio574689 audio, AudioItem item, ShoutcastInfo info)
    {
        // Forwards stream details to showTrackInfo, which clears the pending fetch state and posts
        // the info dialog through the handler.
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574689 audio)
    {
        // Sets the saved scroll offset of the track-info text back to the top and returns 0.
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574689 audio)
    {
        // Clears the item whose info is being fetched and returns null.
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574689 audio)
    {
        // Clears the running info fetch task and returns null.
        audio.trackInfoTask = null;
        return null;
    }

    private static boolean shouldRefreshPlayback()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    private static String formatTime(int position)
    {
        // Delegates to TimeFormatter. The playback code passes positions and durations in the
        // units AudioService reports, and uses the literal "0:00" when the service reports -1.
        return TimeFormatter.format(position);
    }

    // Checks that a cached file for this path exists on disk

    private boolean cachedFileExists(String path)
    {
        // False when no cache service is bound or the name is null or empty. Otherwise the cache
        // service turns the stored file name into a path, and existence is tested on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private static String analyticsEventName()
    {
        // Yields "audio_event": "Audio" is lower-cased to "audio", then "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by every instance. isParentReachable uses it to test the "material" key.
     */
    private static AndromoActivity.ActivityChecker themeHelper = new AndromoActivity.ActivityChecker();

    private String getSoundTypeName(int nType)
    {
        // Maps the sound type codes used by setTrackAsSound to a label for messages: 1 is the
        // ringtone label, 2 the notification sound label and 4 the alarm sound label. Any other
        // value throws IllegalArgumentException, so callers must pass one of these three.
        int stringId = 0;

        switch (nType)
        {
        case 1:
            stringId = R.string.ringtone;
            break;

        case 2:
            stringId = R.string.notification_sound;
            break;

        case 4:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + nType);
        }

        return getString(stringId);
    }

    private void requestSoundPermission(int requestCode, int trackType)
    {
        // The request is stored first, because the dialog callbacks and onRequestPermissionsResult
        // run later and read it from these fields. The second argument is the track's playlist
        // index, which onContextItemSelected passes in, not a sound type.
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user first confirms a
            // dialog. Only OK goes on to the system permission prompt, which reuses the stored
            // request code so onRequestPermissionsResult can tell the three sound kinds apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio574689.this,
                                                              new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button, drop the stored request, so a later
                            // permission result finds nothing pending.
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            }
            else
            {
                // Without a rationale, the system prompt is shown directly. The result comes to
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(Audio574689.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // With storage permission already granted, the sound is set at once. Request code 1
            // maps to type 1 and 2 to type 2, but 3 maps to type 4. For example, the alarm menu
            // entry arrives as request code 3 and reaches setTrackAsSound(index, 4). A code
            // outside 1 to 3 does nothing.
            switch (requestCode)
            {
            case 1:
                setTrackAsSound(trackType, 1);
                break;

            case 2:
                setTrackAsSound(trackType, 2);
                break;

            case 3:
                setTrackAsSound(trackType, 4);
                break;
            }

            // Clear these

            pendingRequestCode = -1;
            // The request has been served or ignored, so both fields return to -1, meaning nothing
            // pending.
            pendingTrackType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackType)
    {
        // Stored before the dialog because the request resumes only in onActivityResult, after the
        // system settings screen closes.
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package URI opens the write-settings screen for this app's own entry.
                    intent.setData(Uri.parse("package:com.brinomex.zike"));

                    // Request code 50 is matched in onActivityResult, which checks
                    // canWriteSettings again and then resumes the stored sound request.
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API level 23 there is no separate write-settings grant, so the result stays true.
        // From then on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private static boolean enabled = true;

    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate then fills it from AppInfo.getAccentColor, and it feeds
     * the app name used in share texts.
     */
    int accentColor = -1;

    /**
     * -1 in either field means no sound request is waiting for a permission result. A stored
     * request needs both values set, and onActivityResult checks both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, restored in onCreate, and compared with the "no track" string to decide
     * whether a stopped service may blank the title.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private View trackInfoView;
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tints for the controls and for the shuffle and repeat indicators. applyThemeColors replaces
     * both in onCreate and again in onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Music Controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The list shown in the RecyclerView. The service may hold a different Playlist object;
     * playlist.matches(...) decides whether both describe the same list, and onServiceConnected
     * may replace this reference with the service's own object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate, before onStart registers the receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track-info dialog contents. prepareTrackInfo fills them, onPrepareDialog(2) shows them, and
     * they are saved to and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A stream URL for which onPrepareDialog(3) skips the network fetch and shows empty stream
     * details. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Playback happens
     * once, in onServiceConnected or refreshPlaylistAdapter, and whichever of them plays it resets
     * the value to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu then starts the spinner once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Both fields survive recreation through the
     * instance state.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource track arrays can be expanded. It chooses between loading through the
     * manager and building directly in onCreate, and it gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so the fetch state survives recreation, and cleared when the fetch ends, fails or
     * is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Dialog work
     * from the info fetch is routed through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * serviceBound is set once the connection is up. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time while a bind is pending. onStop clears
     * both only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * When the audio service connects, its state is pushed to the controls and its playlist is
     * reconciled with ours. Any autoplay request from the launching intent is then served.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. Its reference may yield null, which is why every
            // use of audioService below is guarded.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugEnabled();

            // Restores the pause blink for a service that was already paused on our list when this
            // activity bound to it.
            if (audioService != null && isPlayingCurrentPlaylist() == true &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist yet, give it ours

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // A service with no playlist, or an empty one, simply gets ours and starts
                    // from index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                else
                {
                    if (playlist.matches(servicePlaylist) == true)
                    {
                        // When the service already plays a list matching ours, the activity adopts
                        // the service's object. From then on, index and mode changes made here
                        // reach the very list the service is playing, and the adapter is pointed
                        // at it too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                isCacheSyncEnabled();

                // A specific requested track wins over a plain pending autoplay, which starts at
                // track 0. Both are cleared, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, so the indicators follow the saved preferences as soon
            // as the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference, so playTrack can still
            // find it and rebind through its own branch.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheBinding cacheBinder;

    /**
     * When the cache service connects, it selects the shared cache file, then mergeAndDelete is
     * called with the activity-specific file name, after the shared one is in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio574689_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinder = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time view on and off while paused

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Shows the view when blinkVisible is true and hides it otherwise, then flips the
                // flag, so successive runs alternate. stopBlink forces the view visible again when
                // the blink ends.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position while it plays and reschedules itself every 1000 ms through
     * seekBar.postDelayed. The loop ends as soon as the service is not playing, the service
     * reference is gone, or onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // -1 means the service has no position. The time then reads "0:00", and the bar is
                // given -1, which a ProgressBar clamps to its minimum.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() == true)
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                isDebugEnabled();
            }
        }
    };

    // String formatNowPlaying

    private String formatNowPlaying(AudioItem item)
    {
        // Builds the share line for one item. A title gets the artist, album and year that are
        // present, in parentheses and separated by commas. For example, title "Intro", artist
        // "Band", album "Live", no year gives "Intro (Band, Live)". Only the year gives "Intro
        // (year)".
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // present, and commas go only between parts that are present, so no empty "()" or
                // leading comma appears.
                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    title += " (";

                    if (hasArtist == true)
                    {
                        title += artist;

                        if (hasAlbum == true)
                        {
                            title += ", " + album;
                        }

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        title += album;

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Stream items also carry their URL after a space, so the shared text points at
                // the stream.
                if (item.isStream() == true)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.url;
                }

                text = title;
            }
            else
            {
                // An item without a title is described by its URL alone. With neither title nor
                // URL, an empty argument reaches the listening_to format.
                String uri = item.url;

                if (uri != null && uri.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        // The text built above is inserted into the listening_to string resource as its format
        // argument.
        return getString(R.string.listening_to, text);
    }

    // String getActivityTitleForAnalytics

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574689_activity_title);
    }

    // String getActivityTypeForAnalytics

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // boolean getHandleCustomWindowColor

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // String[] getParentClassNamesArray

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // boolean isDetailActivity

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // boolean isParentReachable

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable when themeHelper accepts this activity under the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    // boolean isToolbarEnabled

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // void onActivityResult

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Code 50 is the one requestWriteSettingsPermission uses. If the user granted write access
        // in settings, the parked sound request continues to the storage-permission step.
        // Otherwise it is dropped.
        case 50:

            // We come from the Write Settings Permission intent

            if (canWriteSettings() == true)
            {
                if (pendingRequestCode != -1 && pendingTrackType != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingTrackType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }

            break;
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // void onBackPressed

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // void onClick

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands our playlist to the service first, so the start intent's TRACK_INDEX
                // refers to this list, and it starts at the playlist's current index, or 0 without
                // a playlist. startService is used, so playback goes on after the activity unbinds
                // in onStop.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays our list, previous and next are sent to it as actions.
            // Otherwise only our list's cursor moves and the rows are redrawn; no playback starts.
            if (isPlayingCurrentPlaylist() == true)
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist() == true)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The new mode is stored and confirmed
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the
            // mode, tells the service and shows a toast.
            switch (repeatMode)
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

    // void playTrack

    private void playTrack(int position)
    {
        // The playlist cursor moves before the service gets the list, so the service and the rows
        // agree on the current track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter, so nothing plays without an attached adapter,
        // and recyclerView must already exist.
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // A manual selection turns off the service's autoplay before the play intent starts
            // the chosen index.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi treat the title as unset, so it
            // fetches the now-playing text from the service for the new track.
            trackTitleView = null;

            // Reached without a binding only when audioService was kept after a disconnect. The
            // play intent then doubles as the bind intent, and onServiceConnected refreshes the
            // controls.
            if (serviceBound == true)
            {
                refreshPlaybackUi();
            }
            else
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // boolean onContextItemSelected

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track's playlist position, and the group id selects the action;
        // onCreateContextMenu adds items that way. An id of -1 goes straight to super.
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
            case 1:

                // Ringtone

                if (showRingtoneOption == true)
                {
                    // Setting a sound needs write-settings access before storage access. Without
                    // it, the request detours through the settings screen and resumes in
                    // onActivityResult.
                    if (canWriteSettings() == true)
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }

                break;

            case 2:

                // Notification

                if (showNotificationOption == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }

                break;

            case 3:

                // Alarm

                if (showAlarmOption == true)
                {
                    if (canWriteSettings() == true)
                    {
                    requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }

                break;

            case 4:

                // stringId holds an error message to show. It stays 0 when the share intent was
                // built.
                int stringId = 0;

                if (showShareOption == true)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String text = formatNowPlaying(audioItem);

                            // An empty line falls back to the listening_to text filled with the
                            // app name.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            stringId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        stringId = R.string.error_no_playlist;
                    }

                    if (stringId != 0)
                    {
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }

                    return true;
                }

                break;

            case 6:

                // Track Info

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        audioItem.type.isLive();

                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for the progress dialog reads pendingTrackItem to start the fetch. The
                        // group returns true even when the item could not be found.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            case 12:

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() == true)
                    {
                        // Only cacheable items that are not live can be downloaded. A bound cache
                        // service queues the download directly; otherwise the service is started
                        // with a DOWNLOAD intent that carries the URL and AUTOPLAY false.
                        if (audioItem.type.isLive() == false)
                        {
                            // Download in background

                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.url);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                }

                break;

            case 13:

                // Cancel the download

                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // Cancelling needs a bound cache service. Without one, the switch breaks
                        // and the final return true still consumes the menu selection.
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }

                break;

            case 11:

                // Download this file, then play it

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() == true)
                    {
                        if (audioItem.type.isLive() == false)
                        {
                            // Download-then-play wraps a PLAY intent in a PendingIntent that the
                            // cache service fires once the file is ready. Two PendingIntents
                            // differing only in extras are treated as the same, so a fresh request
                            // code from IdGenerator keeps each download's play intent distinct.
                            final int newRequestCode = IdGenerator.next();

                            Playlist thePlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent pendingPlayIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);

                            pendingPlayIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
                            pendingPlayIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                            if (thePlaylist != null)
                            {
                                pendingPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", thePlaylist.id);
                            }

                            pendingPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574689_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && trackTitle.isEmpty() == false)
                            {
                                pendingPlayIntent.putExtra("com.brinomex.zike.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a second PendingIntent, which reloads
                            // the stored playlist file through the manager, together with the
                            // playlist id and the manager's action prefix.
                            Intent plIntent = Audio574689_PlaylistManager.createLoadIntent(this, "Audio574689_playlist.json");

                            // The playlist load intent travels as an extra of the play intent

                            pendingPlayIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));

                            // Wrap pendingPlayIntent with a PendingIntent

                            PendingIntent playPendingIntent = PendingIntent.getService(this, newRequestCode, pendingPlayIntent, 0);

                            if (playPendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    // With the cache service bound, the wrapped play intent goes
                                    // straight to download. Otherwise it travels as the
                                    // AUTOPLAY_INTENT extra of a DOWNLOAD intent, with AUTOPLAY
                                    // true.
                                    cacheService.download(audioItem.url, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;

            case 14:
            case 15:

                // Stream this file once and play it

                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:

                // Pause the current playlist
                // If it matches the current service playlist and item

                if (audioService != null && playlist != null)
                {
                    // Pause, stop and progress reset act on the service only when it plays our
                    // list and the chosen row is the current track. Otherwise the switch breaks,
                    // and the final return true still consumes the selection.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());

                    isCurrent = isCurrent && playlist.isCurrentIndex(index);

                    if (isCurrent == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                break;

            case 17:

                // Stop the current playlist
                // If it matches the current service playlist and item

                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());

                    isCurrent = isCurrent && playlist.isCurrentIndex(index);

                    if (isCurrent == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }

                break;

            case 18:

                // Reset the progress of this track

                if (audioService != null && playlist != null)
                {
                    // The progress reset differs by case. The current track is rewound in the
                    // service and its stored cache progress set to 0. Any other track only has its
                    // stored progress zeroed, which needs a bound cache service.
                    boolean needUi = false;
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    isCurrent = isCurrent && playlist.isCurrentIndex(index);

                    if (isCurrent == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            String uri = playlist.urlAt(index);
                            cacheService.setProgress2(uri, 0);
                        }

                        needUi = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            String uri = playlist.urlAt(index);
                            cacheService.setProgress2(uri, 0);

                            needUi = true;
                        }
                    }

                    if (needUi == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case 19:

                // Delete locally cached item

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // A bound cache service deletes the cached copy directly. Otherwise a
                            // DELETE intent with the URL starts the service.
                            cacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }

            // Every handled group ends here with true, including the ones that broke out without
            // doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // void onCreate

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the controls stub is inflated before the buttons are looked up,
        // recyclerView exists before any adapter is attached, and the saved state is restored
        // before choosing between loading and building the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574689_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsView.setInflatedId(View.NO_ID);

            if (musicControlsView.inflate() == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is dereferenced without null checks in several handlers, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean oldShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The keys must match those written in onSaveInstanceState, including "LastBad7Html"
            // and "GettingTrackInfo".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            oldShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch in progress counts as showing the info dialog when the load age
            // below is chosen.
            oldShowingTrackInfo = oldShowingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before the service connects and possibly replaces
            // it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the playlist is chosen now. Otherwise
        // its result arrives later through PlaylistManagerReceiver.
        if (Audio574689_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574689_track_types, R.array.Audio574689_track_files);

            if (playlistExpandable == true)
            {
                refreshNeeded = true;
                long maxAge = 0;

                // The stored list may be up to 86400000 ms old, which is one day. While the info
                // dialog was showing, 0 is passed instead.
                if (showingTrackInfo == false && oldShowingTrackInfo == false)
                {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built at once from the four resource arrays,
                // with the saved shuffle and repeat modes and the class name as playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio574689/playlist_1014689_794668_574689";

                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio574689_track_files,
                                                                                 R.array.Audio574689_track_titles,
                                                                                 R.array.Audio574689_track_descriptions,
                                                                                 R.array.Audio574689_track_types);

                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();

                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // We are either loading or expanding

            if (savedInstanceState == null)
            {
                // Only on a fresh start is expandability worked out again. After recreation, the
                // values restored from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574689_track_types, R.array.Audio574689_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio574689_PlaylistManager.isExpanding(this) == true)
            {
                // An expand already running restarts the spinner. If the menu does not exist yet,
                // startRefreshAnimation sets startProgressWhenReady so onCreateOptionsMenu starts
                // it.
                startRefreshAnimation();
            }
        }

        // Volume control set to the media stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            // The display rotation at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active colour from the toolbar theme. A real colour
        // arrives later through onToolbarSwatchReady.
        applyThemeColors(-1); // using default active color
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        // TRACK INFO

        case 2:

            // Dialog 2 is the track-info view. The layout is kept in trackInfoView, so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Closing with OK or by cancelling clears the flag, so the dialog is not saved
                    // as still showing.
                    showingTrackInfo = false;
                }
            })

                .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })

                .create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch, forgets the item, and
                        // removes dialog 3 so it is rebuilt from scratch when next shown. Nothing
                        // happens if no fetch task is set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    // boolean onCreateOptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share entry is always displayed as a toolbar icon. Otherwise it is
        // removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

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

        // The refresh item exists only when a refresh can be needed. It is kept in refreshMenuItem
        // so the spinner methods can swap its action view, and a spinner requested before the menu
        // existed starts here.
        if (refreshNeeded == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // void onDelayedAdLoad

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // void onDestroy

    @Override
    protected void onDestroy()
    {
        // The activity is getting destroyed

        if (trackInfoTask != null)
        {
            // Stops a running info fetch so it does not report to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The service reference is cleared; unbinding has already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    // boolean onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave result false are passed on to super, including both shuffle entries and
        // any unknown id.
        boolean result = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:

            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:

            result = true;

            // The list position and playback state are saved before the expand replaces the list.
            savePlaybackState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_off:

            result = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

        case R.id.shuffle_mode_on:

            result = false;

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:

            result = false;

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }

            break;

        case R.id.repeat_mode_single:

            result = false;

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }

            break;

        case R.id.repeat_mode_all:

            result = false;

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

            break;

        case R.id.stop:

            result = true;

            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            break;

        case R.id.share:

            result = true;

            String text = "";

            // With a track in the service, the share text uses the service's now-playing text,
            // unless that is the "no track" string, and adds the URL for streams. Otherwise it
            // uses our playlist's current item, and the app name as a last resort.
            if (audioService != null && audioService.hasTrack() == true)
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isStream() == true)
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();

                text = formatNowPlaying(audioItem);
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            break;

        default:
            result = false;
            break;
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // void onPause

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the first fully visible row and the playback state.
        savePlaybackState();
        retainingInstance = false;
    }

    // void onPrepareDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // TRACK INFO

        case 2:

            // Each of artist, album, year, stream details and description hides its heading,
            // divider and text together when empty. A null or empty title shows the
            // track_has_no_title string.
            if (showingTrackInfo == true)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the view is laid out with
                                // the new text; scrolling earlier could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            break;

        case 3:

            if (pendingTrackItem != null)
            {
                AudioItem audioItem = pendingTrackItem;

                // Live items fetch stream details from their URL, unless it equals lastBadHtml, in
                // which case empty details are shown at once. Non-live items read tags from an
                // asset file or from their URL.
                if (audioItem.type.isLive() == true)
                {
                    if (isNewHtml(audioItem.url) == true)
                    {
                        pendingTrackItem = audioItem;

                        Audio574689StreamInfoListener infoListener = new Audio574689StreamInfoListener(this, audioItem);
                        Fetcher fetchTask = new Fetcher(infoListener);

                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.url });
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;

                    Audio574689TrackInfoListener infoListener = new Audio574689TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset() == true)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);

                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = audioItem.url;
                            // A playlist folder prefixes asset paths. For example, folder "audio"
                            // and URL "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            // If there is a folder set in the playlist, add that to the URI

                            if (folder != null && "".equals(folder) == false)
                            {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);

                            assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted for the item instead of a task result.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio574689TrackInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(infoListener);

                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.url });
                    }
                }
            }
            else
            {
                // No audio item to load

                if (handler != null)
                {
                    // Showing the progress dialog without an item posts a failure runnable.
                    handler.post(new Audio574689TrackInfoFailure(this));
                }
            }

            break;

        default:
            break;
        }
    }

    // boolean onPrepareOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null)
            {
                // The checked radio entries follow the modes stored in preferences, not the
                // playlist object.
                MenuItem modeMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                         ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem modeMenu = subMenu.findItem(repeatId);

                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // void onRequestPermissionsResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:

            // The result code maps to a sound type as in requestSoundPermission: 1 to 1, 2 to 2, 3
            // to 4. The track index comes from pendingTrackType. Denied or empty results set
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, 1);
            }

            break;

        case 2:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, 2);
            }

            break;

        case 3:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, 4);
            }

            break;

        default:

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Both fields are cleared after any result, including codes handled by super.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    // void onRestart

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the activity, an expandable list follows the manager's stored status:
        // EXPANDED runs a new expand, SAVED reloads the file with a one-day age limit, and any
        // other status leaves the list alone.
        if (playlistExpandable == true)
        {
            AdManager.reset();

            PlaylistStatus status = Audio574689_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    // void onRestoreInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // void onResume

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Object onRetainCustomNonConfigurationInstance

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // void onSaveInstanceState

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored value is neither updated nor saved.
        if (showingTrackInfo == true)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // void onStart

    @Override
    protected void onStart()
    {
        super.onStart();

        // Takes the player type currently stored in PodcastPreferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound or being bound, bind it

        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brinomex.zike.Audio574689.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects, so the first pass usually shows the disabled "no
        // track" state, which onServiceConnected then replaces.
        refreshPlaybackUi();
    }

    // void onStop

    @Override
    protected void onStop()
    {
        super.onStop();
        if (blinker != null)
        {
            // The blink is stopped first, so no toggle runs after the views are released below.
            blinker.stop();
        }

        // An expandable list is saved on each stop, but no save starts while the manager reports
        // it is already saving or expanding.
        if (playlistExpandable == true && Audio574689_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound == true)
        {
            // Unbinding is done only for a live binding, and it also clears serviceBinding so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next lookup finds them again. A
        // null seekBar also ends the progressUpdater loop.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    // void onToolbarSwatchReady

    @Override
    protected void onToolbarSwatchReady(int c, int textColor)
    {
        // -1 means no swatch colour. The controls bar keeps its background, but the theme colours
        // are reapplied with the text colour in either case.
        if (c != -1)
        {
            toolbarColor = c;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    // void onUserLeaveHint

    @Override
    protected void onUserLeaveHint()
    {

    }

    // void setContentView

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // void onTrackSelected

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // void onCreateTrackContextMenu

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Menu items use the track position as their item id and the action as their group id,
        // matching the groups in onContextItemSelected. No menu entries are added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position) == true)
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption == true)
            {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasTelephony() == true)
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption == true)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption == true)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption == true)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates or updates the adapter for the current playlist, restores the saved scroll row, and
     * finally serves a pending autoplay if the service is bound.
     */
    private void refreshPlaylistAdapter()
    {
        // If there is no recycler view yet, return

        if (recyclerView == null)
        {
            return;
        }

        // If there is no adapter yet, create one and attach it to the recycler view,
        // Otherwise update the adapter.

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574689));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the stored list position

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            // "listIndex" is the row savePlaybackState stored in the activity's own preferences.
            // It defaults to the top row.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Finally, if autoplay[Pending] is on, play now

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {

                boolean isSame = playlist.matches(audioService.getPlaylist());

                // Autoplay only starts when it will not cut into other playback: the service must
                // be stopped, or paused on a different list. For example, with the service playing
                // another list, neither test holds, nothing plays, and the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending == true)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private boolean hasTelephony()
    {
        boolean result = true;

        // No phone means we can't set the ringtone

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            // Without a TelephonyManager the device is assumed to have a phone, so the check stays
            // permissive.
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.brinomex.zike.Audio574689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574689_PlaylistManager.class);

        // The manager's current playlist is seeded with the key, modes and id before the expand
        // starts. The track data itself travels as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio574689/playlist_1014689_794668_574689";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio574689_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574689_track_files);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574689_track_titles);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574689_track_descriptions);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574689_track_types);
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574689_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        expandIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private final SharedPreferences getPrefs()
    {
        // The file is addressed by name, not per activity, so every activity using this name
        // shares the "REPEAT_MODE" and "PLAYLIST_MODE" entries.
        return getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (sharedPreferences != null)
        {
            String s = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if a stored name no longer matches a RepeatMode constant. With
            // nothing stored, the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        // The playlist, then the service, then OFF serve as fallbacks only when no preferences
        // object was obtained.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (sharedPreferences != null)
        {
            String s = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name must match a ShuffleMode constant, or valueOf throws. With nothing
            // stored, the default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setTrackAsSound(int i, int type)
    {
        // Make sure the external storage is present and writable

        String externalStorageState = Environment.getExternalStorageState();

        // Checks that external storage is mounted before anything else. The error names the kind
        // of sound, so type must be 1, 2 or 4 or getSoundTypeName throws.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) == false)
        {
            String errorString = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();

            return;
        }

        int stringId = 0;

        if (playlist != null)
        {
            // i is a playlist index. An out-of-range index counts as a missing item and produces
            // the could-not-get-item toast.
            AudioItem audioItem = (playlist.isValidIndex(i) == true ? playlist.getItem(i) : null);

            if (audioItem != null)
            {
                // Live streams cannot become a device sound, so they get a toast and no service
                // call.
                if (audioItem.type.isLive() == true)
                {
                    String msgTemplate = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                    Toast.makeText(this, msgTemplate, Toast.LENGTH_LONG).show();

                    return;
                }
                else
                {
                    if (hasTelephony() == false)
                    {
                        // On devices without a phone radio, only the ringtone type (1) is refused.
                        // Notification and alarm sounds still go ahead.
                        if (type == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;

                        }
                    }

                    // SetRingtoneService gets the item, the playlist folder for asset paths, and
                    // the sound type. Its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else
            {
                stringId = R.string.error_could_not_get_selected_item;
            }
        }
        else
        {
            stringId = R.string.error_no_playlist;
        }

        if (stringId != 0)
        {
            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.brinomex.zike.Audio574689.PlaylistManager.action.LOAD", null, this, Audio574689_PlaylistManager.class);

        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574689_playlist.json");
        // The manager receives the file name and a maximum age in milliseconds. Its answer arrives
        // as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        loadIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when playing and the service plays our list; otherwise play is
        // shown. The buttons are looked up lazily, since setting them to null in onStop is not
        // done but onCreate may miss them.
        if (isPlaying == true && isPlayingCurrentPlaylist() == true)
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the view is missing, so it is still saved and restored
        // with the instance state.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is live only when the service is bound and plays our list. Otherwise the
            // whole block is reset to zero and "no track".
            if (audioService != null && isPlayingCurrentPlaylist() == true)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, or the status is unset or "no track". A title already on screen,
                    // such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText = null;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();

                    // A duration of -1 is shown as "0:00".
                    setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

                    if (audioService.isPlaying() == true)
                    {
                        // Starts the once-a-second polling loop. progressUpdater keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays our list.
                        // Progress set from code, such as by progressUpdater, only moves the bar.
                        if (fromUser == true)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist() == true)
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // recyclerView is dereferenced here without a check, so this branch relies on
                // onCreate having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        boolean isNew = false;

        // A null URL is never new. Any other URL is new unless it equals lastBadHtml.
        if (url != null && url.equals(lastBadHtml) == false)
        {
            isNew = true;
        }

        return isNew;
    }

    private void prepareTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        String shoutcastText;

        // Stream details are used only when info is not null and is not the same object as
        // ShoutcastInfo.empty(); the test compares references.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                // A non-empty song title goes under the item title after a blank line. For
                // example, "Radio" and "Tune" become "Radio", the platform line separator twice,
                // then "Tune".
                trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // online != 0 selects the online status string. Listener counts, peak, maximum and
            // bitrate each go on their own line through format resources.
            String statusString = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastText = statusString + newline;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are cleared, so a previous track's tags do not show; the
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        // The fetch state is cleared right away, so a cancel of the progress dialog finds no task.
        // The dialog work itself is posted through the handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // with its scroll reset to the top.
                    removeDialog(3);

                    prepareTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Our list takes the mode first, and is reshuffled only when switching to SHUFFLE.
            // Going back to SEQUENTIAL only changes the mode field.
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service playlist if it does not hold the same tracks as ours

                boolean needShuffle = true;

                if (playlist != null)
                {
                    // Without our playlist, needShuffle stays true and the service's list is
                    // shuffled on its own.
                    needShuffle = (servicePlaylist.hasSameOrder(playlist) == false);
                }

                if (needShuffle == true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor edit = sharedPreferences.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes the preference synchronously, so the new mode is stored before any
                // later read, such as the next menu preparation.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:

                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:

                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // shows.
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:

                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            // The service gets the mode before our list does. Both start repeating before the
            // indicator and the preference are updated.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor edit = sharedPreferences.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
            case OFF:

                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:

                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:

                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // The second setColorFilter replaces the first, so ALL_TRACKS ends up with
                // activeColor in SRC_IN mode, like ONE_TRACK.
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:

                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are drawn from the stored preferences, which the shuffle and repeat
        // setters keep current.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays the same list

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or without a list. A service with no list skips the
        // reconciliation and just gets newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // In both receiver branches playlist has just been set to newPlaylist, so both
                // checks compare the service's list with the same new list. A service on a list
                // that does not match is left as it is, and setPlaylist is never reached.
                if (servicePlaylist.isIdentical(playlist) == false)
                {
                    if (servicePlaylist.matches(newPlaylist) == false)
                    {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is reused only when its list still has the service's
                    // current item there. Otherwise the item is searched in the new list, first as
                    // an item and then by URL.
                    if (serviceIndex == -1 ||
                        AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceItem);

                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOf(serviceItem.url);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // For example, a service on index 3, whose item is the current one, sets the
                    // new list to index 3. If that item has moved to position 5, the search finds
                    // it and the new list is set to 5. A failed search leaves the index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list inherits the service's playback state, which savePlaybackState
                // later stores under "playerState".
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            // True only with both a bound service and a playlist, when the service's list matches
            // ours.
            result = (playlist.matches(audioService.getPlaylist()) == true);
        }

        return result;
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.brinomex.zike.Audio574689.PlaylistManager.action.SAVE", null, this, Audio574689_PlaylistManager.class);

        saveIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574689_playlist.json");
        // The manager reads the list from its static current playlist, so it is set before the
        // SAVE intent starts.
        Audio574689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // Store the index of the first visible item

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Playback state and current track are stored only when a playlist exists,
                        // alongside the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // If we already have a menu item available, we don't want to wait, we're good to go now

        boolean needWait = true;

        // With the refresh item present, the spinner view is attached now. Otherwise
        // startProgressWhenReady is set, and onCreateOptionsMenu starts it once the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            needWait = false;
        }

        startProgressWhenReady = needWait; // still needs start
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Clearing the flag as well keeps a menu built later from starting a spinner that has
            // already been stopped.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // The time view is forced visible, so a blink stopped on its hidden phase does not leave
        // it blank. Nothing happens before the time view has been found.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);

        confirmBuilder.setMessage(text);

        // One listener serves both buttons; it tells them apart by the which argument.
        confirmBuilder.setPositiveButton(android.R.string.ok, clickListener);

        confirmBuilder.setNegativeButton(android.R.string.cancel, clickListener);

        confirmBuilder.setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = confirmBuilder.create();
        confirmDialog.show();
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            final int duration = Toast.LENGTH_SHORT;

            // A single Toast is created lazily and reused, with only its text changed each time.
            // Empty or null text shows nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int c)
    {
        // -1 means take the primary colour of the toolbar theme. If that attribute is missing,
        // activeColor keeps its previous value.
        if (c == -1)
        {
            int rc = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (rc != 0)
            {
                c = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, rc));
                activeColor = c;
            }
        }
        else
        {
            activeColor = c;
        }

        // Without a toolbar theme, inactiveColor equals activeColor. With one, it is a tint of
        // activeColor taken from that theme.
        inactiveColor = activeColor;

        int sc = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (sc != 0)
        {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, sc), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // If all the indicators would be the active color,
        // then when you try to tell what you have the indicators set to
        // it will be difficult to tell which indicator you need to tap.

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // The indicators start with the inactive tint here. updateShuffleIndicator and
            // updateRepeatIndicator later tint the active modes.
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }
}
