/*
 * Shows a playlist of audio tracks in a RecyclerView above a player bar. It drives a bound
 * AudioService with start intents and updates the bar and the rows from the service's local
 * broadcasts. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Audio574691_PlaylistManager, and that manager's broadcasts pass each new list through
 * syncServicePlaylist so the screen and the service stay on a matching playlist. Shuffle and
 * repeat modes live in shared preferences and are reapplied to every new playlist and to the
 * service. The track context menu offers an info dialog filled by background fetches, ringtone,
 * notification and alarm setting behind a two-stage permission flow, sharing, and cache download
 * commands. onCreate builds the views and requests the playlist, onStart binds the service and
 * registers receivers, and onStop undoes both and saves the list.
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
 * Implements the three listener interfaces itself. onCreate wires every player button to onClick,
 * and refreshPlaylistView passes the activity to TrackListAdapter as both row-click and
 * context-menu listener. Most handlers read the shared fields audioService and playlist and the
 * cached views. Any of these may be null between lifecycle callbacks, so nearly every step checks
 * for null first.
 */
public class Audio574691 extends AndromoActivity
   implements View.OnClickListener, TrackListAdapter.ItemClickListener,
              TrackListAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Shared by all instances. isParentReachable delegates to it, passing this activity and the
    * "material" key.
    */
   static private AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

   /**
    * Holds the last toolbar swatch color that was not -1, from onToolbarSwatchReady. It is also
    * painted onto the music_controls bar.
    */
   private int toolbarColor;
   /**
    * Mirrors the text last given to setTrackTitle. Several paths compare it with the no_track
    * string to decide whether a title may be replaced or cleared. It is saved and restored across
    * recreation so the bar keeps its text.
    */
   private String statusText;
   /**
    * Bound player service, taken from the binder in onServiceConnected and set to null in
    * onDestroy. It is null until the first connection, so callers check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Cache service from cacheServiceConnection. When it is null, the context-menu download and
    * delete actions send intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background cache reconciliation; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the track-info dialog layout, inflated in onCreateDialog for id 2. onPrepareDialog
    * fills it and onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the description in the track-info dialog. It is saved on recreation,
    * reapplied by onPrepareDialog, and reset to 0 whenever fresh info is shown.
    */
   int trackInfoScrollY;
   /**
    * Text sections of the track-info dialog, written by setTrackInfo and saved and restored
    * through the instance state. An empty or null section hides its heading, line and text in
    * onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
    * stores it, and onCreate then treats the dialog as being restored. showTrackInfo or a cancel
    * of the progress dialog clears it.
    */
   AudioItem trackInfoItem;
   /**
    * Running fetch for the track-info dialog. It is cancelled when the progress dialog is
    * cancelled or the activity is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewHtml compares against this value to decide whether a live stream's info is fetched
    * again. It is volatile so the UI thread sees a value written on another thread. It is saved
    * under the "LastBad7Html" key.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources must be expanded by the playlist manager rather than built in
    * place. Only in that case does onStop save the playlist and onRestart reload or re-expand it.
    */
   private boolean playlistExpandable;
   private boolean reloadPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
    * replays the request once the item is found, and the flag survives recreation.
    */
   private boolean refreshInProgress;
   /**
    * Whether the options menu keeps the refresh item; it is set for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is open; its OK button or a cancel clears it. When restored
    * as true, onCreate loads the playlist with a maximum age of 0 instead of a day.
    */
   boolean showingTrackInfo;
   /**
    * Playlist the list shows. Manager broadcasts replace it with a new object. Whether the service
    * is playing this list is decided by playlist.matches against the service's playlist, not by
    * reference.
    */
   private Playlist playlist;
   private CacheBinding pendingCacheBinding;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 marks an unset accent color. onCreate fills it from AppInfo, and it is passed to
    * AppInfo.getAppName when share text is built.
    */
   int accentColor = -1;
   /**
    * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index, kept while a permission
    * dialog or the settings screen is open. -1 in either field means nothing is pending. The
    * decline, cancel and completion paths reset both fields.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single reused toast, so showToast updates one toast rather than creating one per message.
    */
   private Toast toast = null;
   /**
    * Tint colors for active and inactive controls. These start values are replaced by
    * applyThemeColors, which is first called at the end of onCreate.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * bindRequested stops a second bind while one is in flight, because serviceBound only turns
    * true in onServiceConnected. onStop resets both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so it posts to the main thread's looper. Fetch results use it to
    * run dialog work on the UI thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
    * by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
    * service.
    */
   private int autoPlayTrack = -1;

   /**
    * Reconciles the activity with the service on each connection. It refreshes the player bar,
    * resumes blinking when paused, shares one playlist object with the service and starts any
    * pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service rather than the service itself. Later
         // steps still check audioService for null.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         refreshPlayerState(); // to do UI housekeeping necessary before first broadcast received

         if (audioService != null && isCurrentPlaylistPlaying()
             && audioService.getState() == AudioService.PlaybackState.Paused) { // if player is paused...
            startBlinking(); // start blinking while it's paused
         }

         if (playlist != null && audioService != null) {
            final Playlist sp = audioService.getPlaylist();

            // If the service already holds a non-empty list that matches ours, the activity adopts
            // the service's instance, so both share its current index and state. A non-empty list
            // that does not match is left alone, so other playback continues. An empty or missing
            // list is replaced by ours.
            if (sp != null && sp.size() != 0) {
               if (playlist.matches(sp)) {
                  playlist = sp;
                  // Each hand-off in this block resets startIndex to 0 and turns auto-play off,
                  // leaving playback to an explicit play intent.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(sp);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit auto-play track wins over a pending reload. Both are cleared here so
            // playback starts only once, and the track plays whatever the service's current state
            // is.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               reloadPending = false;
            }
            else if (reloadPending) {
               playTrack(0);
               reloadPending = false;
            }
         }

         // The indicators read the persisted modes, not the service's, so the bar shows the saved
         // choice.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Runs in a fixed order on each connection: selectCache with the shared cache name, then
    * mergeAndDelete with this activity's own cache name.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         audioCacheService.selectCache("audio_cache.dat");

         audioCacheService.mergeAndDelete("Audio574691_cache.dat");
      }

      @Override public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // A disconnect also forgets any pending cache binding.
         pendingCacheBinding = null;
      }
   };

   /**
    * Each run flips the current-time label between visible and hidden while paused. stopBlinking
    * stops the Blinker and forces the label visible so it is not left hidden.
    */
   private Blinker blinkHandler = new Blinker(new Runnable() {
      @Override public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service's position once a second. It reschedules itself only while isPlaying is
    * true, so a pause or stop ends the loop; refreshPlayerState starts it again.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();

               // -1 means the service has no position. setProgress clamps the negative value to
               // the bar's minimum, and the clock shows 0:00.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Updates the player bar from service broadcasts delivered through LocalBroadcastManager. It is
    * registered in onStart and removed in onStop.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // Broadcasts that arrive while the service holds another playlist are ignored, so
         // playback started elsewhere never overwrites this screen's bar.
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
            intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            // Enum.valueOf needs the exact constant name, so a null or unknown STATE extra throws.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            // A new track is loading. The bar shows its title and the pause button, ends any
            // paused blink, and rewinds the bar and the clock to zero before the first position
            // arrives.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText()); // PREPARING -- SET TITLE
               }

               updatePlayPauseButtons(true); // STARTED -- SHOW PAUSE HIDE PLAY

               stopBlinking(); // STARTED -- STOP BLINKING

               if (seekBar != null) {
                  seekBar.setProgress(0); // reset seek bar to zero
               }

               setCurrentTimeText("0:00"); // reset current time to zero
               break;

            case Stopped:
               // onStop nulls seekBar, so it is looked up again here before being reset.
               if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0); // reset seek bar to zero
               }

               setCurrentTimeText("0:00"); // reset current time to zero

               updatePlayPauseButtons(false); //STOPPED

               stopBlinking();

               // The title is blanked only when it is not the no_track placeholder. After a real
               // track stops the bar shows an empty title, while the placeholder text stays.
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(""); // STOPPED -- CLEAR TITLE
               }
               break;

            case Playing:
               // Once playback is running the service has the duration and title, so
               // refreshPlayerState rebuilds the bar and restarts position polling.
               refreshPlayerState(); // all track info should be available

               updatePlayPauseButtons(true); // STARTED -- SHOW PAUSE HIDE PLAY

               stopBlinking(); // STARTED -- STOP BLINKING
               break;

            case Paused:
               updatePlayPauseButtons(false); //PAUSED -- SHOW PLAY HIDE PAUSE
               startBlinking(); // PAUSED -- START BLINKING
               break;

            default:
               break;
            } // switch

            // The rows are redrawn after any state change so the list reflects the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } // if STATE_CHANGED
         else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
            // Skipped when the bar has not been found; otherwise the bar and the clock follow the
            // position the service reports.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);

               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no_track placeholder. A real text is replaced
            // by an empty one while the service is stopped and the bar shows a title other than
            // the placeholder, which matches the blank title set on Stopped.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track); //NOW PLAYING TEXT CHANGED -- SET TITLE
            }
            else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                   && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText); // NOW PLAYING TEXT CHANGED -- SET TITLE
         }
         else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
            // A null message leaves the current title in place.
            final String message = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message); // ERROR -- SET TITLE
            }
         }

      } // onReceive

   } // AudioServiceReceiver

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
         }

      } // onReceive

   } // SetRingtoneReceiver

   /**
    * Applies playlist manager results. Each new playlist gets the persisted shuffle and repeat
    * modes before it is shown and passed to the service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, because it compares the service's list with
            // the old one. It is true when a service exists and either has no playlist or holds
            // one that matches ours.
            boolean isPlaying = (audioService != null) &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // get the repeat mode we're using currently
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            Playlist.ShuffleMode newShuffleMode = getShuffleMode();

            // load may return null playlist, so check for it before setting to new one just loaded
            Playlist newPlaylist = Audio574691_PlaylistManager.getCurrentPlaylist();
            // The manager may have no current playlist; then the activity keeps its old one.
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;

               // The service gets the new list first. The list view, indicators and saved file are
               // refreshed next, and the bar is rebuilt last so it compares against the new list.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Writes the loaded list back so the modes applied above are stored with it.
               savePlaylist();

               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerState();

               if (audioService != null && isCurrentPlaylistPlaying()
                   && audioService.getState() == AudioService.PlaybackState.Paused) { // if player is paused...
                  startBlinking(); // start blinking while it's paused
               }
            }
         }
         else if ("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so expandPlaylist sends an EXPAND request for the resources
            // and starts the refresh spinner.
            expandPlaylist();
         }
         else if ("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like PLAYLIST_LOADED, except that nothing is saved here, because
            // expandPlaylist already asks the manager to save after expanding. The spinner stops
            // even when no playlist came back.
            boolean isPlaying = (audioService != null) &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // get the repeat mode we're using currently
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            Playlist.ShuffleMode newShuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio574691_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshSpinner();
         }
         else if ("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error stops the spinner; loading and saving errors change nothing.
            // valueOf throws on a status name that is not a PlaylistStatus constant.
            String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status) {
               case ERROR_EXPANDING:
                  stopRefreshSpinner();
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

      } // onReceive

   } // PlaylistManagerReceiver

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   } // AudioCacheServiceReceiver

   /**
    * Reconciles the cache service's record for each playlist item with the files on disk and with
    * current playback, off the UI thread. The activity field must be set before execute, because
    * doInBackground dereferences it. The Boolean result says whether any record changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio574691 activity;

      @Override protected void onCancelled() {
      }

      @Override protected Object doInBackground(Object[] objects) {
         boolean result = false;

         // Without both a playlist and a cache service nothing is checked, and the result stays
         // false.
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean isWifi = NetworkUtils.isWifi();
            boolean isOnline = NetworkUtils.isOnline();

            if (activity.audioService != null) {
               // When the service plays another list, a placeholder item stands in for the current
               // one, so the per-item comparison never works on null.
               boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String url = item.url;

                  boolean isSameCurrentItem = item.matches(currentItem);

                  // let the service decide what to do based on current state of the cache/downloading/playing
                  if (activity.audioCacheService.isTracked(url)) {
                     CacheItem citem = activity.audioCacheService.getItem(url);
                     // A pinned entry keeps its flag only when on Wi-Fi with its file present.
                     // Otherwise the flag is cleared and a redraw is requested.
                     if (citem.pinned) {
                        // check if file really exists in permanent cache directory
                        if (!(isWifi && activity.isCachedFileExists(citem.filename))) {
                           activity.audioCacheService.setFlag(url, false);
                           result = true;
                        }
                     }
                     else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                        // check if file really exists in permanent cache directory
                        if (isWifi && activity.isCachedFileExists(citem.filename)) {
                           // An unpinned, finished download is flagged when its file is present
                           // while on Wi-Fi; otherwise its status drops to NONE. Either way the
                           // list is redrawn.
                           activity.audioCacheService.setFlag(url, true);
                        }
                        else {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }

                        result = true;
                     }

                     CacheItem.CacheState state = citem.state;

                     // Queued items are handed back to the download queue while online, unless
                     // they are not cacheable or are live.
                     if (isOnline && state == CacheItem.CacheState.QUEUED) {
                        if (item.isCacheable() && !item.type.isLive()) {
                           activity.audioCacheService.enqueueDownload(item.url);
                        }
                     }
                     else if ((state == CacheItem.CacheState.PLAYING ||
                               state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isSameCurrentItem)) {
                        // A PLAYING or STREAMING status on any item other than the service's
                        // current item of this list is stale, so it becomes STOPPED.
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        result = true;
                     }
                  }

                  // update new play state/cache status
                  if (isPlaying && isSameCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                        }
                        result = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        result = true;
                     }
                  }

               } // for each audioitem in activity's active playlist
            }
            else { // no audio service, so just sync up download status (streaming and playing status is meaningless)
               // Only download flags are reconciled on this path, with the same file checks as
               // above.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String url = item.url;

                  if (activity.audioCacheService.isTracked(url)) {
                     CacheItem citem = activity.audioCacheService.getItem(url);
                     // A pinned entry whose file is present on Wi-Fi is skipped, and so is an
                     // unpinned entry that is not DOWNLOADED. Every other tracked entry is updated
                     // and counts as a change.
                     if (citem.pinned) {
                        if (isWifi && activity.isCachedFileExists(citem.filename)) {
                           continue;
                        }
                        activity.audioCacheService.setFlag(url, false);
                     }
                     else {
                        if (citem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (isWifi && activity.isCachedFileExists(citem.filename)) {
                           activity.audioCacheService.setFlag(url, true);
                        }
                        else {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                     }

                     result = true;
                  }

               } // for each audioitem in activity's active playlist
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return new Boolean(result);
      }

      /**
       * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
       * reported a change.
       */
      @Override protected void onPostExecute(Object result) {
         if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Static helpers that act on a given activity; this one forwards to the private showTrackInfo.
    */
   static void showStreamTrackInfo(Audio574691 audio, AudioItem item, ShoutcastInfo info) {
      audio.showTrackInfo(item, info);
   }

   /**
    * Resets the dialog scroll offset and returns the new value, 0.
    */
   static int resetTrackInfoScroll(Audio574691 audio) {
      audio.trackInfoScrollY = 0;
      return 0;
   }

   /**
    * Forgets the pending info item and returns the new value, null.
    */
   static AudioItem clearPendingItem(Audio574691 audio) {
      audio.trackInfoItem = null;
      return null;
   }

   /**
    * Forgets the running info task and returns the new value, null.
    */
   static TrackInfoTask clearTrackInfoTask(Audio574691 audio) {
      audio.trackInfoTask = null;
      return null;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis under
    * the maximum-age extra. The outcome arrives later as a broadcast that PlaylistManagerReceiver
    * handles.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.brinomex.zike.Audio574691.PlaylistManager.action.LOAD",
                                 null, this, Audio574691_PlaylistManager.class);
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574691_playlist.json");
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Puts the current playlist in the manager's static slot before starting the SAVE request. The
    * request itself carries only the file name, not the playlist.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.brinomex.zike.Audio574691.PlaylistManager.action.SAVE",
                                 null, this, Audio574691_PlaylistManager.class);
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574691_playlist.json");
      Audio574691_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // hands the given playlist to the audio service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist ap = audioService.getPlaylist();
         if (ap != null) {
            Playlist.prepare();

            // When the service's list is not the activity's current object, the current track is
            // carried into newPlaylist. The service list's own index is used if it still points at
            // the service's current item; otherwise newPlaylist is searched by item and then by
            // URL. Example: if index 3 no longer holds the current item but the new list has it at
            // 5, pi becomes 5. A result of -1 leaves newPlaylist's index unchanged.
            if (!ap.isIdentical((Object)playlist)) {
               // A service list that does not match belongs to another playlist, so the method
               // returns without touching the service.
               if (!ap.matches(newPlaylist)) {
                  return;
               }

               int pi = ap.getCurrentIndex();

               if (pi == -1 || !AudioItem.areSame(ap.getItem(pi), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     pi = newPlaylist.indexOf(item);
                     if (pi == -1) {
                        pi = newPlaylist.indexOf(item.url);
                     }
                  }
                  else {
                     pi = -1;
                  }
               }

               if (newPlaylist.isValidIndex(pi)) {
                  newPlaylist.setCurrentIndex(pi);
               }
            }

            // copy playback state to the new playlist
            newPlaylist.playbackState = audioService.getState();
         }

         // Whenever the service already had a list, newPlaylist now carries the service's playback
         // state, which savePlaylistState later stores.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Applies the shuffle mode to both the activity's playlist and the service's, persists it under
    * PLAYLIST_MODE for getShuffleMode, and shows the message when it is not empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is shuffled only when there is no activity playlist or
            // hasSameOrder reports a different order from ours. When it is the same object it was
            // just shuffled above and is not shuffled twice.
            if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the change to storage before returning.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Any mode other than SHUFFLE takes the default branch, which restores the plain shuffle icon
    * with the inactive tint. SHUFFLE keeps the current icon and uses the active tint. The chosen
    * tint is applied last with SRC_IN.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator != null) {
         int color = 0;

         switch (mode) {
         default:
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;

         case SHUFFLE:
            color = activeColor;
            break;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Pushes the repeat mode to the service and to the activity's playlist, updates the indicator,
    * and persists the mode under REPEAT_MODE, the key getRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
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
    * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. OFF and unknown
    * modes get the inactive tint and the others the active tint; the tint is applied last with
    * SRC_IN.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (indicator != null) {
         int color = 0;

         switch (mode) {
         default:
         case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

         case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

         case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Returns false for null or for a value equal to lastBadHtml. Example: with lastBadHtml null,
    * any non-null URL counts as new.
    */
   private boolean isNewHtml(String html) {
      boolean result = (html != null) && !html.equals(lastBadHtml);

      return result;
   }

   /**
    * True only with a bound cache service, a non-empty name, and an existing file at the path the
    * service gives for that name.
    */
   private boolean isCachedFileExists(String filename) {
      return audioCacheService != null && filename != null && filename.length() > 0
             && new File(audioCacheService.getFilePath(filename)).exists();
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays. It first publishes a
    * playlist from an expander holding the key, source, modes and this class's name as id. The
    * intent then carries the resource ids, the file name and the save request. The spinner shows
    * until PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist() {
         Intent intent = new Intent("com.brinomex.zike.Audio574691.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(), Audio574691_PlaylistManager.class);

         // build the "expand" playlist object for the manager,
         // which in turn passes it back via broadcast when expanding is complete
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

         expander.key = "Audio574691/playlist_1014689_794668_574691";
         expander.source = Playlist.PlaylistSource.AUTOMATIC;
         expander.shuffleMode = getShuffleMode();
         expander.repeatMode = getRepeatMode();
         expander.playlistId = getClass().getName();

         Audio574691_PlaylistManager.setCurrentPlaylist(expander.build());

         // pass the resids on to the manager for expanding

         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574691_track_files);
         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574691_track_titles);
         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574691_track_descriptions);
         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574691_track_types);

         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574691_playlist.json");
         intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

         startService(intent);

         startRefreshSpinner();
   }

   /**
    * Shows the current playlist. The adapter is created on first use and afterwards only has its
    * playlist swapped. The method then scrolls to the row savePlaylistState stored and starts a
    * pending auto-play when the service is ready.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) { return; }

      if (recyclerView.getAdapter() == null) {
         TrackListAdapter adapter = new TrackListAdapter(this, this, this,
                                                         playlist, R.layout.audio_list_row_audio574691);
         recyclerView.setAdapter(adapter);
      }
      else {
         TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Uses the activity's own preferences, the file savePlaylistState writes listIndex to; the
      // row is 0 when nothing was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int i = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(i);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());

            // Plays only when the service is stopped, or paused on a different playlist, so it
            // never interrupts a track that is playing. autoPlayTrack is consumed either way.
            if (audioService.isStopped() || // if audio service is started...
                (audioService.isPaused()  && !isPlaying)) { // or is paused or has a different playlist...
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else if (reloadPending) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || // if audio service is started...
                (audioService.isPaused()  && !isPlaying)) { // or is paused or has a different playlist...
               playTrack(0);
            }
         }

         // Cleared whenever both a playlist and a service exist, so a reload plays at most once.
         reloadPending = false;
      }
   }

   /**
    * Holds the shuffle and repeat modes. It is separate from the getPreferences file that stores
    * the list position and playback state.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored name wins. Because of the OFF default, result is null only if getSharedPreferences
    * returns null, and only then are the playlist, service and OFF fallbacks used. A stored name
    * that is not a RepeatMode constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (result == null) {
         if (playlist != null) {
            result = playlist.repeatMode;
         }
         else if (audioService != null) {
            result = audioService.getRepeatMode();
         }
         else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   /**
    * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         }
         else if (audioService != null) {
            result = audioService.getShuffleMode();
         }
         else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * Stores the first fully visible row, or 0 when none is (for example an empty list), plus the
    * playlist's playback state and current index. It is called from onPause and before a refresh.
    */
   private void savePlaylistState() {
      if (layoutManager == null) {
         return;
      }

      final int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      final int i = ((first != RecyclerView.NO_POSITION) ? first : 0);

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs == null) { return; }

      final SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) { return; }

      editor.putInt("listIndex", i);

      if (playlist != null) {
         editor.putString("playerState", playlist.playbackState.name());
         editor.putInt("currentTrack", playlist.getCurrentIndex());
      }

      editor.commit();
   }

   /**
    * True when the service's playlist matches ours, whether or not audio is actually playing.
    */
   private boolean isCurrentPlaylistPlaying() {
      boolean result = false;

      if (audioService != null && playlist != null) {
         result = playlist.matches(audioService.getPlaylist());
      }

      return result;
   }

   /**
    * From API 23, writing system settings needs a separate user grant; earlier versions always
    * allow it.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * A device without a TelephonyManager is treated as having phone service; otherwise a phone
    * type of NONE means no phone. The ringtone action is offered only when this returns true.
    */
   private boolean hasPhoneService() {
      boolean result = false;
      TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (manager == null) {
         result = true;
      }
      else {
         result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return result;
   }

   /**
    * Both buttons share one listener, which tells them apart by the button constant. Backing out
    * of the dialog calls cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * First permission stage. It records the type and row, then offers the system write-settings
    * screen for this package. onActivityResult picks up request code 50 and moves on to the
    * storage stage; declining or cancelling clears the pending pair.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int index) {
      permissionRequestCode = ringtoneType;
      pendingTrackIndex = index;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.brinomex.zike"));
               startActivityForResult(intent, 50);
               break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Second stage, which needs WRITE_EXTERNAL_STORAGE. The ringtone type doubles as the permission
    * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to RingtoneManager types.
    * When the permission is already granted, the sound is set at once and the pending pair is
    * cleared.
    */
   private void applyRingtoneWithPermission(int ringtoneType, int index) {

      permissionRequestCode = ringtoneType;
      pendingTrackIndex = index;

      int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permission != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, the user confirms first. The positive
         // button reads permissionRequestCode at click time, when it still holds ringtoneType.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override public void onClick(DialogInterface dialogInterface, int button) {
                  switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio574691.this,
                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                       permissionRequestCode);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         }
         else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
         }
      }
      else { // permission already granted
         switch (ringtoneType) {
         case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         }

         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Request codes 1 to 3 are the ringtone types set by applyRingtoneWithPermission. Only the
    * first grant result matters, since one permission is requested. The pending pair is cleared
    * whatever the outcome.
    */
   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1: // ringtone
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;

      case 2: // notification
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

      case 3: // alarm
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Called on return from the write-settings screen. resultCode is not used; the grant is checked
    * again directly. If it is granted and a pair is pending, the storage stage runs; otherwise the
    * pair is dropped.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               applyRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            }
         }
         else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
    */
   private String getSetTypeLabel(int type) {
      int rc = 0;

      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         rc = R.string.ringtone;
         break;

      case RingtoneManager.TYPE_NOTIFICATION:
         rc = R.string.notification_sound;
         break;

      case RingtoneManager.TYPE_ALARM:
         rc = R.string.alarm_sound;
         break;

      default:
         throw new IllegalArgumentException("Invalid type: " + type);

      }

      return getString(rc);
   }

   /**
    * Checks, in order, that external storage is mounted, that there is a playlist, that the index
    * is valid, that the item is not live and, for the ringtone type only, that there is phone
    * service. It then hands the item, folder and type to SetRingtoneService. Each failed check
    * shows a long toast naming the reason.
    */
   private void setRingtone(int selection, int type) {
      String state = Environment.getExternalStorageState();

      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
      }
      else {
         Playlist p = playlist;
         if (p != null) {
            AudioItem item = p.isValidIndex(selection) ? p.getItem(selection) : null;
            if (item != null) {
               if (item.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", p.folder);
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
   }

   /**
    * Records statusText even when the view is not found. The view is looked up lazily because
    * playTrack and onStop null the cached reference.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Cached after the first successful lookup, like the total-time view below.
    */
   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   private void setTotalTimeText(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Marks index as current, gives the playlist to the service and sends the play intent with that
    * index. Without an adapter row for index nothing is sent, although the current index has
    * already moved.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            // When not bound, binds with the same play intent, and onServiceConnected then
            // refreshes the bar. Otherwise the bar is refreshed right away.
            if (!serviceBound) {
               final Intent bindIntent = intent;

               bindRequested = true;
               this.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               refreshPlayerState();
            }
         }
      }
   }

   /**
    * Negative positions are ignored.
    */
   @Override public void onItemClick(int i) {
      if (i < 0) { return; }

      playTrack(i);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
    * share), and its item id carries the row index for onContextItemSelected to read back. An
    * invalid index produces an empty menu.
    */
   @Override public void onCreateContextMenu(ContextMenu menu, int index) {
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }

      AudioItem item = playlist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneService()) {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Reads the row index from the item id and the action from the group id.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();

      // The item is stored for onPrepareDialog, which starts the fetch when progress dialog 3 is
      // shown.
      if (groupId == 6) { // track info
         if (playlist != null) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
               selected.type.isLive();
               trackInfoItem = selected;
               showDialog(3);
            }
         }
         return true;
      }

      switch (groupId) {
      // Groups 1 to 3 check the settings permission first, then the storage permission. Each stage
      // may stop at a dialog and resume from its callback.
      case 1:
         if (ringtoneEnabled) {
            if (canWriteSettings()) {
               applyRingtoneWithPermission(1, index);
            }
            else {
               requestWriteSettingsPermission(1, index);
            }
            return true;
         }
         break;

      case 2:
         if (notificationEnabled) {
            if (canWriteSettings()) {
               applyRingtoneWithPermission(2, index);
            }
            else {
               requestWriteSettingsPermission(2, index);
            }
            return true;
         }
         break;

      case 3:
         if (alarmEnabled) {
            if (canWriteSettings()) {
               applyRingtoneWithPermission(3, index);
            }
            else {
               requestWriteSettingsPermission(3, index);
            }
            return true;
         }
         break;

      // Shares the item's description as plain text, falling back to the app-name text when the
      // description is empty.
      case 4:
         if (shareEnabled) {
            Intent shareIntent = null;

            if (playlist != null) {
               AudioItem selected = playlist.getItem(index);
               if (selected != null) {
                  String text = describeItem(selected);
                  String shareText = text.length() == 0
                                     ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               }
               else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
               startActivity(shareIntent);
               return true;
            }
         }
         break;

      // Builds a play intent for this track and playlist, wraps it in a PendingIntent, and gives
      // it to the cache service as the autoplay intent for the download. Separate IdGenerator
      // request codes keep the two PendingIntents from matching each other or earlier ones, since
      // PendingIntent equality ignores extras.
      case 11: // download and play
         if (playlist != null) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
               int requestCode = IdGenerator.next();
               Playlist p = playlist;
               String title = selected.title;

               Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
               playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
               if (p != null) {
                  playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", p.id);
               }
               playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                   Audio574691_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
               }

               Intent loadIntent = Audio574691_PlaylistManager.createLoadIntent(this, "Audio574691_playlist.json");
               playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

               PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               // A null PendingIntent ends the action with a toast, before any download starts.
               if (autoplayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               // A bound cache service is called directly; otherwise the same request is sent as a
               // DOWNLOAD intent with the autoplay extras.
               if (audioCacheService != null) {
                  audioCacheService.download(selected.url, false, true, autoplayIntent);
               }
               else {
                  Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                                     null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
                  downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
               }

               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
         }
         break;

      // Queues a download without playing; only cacheable items that are not live qualify.
      case 12: // download
         if (playlist != null) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
               if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(selected.url);
                  return true;
               }

               Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                                  null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
               downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
               startService(downloadIntent);
               return true;
            }
         }
         break;

      // Needs a bound cache service.
      case 13: // cancel download
         if (playlist != null && audioCacheService != null) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
               audioCacheService.cancelDownload(selected.url);
               return true;
            }
         }
         break;

      case 14:
      case 15:
         playTrack(index);

         getEventName();
         getActivityTitleForAnalytics();
         return true;

      // Pause and stop act only on the row that is the current track, and only while the service's
      // list matches ours.
      case 16: // pause
         if (audioService != null && playlist != null
             && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
         }
         break;

      case 17: // stop
         if (audioService != null && playlist != null
             && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
         }
         break;

      // On the current track the service seeks to 0 and the cached progress is reset too. Any
      // other row only has its stored progress reset, which needs the cache service. The list is
      // redrawn so the rows show the change.
      case 18: // restart from the beginning
         if (audioService != null && playlist != null) {
            boolean changed = false;

            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.urlAt(index), 0);
               }
               changed = true;
            }
            else if (audioCacheService != null) {
               audioCacheService.setProgress2(playlist.urlAt(index), 0);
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

      case 19: // delete cached file
         if (playlist != null) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteCache(selected.url);
                  return true;
               }

               Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
               startService(deleteIntent);
               return true;
            }
         }
         break;

      default:
         return super.onContextItemSelected(item);
      }

      // A known group whose feature is off or whose checks failed still returns true, which
      // consumes the selection.
      return true;
   }

   /**
    * Pins share to the action bar or removes it, and keeps the refresh item only when the playlist
    * can be refreshed. A spinner requested earlier starts once the refresh item exists.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareInMenu) {
         // find the share menu item
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         // find the refresh menu item
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override public void onBackPressed() {
      super.onBackPressed();
   }

   @Override protected void onUserLeaveHint() {
   }

   /**
    * Checks the shuffle and repeat submenu items from the persisted modes each time the menu
    * opens.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      // check shuffle menu item with active setting or default to "off"
      MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
      if (shuffleOptions != null) {
         SubMenu sm = shuffleOptions.getSubMenu();
         if (sm != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            MenuItem item = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      // check repeat menu item with active setting or default to "off"
      MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
      if (repeatOptions != null) {
         SubMenu sm = repeatOptions.getSubMenu();
         if (sm != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int resId = 0;

            switch (mode) {
            default:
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

            MenuItem item = sm.findItem(resId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items the activity handles return true. The shuffle items set result to false after applying
    * the mode, so super also receives them. The repeat items need a playlist.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = true;

      switch (item.getItemId()) {
      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }
         else {
            result = false;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }
         else {
            result = false;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         }
         else {
            result = false;
         }
         break;

      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         result = false;
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         result = false;
         break;

      case R.id.refresh:
         // The list position is saved first so the refreshed view returns to it.
         savePlaylistState();
         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
         break;

      case R.id.share:
         // Prefers the service's current track: the listening_to text for its title, then a space
         // and the URL when it is a stream. Example: title T on a stream gives the listening_to
         // text for T followed by the URL. Without a track it describes the playlist's current
         // item, and the app name is the last fallback.
         String trackTitle = "";

         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               trackTitle = getString(R.string.listening_to, title);
            }

            AudioItem item1 = audioService.getCurrentItem();
            if (item1 != null && item1.isStream()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }
               trackTitle += item1.url;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            trackTitle = describeItem(item1);
         }

         if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

         startActivity(shareIntent);
         break;

      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;

      case R.id.stop:
         if (audioService != null) {
            String action = audioService.getStopAction();
            startService(new Intent(action, null, this, audioService.getClass()));
         }
         break;

      default:
         result = false;
      }

      if (!result) {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   /**
    * Pause shows only when isPlaying is true and the service plays our playlist; otherwise play
    * shows. Both buttons are looked up lazily.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPause = isPlaying && isCurrentPlaylistPlaying();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Routes the player bar buttons. Play hands our list to the service and starts the current
    * index, or 0 without a playlist. Pause and stop go straight to the service.
    */
   @Override public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               String action = audioService.getPlayAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               String action = audioService.getPauseAction();
               startService(new Intent(action, null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               String action = audioService.getStopAction();
               startService(new Intent(action, null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays our list. Otherwise they move
            // the list's own current index and redraw without starting playback.
            if (isCurrentPlaylistPlaying()) {
               String action = audioService.getPrevAction();
               startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Audio574691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               String action = audioService.getNextAction();
               startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Audio574691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // state.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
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
      } // if v not null
   }

   /**
    * Loads the ad into contentAdLayout when the base class signals a delayed load.
    */
   @Override public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);

      AdManager.load(this, ll);
   }

   /**
    * Null and empty messages are ignored.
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
    * A primaryColor of -1 means no swatch color and leaves the bar background unchanged. The dark
    * color always goes to applyThemeColors, where -1 means use the toolbar theme.
    */
   @Override protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
      if (primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout indicatorLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (indicatorLayout != null) {
            indicatorLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      applyThemeColors(primaryDarkColor);
   }

   /**
    * Sets activeColor from the dark swatch, or from the toolbar theme's primary color when dark is
    * -1. inactiveColor is the theme's tint derived from it. The active color goes to the transport
    * controls and clocks, the inactive color to the shuffle and repeat indicators.
    */
   private void applyThemeColors(int dark) {
      if (dark == -1) {
         int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (resId != 0) {
            int c = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, resId));
            activeColor = c;
         }
      }
      else {
         activeColor = dark;
      }

      inactiveColor = activeColor;
      int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
         int c = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resId), activeColor);
         inactiveColor = c;
      }

      ImageView view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      view = (ImageView)findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }

   /**
    * Makes the label visible after stopping so it is not left hidden mid-blink; this needs the
    * label to have been found.
    */
   private void stopBlinking() {
      if (blinkHandler != null && currentTimeView != null) {
         blinkHandler.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking() {
      if (blinkHandler != null) {
         blinkHandler.start();
      }
   }

   /**
    * Binds the audio service once per start and registers the three receivers; onStop undoes both.
    * The bar is reset at once, before the connection callback fills in the service state.
    */
   @Override protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindRequested stays true until onStop unbinds, so a second start before onServiceConnected
      // does not bind twice.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         final Intent bindIntent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

         this.bindService(bindIntent,
                          serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are created only when null; onStop unregisters and nulls them, so each start
      // registers fresh ones. localBroadcastManager is set in onCreate, which runs before onStart.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
         filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
         filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
         filter.addAction("com.brinomex.zike.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlayerState();
   } // onStart()

   /**
    * Rebuilds the player bar from the service. With our playlist in the service, it enables the
    * bar, takes the duration and position, restores the title if only the placeholder shows, polls
    * while playing and attaches a seek listener. Otherwise everything resets to zero with the
    * no_track title.
    */
   private void refreshPlayerState() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               int duration = audioService.getDuration();

               seekBar.setMax(duration);

               // A real title already on screen is kept; only a missing view or the placeholder
               // text is replaced.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               duration = audioService.getDuration();
               setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                       boolean fromUser) {
                  // Only user drags seek, because setProgress calls from polling and broadcasts
                  // also reach this callback with fromUser false. The service seeks only while it
                  // still plays our list, but the clock follows the drag either way.
                  if (fromUser) {
                     if (audioService != null) {
                        // ignore progress if the audio service is running but is currently playing another playlist
                        if (isCurrentPlaylistPlaying()) {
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

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         }
         else {
            seekBar.setEnabled(false);

            seekBar.setProgress(0); // reset seek bar to zero

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // recyclerView is set in onCreate, which runs before any caller.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The dialog work is posted to handler so it runs on the UI thread whichever thread calls this.
    * The task and item are cleared first so a later recreation does not restart the fetch. The
    * progress dialog is removed rather than dismissed, so the next request creates it anew.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override public void run() {
               removeDialog(3); // dialog awaiting track info (progress)

               setTrackInfo(item, info);

               trackInfoScrollY = 0;

               showingTrackInfo = true;

               showDialog(2); // track info dialog

               isNewHtml(item.url);
            }
         });
      }
   }

   /**
    * Builds the dialog text. With stream info, the title gets the current song after two line
    * separators, followed by lines for status, listener counts and bitrate. ShoutcastInfo.empty()
    * is compared by reference, so only that exact instance counts as no info. Artist, album and
    * year are set blank here, which hides those sections.
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
      String t;
      if (info != null && info != ShoutcastInfo.empty()) {
         final String nl = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
         t = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
             + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                         Integer.valueOf(info.uniqueListeners)) + nl
             + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl
             + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl
             + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
      }
      else {
         trackInfoTitle = item.title;
         t = "";
      }
      trackInfoShoutcast = t;

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";

      trackInfoDescription = item.description;
   }

   @Override protected boolean isToolbarEnabled() { return true; }

   @Override protected boolean isDetailActivity() { return false; }

   /**
    * Delegates to the shared checker with the "material" key.
    */
   @Override protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio574691_activity_title);
   }

   @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
    * cache syncing. It then unbinds and unregisters what onStart set up and drops the cached views
    * so they are looked up again.
    */
   @Override protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio574691_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds only after a successful connection, and resets bindRequested with it so the next
      // onStart may bind again.
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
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

      trackTitleView = null;
      seekBar = null;

      if (blinkHandler != null) {
         blinkHandler.stop();
      }

      stopRefreshSpinner();

   } // onStop()

   /**
    * After a stop, an expandable playlist is re-expanded if the manager last expanded it, or
    * reloaded from the file with a one-day maximum age (86400000 ms) if it was saved. Other
    * statuses leave it alone.
    */
   @Override protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.reset();

         PlaylistStatus status = Audio574691_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   } // onRestart()

   /**
    * Cancels any info fetch and drops the service reference before the base class tears down.
    */
   @Override protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Saves the pending info item, the dialog text, the spinner and refresh flags and the bar
    * title. The scroll offset is read from the open dialog at save time.
    */
   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View controls = trackInfoView.findViewById(R.id.scrollview);
         if (controls != null) {
            trackInfoScrollY = controls.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * State is restored in onCreate instead, from the same bundle.
    */
   @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Builds the screen in order: the broadcast manager used by onStart, the controls stub, the
    * button listeners, the list, the restored state and the auto-play request. Last, the playlist
    * is either requested from the manager or built directly from resources.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio574691_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated controls keep the id from their layout.
        stub.setInflatedId(-1);
        View inflated = stub.inflate();
        if (inflated == null) {
          stub.setVisibility(View.GONE);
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

      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.next);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // A fixed size lets RecyclerView skip a layout pass when the adapter's contents change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = AppInfo.getAccentColor(this);
      }

      // true when the track info dialog was showing or being fetched before the restart
      boolean restoringTrackInfo = false;

      if (savedInstanceState != null) {
         // Restoring covers both an open info dialog and a pending fetch.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         restoringTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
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
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // did we request to be auto-started at a particular track?
      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent, meaning no auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Starts false on each creation.
      reloadPending = false;

      // if playlistmanager is loading or expanding, ignore any load options
      // for now and let it load when it's finished receiver
      if (!Audio574691_PlaylistManager.isLoadingOrExpanding(this)) {
         // Decides from the type and file arrays whether the manager must expand them.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio574691_track_types, R.array.Audio574691_track_files);

         if (playlistExpandable) {
            // The playlist is loaded with a day's maximum age, or with 0 when track info is being
            // restored; loading invokes expansion if nothing was loaded.
            needRefreshAction = true;

            // load the playlist on startup; it will invoke expansion if no playlist was loaded
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else {
            // The playlist is built synchronously from the four resource arrays with the persisted
            // modes and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.key = "Audio574691/playlist_1014689_794668_574691";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio574691_track_files,
                  R.array.Audio574691_track_titles, R.array.Audio574691_track_descriptions,
                  R.array.Audio574691_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();

            resourceExpander.playlistId = getClass().getName();

            playlist = resourceExpander.build();

            refreshPlaylistView();
         }
      }
      else {
         // While the manager is busy, a fresh start works out the flags itself, and a recreation
         // keeps the restored ones. The spinner reflects an expansion already running, whose
         // result arrives through PlaylistManagerReceiver.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574691_track_types, R.array.Audio574691_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio574691_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);

      AdManager.load(this, ll);

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // Applies the theme colors before any swatch arrives; onToolbarSwatchReady may recolor
      // later.
      applyThemeColors(-1);

   }// onCreate()

   /**
    * Marks that the instance is being retained; onPause clears the flag.
    */
   @Override public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Formats an item for sharing: the title with album, artist and year in parentheses, skipping
    * empty ones, plus the URL for streams. Without a title only the URL is used. Example: title T,
    * album A, artist R and no year give "T (A, R)". The result is always wrapped in the
    * listening_to string.
    */
   private String describeItem(AudioItem item) {
      String result = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            String t = item.title;
            String a = item.album;
            String r = item.artist;
            String y = item.year;
            final boolean validAlbum = a != null && a.length() > 0;
            final boolean validArtist = r != null && r.length() > 0;
            final boolean validYear = y != null && y.length() > 0;
            if (validAlbum || validArtist || validYear) {
               t += " (";
               if (validAlbum) {
                  t += a;
                  t += validArtist ? ", " + r : "";
                  t += validYear ? ", " + y : "";
               }
               else if (validArtist) {
                  t += r;
                  t += validYear ? ", " + y : "";
               }
               else {
                  t += validYear ? y : "";
               }
               t += ")";
            }
            result = item.isStream() ? t.length() > 0 ? t + " " + item.url : item.url : t;
         }
         else if (item.url != null && item.url.length() > 0) {
            result = item.url;
         }
      }
      return getString(R.string.listening_to, result);
   }

   /**
    * Dialog 2 shows track info in a newly inflated layout kept in trackInfoView, and closing it
    * either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
    * it while a fetch runs cancels the fetch and removes the dialog.
    */
   @Override protected Dialog onCreateDialog(int id) {
      switch (id) {
      case 2:
         LayoutInflater lif = LayoutInflater.from(this);
         trackInfoView = lif.inflate(R.layout.audio_track_info, null);

         return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int button) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         }).create();

      case 3:
         ProgressDialog pd = new ProgressDialog(this);
         pd.setMessage(getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         return pd;

      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2, copies the stored text into its sections and hides any empty section along with
    * its heading and line. For dialog 3, starts the fetch for trackInfoItem by the stream, asset
    * or remote path.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                             trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // use scrollview so if it's too long user can scroll
                  final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scroll != null) {
                     // Posted so the scroll runs after layout, when the description's height is
                     // known.
                     scroll.post(new Runnable() {
                        @Override public void run() {
                           scroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         final AudioItem au = trackInfoItem;

         if (au != null) {

            // A live item is fetched only when isNewHtml accepts its URL; otherwise the info
            // dialog opens at once with empty stream info.
            if (au.type.isLive()) {
               if (isNewHtml(au.url)) {
                  trackInfoItem = au;

                  Audio574691StreamInfoListener listener = new Audio574691StreamInfoListener(this, au);
                  Fetcher task = new Fetcher(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { au.url });
               }
               else {
                  showTrackInfo(au, ShoutcastInfo.empty());
               }
            }
            else { // not live...
               trackInfoItem = au;

               Audio574691TrackInfoListener listener = new Audio574691TrackInfoListener(this, au);

               if (au.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     String file = au.url;
                     // The asset path joins the playlist folder and the file with '/' when a
                     // folder is set. Example: folder f and file a.mp3 give f/a.mp3.
                     String dir = playlist != null ? playlist.folder : null;
                     String path = dir != null && !"".equals(dir) ? dir + "/" + file : file;
                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  }
                  catch (IOException ioe) {
                     // An asset that cannot be opened clears the pending fetch and posts the
                     // fallback runnable for this item.
                     ioe.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;

                     if (handler != null) {
                        handler.post(new Audio574691TrackInfoFallback(this, au));
                     }
                  }
               }
               else { // it's not live, it's not an asset, so we assume it's remote...
                  TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { au.url });
               }
            }
         }
         else {
            // With no pending item, the failure runnable is posted instead.
            if (handler != null) {
               handler.post(new Audio574691TrackInfoFailure(this));
            }
         }
      }
   }

   /**
    * If the menu item exists, the spinner view replaces its icon; before the menu exists the
    * request is remembered in refreshInProgress.
    */
   private void startRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
         refreshInProgress = false;
      }
      else {
         refreshInProgress = true;
      }
   }

   /**
    * Removes the spinner view and clears any remembered request.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }

      refreshInProgress = false;
   }

   /**
    * Saves the list position and playback state each time the screen leaves the foreground.
    */
   @Override protected void onPause() {
      super.onPause();

      savePlaylistState();

      retainingInstance = false;
   }

   @Override protected void onResume() {
      super.onResume();
   }

}
