/*
 * Drives a playlist screen that shows tracks in a RecyclerView through TrackListAdapter and hands
 * playback to AudioService by binding to it and sending it play, pause, stop, previous and next
 * intents. Loading, expanding and saving the playlist run in Audio574662_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist object for
 * both this screen and the service. Playback state, position and now-playing text arrive the same
 * way through AudioServiceReceiver and are copied into the seek bar, time labels, title and
 * play/pause buttons. The service binding and the three local receivers are set up in onStart and
 * torn down in onStop, and audioService stays null until the binding connects. Context menus show
 * track info in a dialog, drive AudioCacheService downloads, share a track, or set it as a
 * ringtone, notification or alarm sound after a permission round trip.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so row taps land in onItemClick and long-presses in onCreateContextMenu
 * and onContextItemSelected.
 */
public class Audio574662 extends AndromoActivity
   implements View.OnClickListener,
      TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
   private static boolean analyticsEnabled = true;
   /**
    * Static, so one checker serves every instance; only isParentReachable uses it.
    */
   private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
   /**
    * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
    * controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
    * string to decide whether the title may be overwritten.
    */
   private String statusText;
   /**
    * Filled by audioServiceConnection when the binding connects and cleared in onDestroy;
    * onServiceDisconnected leaves it set and only clears serviceBound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Filled by cacheServiceConnection; when it is null the download and delete menu actions fall
    * back to starting AudioCacheService with an intent instead.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background cache sync task; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheTask;
   /**
    * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the fields and
    * by onSaveInstanceState to read the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info dialog; saved on recreation and reapplied by a posted
    * scrollTo, reset to 0 when new info is shown.
    */
   int trackInfoScrollY;
   /**
    * These six strings are written by fillTrackInfo, saved and restored with the instance state,
    * and shown by onPrepareDialog; an empty one hides its whole section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being looked up while progress dialog 3 is up; it is saved as
    * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
    */
   AudioItem pendingTrackItem;
   /**
    * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and cleared by showTrackInfo.
    */
   TrackInfoTask metadataTask;
   /**
    * Compared with a track URL by isNewBadHtml and saved and restored with the instance state;
    * volatile so writes from another thread are seen on the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources need expanding by the playlist manager; then the playlist lives
    * in a JSON file that is loaded on create and restart and saved on stop.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the service and the playlist are available; onCreate
    * clears it and onServiceConnected and refreshAdapter consume it.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean resumingFromConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh-spinner request made before the refresh menu item existed, so
    * onCreateOptionsMenu can start the spinner once it does.
    */
   private boolean progressWhenReady;
   /**
    * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
    * false.
    */
   private boolean needRefreshAction;
   /**
    * True while track-info dialog 2 is meant to be showing; both dialog buttons clear it, and
    * onCreate passes a max age of 0 to loadPlaylist when it was set.
    */
   boolean showingTrackInfo;
   /**
    * This screen's playlist; after onServiceConnected finds a matching service playlist the two
    * fields refer to the same object, so index changes are shared.
    */
   private Playlist playlist;
   private CacheBinding cacheServiceConnRef;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet set; onCreate fills it once and the share actions pass it to
    * AppInfo.getAppName.
    */
   int appNameResId = -1;
   /**
    * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission dialog or
    * settings screen; -1 in both means nothing is pending, and every completed or refused attempt
    * resets them.
    */
   private int pendingSoundType = -1;
   private int pendingTrackPosition = -1;
   /**
    * Read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast, so quick mode changes replace the text shown rather than
    * stacking toasts.
    */
   private Toast toast = null;
   /**
    * Both tints start at the same value; applyThemeColors replaces them, using the active one for
    * buttons and labels and the inactive one for shuffle and repeat when they are off.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   private boolean serviceBound = false;
   /**
    * Keeps onStart from calling bindService again while a bind is still in flight; onStop resets
    * it together with serviceBound after unbinding.
    */
   private boolean bindingPending = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Flipped on each blinker tick to alternate the current-time label between shown and hidden.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the UI thread, so posted work runs there;
    * track-info results and fallbacks go through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
    * once the service and playlist are ready and then reset to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * On connect, takes the service, redraws the controls, then reconciles playlists: a non-empty
    * service playlist that matches this one is adopted so both share one object and current index;
    * a missing or empty service playlist is replaced by this one; a non-empty different one is
    * left alone. Any pending autoplay then runs.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder)
      {
         // The binder must be a ServiceBinder; the null checks further down still guard against
         // audioService being null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;

         // Controls are drawn before the playlists are reconciled, so they reflect what the
         // service is already doing.
         bindPlayerUi();

         // A paused session of this playlist makes the current-time label blink to show the pause.
         if (audioService != null && isPlayingThisPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startTimeBlink();
         }

         if (playlist != null && audioService != null)
         {
            Playlist otherPlaylist = audioService.getPlaylist();

            if (otherPlaylist != null && otherPlaylist.size() != 0)
            {
               // Adopting the service's object instead of pushing this one keeps the service's
               // current index and playback state intact.
               if (playlist.matches(otherPlaylist))
               {
                  // Keep the service's playlist
                  playlist = otherPlaylist;
                  // startIndex 0 plus setAutoPlay(false) is the same pair used wherever a playlist
                  // is handed to the service.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // The adapter is repointed so the rows draw from the adopted object.
                  TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(otherPlaylist);
                  }
               }
            }

            else
            {
               // Let service know about new track list
               audioService.setPlaylist(playlist);
               // The service had no tracks, so it receives this screen's playlist with the same
               // reset of start index and autoplay.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // see if an autoplay is pending
            if (autoPlayTrack >= 0)
            {
               // A specific track from the launching intent takes priority over the generic
               // pending autoplay, and both are cleared so neither fires twice.
               playTrack(autoPlayTrack);

               autoPlayTrack = -1;
               autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
               // No specific track was requested, so a pending autoplay starts from the first
               // track.
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Indicators are redrawn because the getters can fall back to the service's modes, which
         // only now exist.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };
   /**
    * On connect, the cache service first selects the shared cache file and then merges this
    * activity's own cache file into it, in that order.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;

         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio574662_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheServiceConnRef = null;
      }
   };
   /**
    * Each tick toggles the current-time label; with the flag starting false the very first tick
    * hides it; stopTimeBlink makes it visible again.
    */
   private Blinker timeBlinker = new Blinker(new Runnable()
   {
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
   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // Once onStop nulls seekBar or the service is gone, the runnable does nothing and does
         // not reschedule, ending the chain.
         if (audioService != null && seekBar != null)
         {
            int position = audioService.getPosition();

            // -1 means the position is unknown; ProgressBar clamps -1 to its minimum and the label
            // shows 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }

            else
            {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            // The update reschedules itself only while playing, so a pause ends the chain;
            // bindPlayerUi restarts it when playback resumes.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(Audio574662.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Static helpers let other classes call the private showTrackInfo and reset the track-info
    * state of a given activity; each reset helper returns the value it stored.
    */
   static void showStreamTrackInfo(Audio574662 activity, AudioItem item, ShoutcastInfo info)
   {
      activity.showTrackInfo(item, info);
   }
   static int resetTrackInfoScroll(Audio574662 a) { a.trackInfoScrollY = 0; return 0; }
   static AudioItem clearPendingItem(Audio574662 a) { a.pendingTrackItem = null; return null; }
   static TrackInfoTask clearTrackInfoTask(Audio574662 a) { a.metadataTask = null; return null; }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions such as RecyclerView.NO_POSITION are ignored.
      if (position < 0)
         return;

      // playTrack also hands the whole playlist to the service and starts it.
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The menu group encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    * the item id carries the row position, so onContextItemSelected can find the track again.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);

      if (item != null)
      {
         // Track info is offered only when the row has an item; the sound and share entries are
         // added either way, and onContextItemSelected checks the item again.
         menu.setHeaderTitle(item.title);

         // Context menu item to show track info
         menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }

      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs telephony; hasPhone is false only when a TelephonyManager exists
      // and reports no phone type.
      if (ringtoneMenuEnabled && hasPhone())
         menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
         menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
         menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
         menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio574662_activity_title);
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
      return activityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 comes from requestWriteSettingsPermission; the result code says nothing about
    * the grant, so the permission is checked again on return.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // requestSetAsSound stores the pending values again and goes on to the
            // storage-permission step.
            if (pendingSoundType != -1 && pendingTrackPosition != -1)
               requestSetAsSound(pendingSoundType, pendingTrackPosition);
         }

         else
         {
            // The user came back without granting, so the pending request is dropped.
            pendingSoundType = -1;
            pendingTrackPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         switch (view.getId())
         {
            case R.id.play:
            {
               // Play always re-hands the whole playlist to the service and asks it to play the
               // playlist's current index, 0 when there is no playlist; nothing happens before the
               // service connects.
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;

                  Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                  playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", currentIndex);
                  playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                  startService(playIntent);

                  getEventName();
                  getActivityTitleForAnalytics();
               }

               break;
            }
            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(pauseIntent);
                  return;
               }
               break;
            }
            case R.id.stop:
            {
               if (audioService != null)
               {
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(stopIntent);
                  return;
               }
               break;
            }
            case R.id.prev:
            {
               // Only when the service is playing this playlist does it step to the previous
               // track; otherwise only the local index moves and the rows redraw, with no playback
               // started.
               if (isPlayingThisPlaylist())
               {
                  Intent previousIntent = new Intent(audioService.getPrevAction(), null, this,
                     audioService.getClass());

                  startService(previousIntent);
               }

               else if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }

               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.next:
            {
               if (isPlayingThisPlaylist())
               {
                  Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass());

                  startService(nextIntent);
               }

               else if (playlist != null)
               {
                  // MANUAL is passed as the reason for advancing the local index when the service
                  // is playing something else.
                  playlist.advance(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }

               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.indicator_shuffle:
            {
               // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
               Playlist.ShuffleMode mode = getShuffleMode();

               if (mode == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
               }

               else
               {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
               }

               break;
            }
            case R.id.indicator_repeat:
            {
               // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
               // new mode.
               Playlist.RepeatMode mode = getRepeatMode();

               switch (mode)
               {
                  case OFF:
                  {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                     break;
                  }
                  case ONE_TRACK:
                  {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                     break;
                  }
                  case ALL_TRACKS:
                  {
                     setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                     break;
                  }
               }

               break;
            }
         }
      }
   }

   /**
    * Groups 1 to 4 and 6 come from onCreateContextMenu with the row position as item id; groups 11
    * to 19 are handled in the default branch and are not added by onCreateContextMenu.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();

      // Menu items added without an id do not belong to the track rows and go to the superclass.
      if (itemId == -1)
      {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();

      if (groupId == 6)
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null)
            {
               audioItem.type.isLive();
               // pendingTrackItem must be set before showDialog(3), because onPrepareDialog for
               // dialog 3 reads it to start the lookup.
               pendingTrackItem = audioItem;

               showDialog(3);
            }
         }

         return true;
      }

      switch (groupId)
      {
         case 1:
         {
            if (ringtoneMenuEnabled)
            {
               // Setting a system sound needs write-settings access; without it the user is asked
               // to grant it, and onActivityResult resumes the request.
               if (canWriteSettings())
                  requestSetAsSound(1, itemId);

               else
                  requestWriteSettingsPermission(1, itemId);
            }

            break;
         }
         case 2:
         {
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
                  requestSetAsSound(2, itemId);

               else
                  requestWriteSettingsPermission(2, itemId);
            }

            break;
         }
         case 3:
         {
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
                  requestSetAsSound(3, itemId);

               else
                  requestWriteSettingsPermission(3, itemId);
            }

            break;
         }
         case 4:
         {
            if (shareMenuEnabled)
            {
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     // The share text is built from the tapped row, not from what the service is
                     // playing.
                     String nowPlaying = buildNowPlayingText(audioItem);

                     if (nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.listening_to,
                           AppInfo.getAppName(this, appNameResId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }
         default:
         {
            switch (groupId)
            {
               case 11:
               {
                  // Download the track and play it when done
                  if (playlist == null)
                     return true;

                  // Only tracks that are cacheable and not live streams can be downloaded;
                  // anything else is ignored and still reports the item as handled.
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive())
                     return true;

                  // Each PendingIntent gets its own request code because PendingIntents ignore
                  // extras when compared, so a reused code would hand back an earlier intent with
                  // its old extras.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  // The play intent carries track index, playlist id, the manager's action prefix,
                  // the title and a nested load intent, so the service can rebuild the playlist
                  // from the JSON file when the download finishes and the intent fires.
                  Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this,
                     AudioService.class);

                  playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                  if (currentPlaylist != null)
                  {
                     playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio574662_PlaylistManager.getActionPrefix());

                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
                  }

                  Intent loadPlaylistIntent = Audio574662_PlaylistManager.createLoadIntent(
                     this, "Audio574662_playlist.json");

                  playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                  // The cache service fires this intent after the download completes to start
                  // playback of the row.
                  PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                  if (pendingPlayIntent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // A connected cache service is called directly; otherwise AudioCacheService is
                  // started with an equivalent download intent carrying the autoplay intent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
                  }

                  else
                  {
                     Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                     downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                     startService(downloadIntent);
                  }

                  break;
               }
               case 12:
               {
                  // Queues a download without playback, through the connected cache service or,
                  // failing that, a download intent with AUTOPLAY false.
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);

                     if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.enqueueDownload(audioItem.url);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                     }
                  }

                  return true;
               }
               case 13:
               {
                  // Cancelling needs the connected cache service; without it the request is
                  // silently dropped.
                  if (playlist != null && audioCacheService != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);

                     if (audioItem != null)
                     {
                        audioCacheService.cancelDownload(audioItem.url);
                     }
                  }

                  return true;
               }
               // Both groups simply play the tapped row.
               case 14:
               case 15:
               {
                  playTrack(itemId);
                  break;
               }
               case 16:
               {
                  // Pause and stop act only when the row is the service's current track in a
                  // playlist that matches this one, so they never touch a different session.
                  if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                     startService(pauseIntent);
                  }

                  return true;
               }
               case 17:
               {
                  if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                     startService(stopIntent);
                  }

                  return true;
               }
               // When the row is the service's current track, playback seeks to 0 and its saved
               // cache progress is zeroed; for any other row only the saved progress is zeroed,
               // which needs the cache service.
               case 18:
               {
                  // Restart the track from the beginning
                  if (audioService != null && playlist != null)
                  {
                     boolean updated = false;

                     if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                     {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                           audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        }

                        updated = true;
                     }

                     else if (audioCacheService != null)
                     {
                        audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        updated = true;
                     }

                     // Rows redraw only when something was changed, so the progress display picks
                     // up the reset.
                     if (updated)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }

                  return true;
               }
               case 19:
               {
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);

                     if (audioItem != null)
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.deleteCache(audioItem.url);
                           return true;
                        }

                        // Without a connected cache service, deletion is requested by starting
                        // AudioCacheService with a delete intent.
                        Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);

                        startService(deleteIntent);
                     }
                  }

                  return true;
               }
               default:
               {
                  // Unknown groups go to the superclass, which decides whether they are handled.
                  return super.onContextItemSelected(item);
               }
            }

            // Reached only by the cases that break rather than return, namely 11, 14 and 15.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         }
      }

      // Reached by groups 1 to 4, which always report the item as handled.
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be obtained before onStart, which registers the three receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio574662_activity_title);

      // The music controls are inflated from a ViewStub; NO_ID as inflated id lets the inflated
      // root keep the id from its own layout.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);

         View inflatedView = viewStub.inflate();

         if (inflatedView == null)
            viewStub.setVisibility(View.GONE);
      }

      // Play and pause are cached in fields because updatePlayPauseButtons toggles their
      // visibility on every state change.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);

      if (button != null)
         button.setOnClickListener(this);

      // The layout must contain the recycler; the methods below use it without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1)
         appNameResId = AppInfo.getAccentColor(this);

      boolean gettingTrackInfo;

      // gettingTrackInfo is true when the track-info dialog was showing or a lookup was still
      // running when the activity was recreated.
      if (savedInstanceState != null)
      {
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = gettingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingTrackItem != null)
            gettingTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         // The restored title is shown right away, before the service connects.
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      else
      {
         gettingTrackInfo = false;
      }

      // autoPlayTrack stays -1 when the launching intent has no "AutoPlayTrack" extra.
      Intent intent = getIntent();

      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      // Cleared unconditionally; nothing in onCreate sets it.
      autoPlayPending = false;

      // Three paths: manager idle and tracks expandable, load the saved JSON; manager idle and not
      // expandable, build the playlist from resources now; manager busy, only recompute the flags
      // and show the spinner if it is expanding.
      if (!Audio574662_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Whether expansion is needed is judged from the track types and files arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio574662_track_types,
            R.array.Audio574662_track_files);

         // The load uses a max age of 86,400,000 ms, one day, unless the track-info dialog was
         // showing or loading, in which case 0 is passed.
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // 24 hours = 86,400,000
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
         }

         else
         {
            // The expander is keyed and given the saved shuffle and repeat modes and the class
            // name as playlist id before the playlist is built from the four resource arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio574662/playlist_1014689_794668_574662";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                  R.array.Audio574662_track_files,
                  R.array.Audio574662_track_titles,
                  R.array.Audio574662_track_descriptions,
                  R.array.Audio574662_track_types);

            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.playlistId = getClass().getName();

            playlist = resourceExpander.build();

            // A playlist built here reaches the adapter at once, while a loaded one arrives later
            // through PLAYLIST_LOADED.
            refreshAdapter();
         }
      }

      else
      {
         // Only a fresh start lacks the restored flags, so they are recomputed from the resources
         // here.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574662_track_types,
               R.array.Audio574662_track_files);
         }

         if (Audio574662_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.load(this, adLayout);

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      if (display != null)
         displayRotation = display.getRotation();

      applyThemeColors(-1);  // color overridden upon evaluation of toolbar swatch
   }

   /**
    * Dialog 2 shows track info in a view built from audio_track_info; dialog 3 is an indeterminate
    * progress dialog shown while that info is being fetched.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog = null;

      switch (dialogId)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Managed dialogs are built once until removeDialog, so this view persists and
            // onPrepareDialog refills it on each show.
            trackInfoView = inflater.
               inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                  setView(trackInfoView).
                  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                           // Both dismissing with OK and cancelling clear showingTrackInfo so a
                           // recreated activity does not reopen the dialog.
                           showingTrackInfo = false;
                        }
                     }).
                  setOnCancelListener(new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                           showingTrackInfo = false;
                        }
                     }).create();
            break;
         }
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     // Cancelling stops the lookup and removes dialog 3 from the managed dialog
                     // cache, so the next request builds a fresh one.
                     if (metadataTask != null)
                     {
                        metadataTask.cancel(true);
                        metadataTask = null;

                        pendingTrackItem = null;

                        removeDialog(3);
                     }
                  }
               });

            dialog = progressDialog;
            break;
         }
      }

      // Ids not handled here go to the superclass.
      if (dialog == null)
         dialog = super.onCreateDialog(dialogId);

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();

      // Actionbar menu items
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // When sharing is allowed the share item is forced onto the action bar with a share icon;
      // otherwise it is removed.
      if (shareActionEnabled)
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

      // The refresh item is kept only for expandable playlists; capturing it lets the spinner
      // replace its view later.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // A spinner requested before the menu existed is started now.
         if (progressWhenReady)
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

   /**
    * Ads are loaded again into the content layout when the superclass signals a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.load(this, adLayout);
   }

   @Override
   protected void onDestroy()
   {
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      // onSaveInstanceState has already stored pendingTrackItem, so clearing it here does not lose
      // a pending lookup across recreation.
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Items left unhandled fall through to the superclass; the shuffle items set their mode and
      // still pass the item on.
      boolean handled = true;
      Intent intent;

      switch (item.getItemId())
      {
         // The scroll position is saved first, then the playlist is expanded from resources again.
         case R.id.refresh:
         {
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         // The repeat items need a playlist; without one they go to the superclass.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);

            else
               handled = false;

            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

            else
               handled = false;

            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

            else
               handled = false;

            break;
         }
         // Stop needs a connected service; without one it is ignored.
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());

               startService(stopIntent);
            }

            break;
         }
         // The share text prefers what the service is playing, then the playlist's current track,
         // then a generic line naming the app.
         case R.id.share:
         {
            String nowPlaying = "";
            AudioItem audioItem;

            // Listening to now-playing track
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0)
               {
                  // The no_track placeholder is not worth sharing, so it leaves the text empty.
                  if (!title.equals(getString(R.string.no_track)))
                     nowPlaying = getString(R.string.listening_to, title);
               }

               audioItem = audioService.getCurrentItem();

               if (audioItem != null && audioItem.isStream())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";

                  // For a stream with now-playing text T, the shared text is listening_to(T), a
                  // space, then the stream URL.
                  nowPlaying += audioItem.url;
               }
            }

            // Listening to the playlist's current track
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               audioItem = playlist.getCurrentItem();
               nowPlaying = buildNowPlayingText(audioItem);
            }

            // Falls back to listening_to with the app name when neither source gave any text.
            if (nowPlaying.length() == 0)
               nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            break;
         }
         // This action only shows a toast.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         default:
         {
            handled = false;
            break;
         }
      }

      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }

         return false;
      }

      return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Scroll position, playback state and current index are stored on every pause, so
      // refreshAdapter can restore the list position.
      savePlaylistState();

      resumingFromConfig = false;
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId)
      {
         // Fills the track-info view from the trackInfo fields; artist, album, year, shoutcast and
         // description each hide their heading, divider and text when empty.
         case 2:
         {
            // Without the flag the dialog keeps whatever it last showed.
            if (!showingTrackInfo)
               break;

            if (trackInfoView == null)
               break;

            TextView titleView;
            View headingView;
            View headingLineView;
            TextView textView;

            titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null)
            {
               String titleTxt = trackInfoTitle;

               // A track with no title shows the track_has_no_title string.
               if (titleTxt == null || titleTxt.length() == 0)
                  titleTxt = getString(R.string.track_has_no_title);

               titleView.setText(titleTxt);
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            headingLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            headingLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            headingLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            headingLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);

               if (headingLineView != null)
                  headingLineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // The description may be long, so the saved scroll offset is reapplied to the
                  // scroll view.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     Runnable runnable = new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     };
                     // Posted so it runs after layout; ScrollView clamps scrollTo to its content
                     // height, which is still zero before the dialog is measured.
                     scrollView.post(runnable);
                  }
               }
            }

            break;
         }
         // Chooses the lookup by track kind: live streams query the stream URL, assets read the
         // bundled file's tags, anything else is fetched by URL; results come back through the
         // listener classes.
         case 3:
         {
            AudioItem item = pendingTrackItem;

            if (item != null)
            {
               if (item.type.isLive())
               {
                  // isNewBadHtml is true when the URL is non-null and differs from lastBadHtml;
                  // otherwise the dialog opens at once with empty stream info.
                  if (isNewBadHtml(item.url))
                  {
                     pendingTrackItem = item;

                     Audio574662StreamInfoListener listener = new Audio574662StreamInfoListener(this, item);
                     Fetcher fetcher = new Fetcher(listener);

                     metadataTask = fetcher;
                     fetcher.execute(new String[]{item.url});
                     break;
                  }

                  showTrackInfo(item, ShoutcastInfo.empty());
                  break;
               }

               pendingTrackItem = item;

               Audio574662TrackInfoListener listener = new Audio574662TrackInfoListener(this, item);

               if (item.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  metadataTask = assetTask;

                  try
                  {
                     String assetName = item.url;
                     // Assets live under the playlist's folder when it has one, so "a.mp3" in
                     // folder "music" opens "music/a.mp3".
                     String assetFolder = playlist != null ? playlist.folder : null;

                     if (assetFolder != null && !"".equals(assetFolder))
                        assetName = assetFolder + "/" + assetName;

                     // openFd throws an IOException when the asset cannot be opened as a file
                     // descriptor, for example when it is missing or stored compressed.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                  }

                  catch (IOException e)
                  {
                     e.printStackTrace();

                     metadataTask = null;
                     pendingTrackItem = null;

                     if (handler != null)
                     {
                        // On failure the task state is cleared and a fallback runnable is posted
                        // for the item, so it runs after onPrepareDialog returns.
                        handler.post(new Audio574662TrackInfoFallback(this, item));
                     }
                  }

                  break;
               }

               TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
               metadataTask = fetchTask;
               fetchTask.execute(new String[]{item.url});
            }

            else
            {
               if (handler != null)
               {
                  // Without a pending item there is nothing to look up, so a failure runnable is
                  // posted instead.
                  handler.post(new Audio574662TrackInfoFailure(this));
               }
            }
            break;
         }
      }
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem, repeatItem, menuItem;

      shuffleItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null)
      {
         SubMenu subMenu2 = repeatItem.getSubMenu();

         if (subMenu2 != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // OFF and any mode not listed keep the repeat-off entry checked.
            int itemId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  itemId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  itemId = R.id.repeat_mode_all;
                  break;
               }
            }

            menuItem = subMenu2.findItem(itemId);

            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request codes are the sound types from requestSetAsSound (1 ringtone, 2 notification, 3
    * alarm), mapped here to RingtoneManager types; a denial just drops the request.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

            break;
         }
         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

            break;
         }
         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Pending values are cleared after every result, including codes handled by the superclass.
      pendingSoundType = -1;
      pendingTrackPosition = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists reload on restart; ads are reset first.
      if (playlistExpandable)
      {
         AdManager.reset();

         PlaylistStatus status = Audio574662_PlaylistManager.getStatus(this);

         // EXPANDED status triggers a fresh expansion; SAVED loads the JSON file with a one-day
         // max age; other statuses do nothing.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }

         else if (status == PlaylistStatus.SAVED)
         {
            // 24 hours = 86,400,000
            loadPlaylist(86400000L);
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
      // Set when a configuration change keeps the activity's instance; onPause clears it.
      resumingFromConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The pending lookup is saved only when there is one, so onCreate reads null otherwise.
      if (pendingTrackItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it shows; otherwise the last
      // stored value is kept and written out below.
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);

         if (view != null)
         {
            int scrollY = view.getScrollY();
            trackInfoScrollY = scrollY;
            savedInstanceState.putInt("TrackInfoScrollY", scrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is refreshed from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound)
      {
         // bindingPending stops a second bindService while one is still connecting;
         // BIND_AUTO_CREATE creates the service if it is not running.
         if (!bindingPending)
         {
            bindingPending = true;

            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this,
               AudioService.class);

            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
      }

      // Each receiver is registered only if not already registered; onStop unregisters them and
      // nulls the fields, so start and stop stay paired.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.brinomex.zike.broadcast.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }

      // Draws the controls now; before the service connects this shows the no-track state.
      bindPlayerUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      if (timeBlinker != null)
      {
         timeBlinker.stop();
      }

      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable)
      {
         boolean isSavingOrExpanding = Audio574662_PlaylistManager.isSavingOrExpanding(this);

         if (!isSavingOrExpanding)
            savePlaylist();
      }

      // The sync task reads activity fields, so it is cancelled once the activity is no longer
      // visible.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding only when bound avoids an IllegalArgumentException from unbindService;
      // bindingPending is reset so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(audioServiceConnection);

         serviceBound = false;
         bindingPending = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping these views ends the progress chain, and the null title view makes bindPlayerUi
      // refresh the title on the next start.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int themeColor)
   {
      // -1 means no swatch, so the controls keep their background; theme colors are reapplied
      // either way.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

         if (linearLayout != null)
         {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(themeColor);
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

   /**
    * Returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Computes the active and inactive tints and applies them to the controls; shuffle and repeat
    * start with the inactive tint until their indicators are updated.
    */
   private void applyThemeColors(int themeColor)
   {
      // -1 means: take the color from the toolbar theme
      if (themeColor == -1)
      {
         // With no toolbar theme attribute, -1 leaves activeColor at its previous value.
         int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         if (themeResId != 0)
         {
            themeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResId));
            activeColor = themeColor;
         }
      }

      else
      {
         activeColor = themeColor;
      }

      // The inactive tint defaults to the active one and is replaced by the theme's tint color
      // when a toolbar theme exists.
      inactiveColor = activeColor;

      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeResId != 0)
      {
         inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);

      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Builds "title (album, artist, year)" from whichever details are present, adds the URL for
    * streams, or uses the URL alone when there is no title; the result always goes through the
    * listening_to format.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String nowPlaying = "";

      if (audioItem != null)
      {
         String title = audioItem.title;

         if (title != null && title.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum, hasArtist, hasYear;

            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               // Track Details - (album, artist, year)
               title += " (";

               // With album "Disc", no artist and year "1999", title "Song" becomes "Song (Disc,
               // 1999)"; with only artist "Ann" it becomes "Song (Ann)".
               if (hasAlbum)
               {
                  title += album;

                  if (hasArtist)
                  {
                     title += ", " + artist;
                  }

                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }

               else if (hasArtist)
               {
                  title += artist;

                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }

               else if (hasYear)
               {
                  title += year;
               }

               title += ")";
            }

            // Streams append a space and their URL so the shared text includes the stream address.
            if (audioItem.isStream())
            {
               nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.url;
            }

            else
            {
               nowPlaying = title;
            }
         }

         else
         {
            String uri = audioItem.url;

            if (uri != null && uri.length() > 0)
            {
               nowPlaying = audioItem.url;
            }
         }
      }

      // Even an empty result is wrapped in listening_to.
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Fills the trackInfo fields for a live stream; artist, album and year are blanked so their
    * dialog sections hide.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String shoutcast;

      // The empty marker is compared by reference with ShoutcastInfo.empty().
      if (info != null && info != ShoutcastInfo.empty())
      {
         String newline = System.getProperty("line.separator");

         // With stream info, the title becomes the track title, a blank line, then the current
         // song title.
         trackInfoTitle = info.getSongTitle().length() > 0
            ? item.title + newline + newline + info.getSongTitle() : item.title;

         // Five lines: online or offline status, current and unique listeners, peak listeners,
         // maximum listeners and bitrate.
         shoutcast = new StringBuilder()
            .append(getString(info.online != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(info.peakListeners))).append(newline)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(info.maxListeners))).append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
            .toString();
      }

      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the lookup state at once, then on the UI thread closes progress dialog 3, fills the
    * fields, resets the scroll and opens dialog 2.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      metadataTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  // The progress dialog is removed before the info dialog is shown so the two
                  // never stack.
                  removeDialog(3);

                  fillTrackInfo(item, info);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);

                  isNewBadHtml(item.url);
               }
            });
      }
   }

   /**
    * SEQUENTIAL restores the shuffle icon with the inactive tint, SHUFFLE only switches to the
    * active tint, and any other mode resets to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            }
            case SHUFFLE:
            {
               color = activeColor;
               break;
            }
            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local playlist and the service's copy, redraws the indicator, stores
    * the mode name under "PLAYLIST_MODE" and shows the optional message.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         // Shuffle reorders the local playlist immediately; switching back to sequential only
         // changes the mode field.
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      else
      {
         servicePlaylist = null;
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         // The service's list is shuffled only when there is no local list or hasSameOrder reports
         // the two differ.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // commit writes synchronously, so a getShuffleMode right after reads the new value.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

      if (view != null)
      {
         int color;

         // OFF and ALL_TRACKS share the repeat icon and differ in tint; ONE_TRACK switches to the
         // repeat-one icon.
         switch (mode)
         {
            case OFF:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            }
            case ONE_TRACK:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            }
            case ALL_TRACKS:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            }
            default:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
    * mode name under "REPEAT_MODE".
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Both indicators are drawn from the stored preference modes.
    */
   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * One listener serves both buttons, so it tells them apart by the which argument; the cancel
    * listener covers back-press dismissal.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause shows only when the service is playing this playlist; exactly one of the two buttons
      // is visible.
      boolean showPause = playing && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);

         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);

         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False when the cache service is not connected or the key is empty; otherwise checks the file
    * at the path the cache service reports.
    */
   private boolean cachedFileExists(String cacheKey)
   {
      return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
         && new File(audioCacheService.getFilePath(cacheKey)).exists();
   }

   /**
    * True for any non-null URL that differs from lastBadHtml.
    */
   private boolean isNewBadHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Hands a newly loaded playlist to the service while carrying over its current track and
    * playback state; a service playing a different, non-matching list is left alone.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // When the service's list is identical to the old local one, the index step is skipped
            // and only the state is copied.
            if (!servicePlaylist.isIdentical(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }

               // Carry the service's current track over to the new playlist
               int index = servicePlaylist.getCurrentIndex();

               // The service's index is trusted only if the item there is still its current item;
               // otherwise the current item is searched in the new list, first as an item and then
               // by URL.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     // Example: the service is on index 3 but that slot no longer holds its
                     // current item; the item is found at 5 in the new list, which then gets
                     // current index 5.
                     index = newPlaylist.indexOf(currentItem);

                     if (index == -1)
                     {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  }

                  else
                  {
                     index = -1;
                  }
               }

               // An index rejected by isValidIndex, such as one not found, leaves the new
               // playlist's own index.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playbackState = audioService.getState();
         }

         // Reached also when the service has no playlist, which then simply receives the new one.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // The Toast is made once and reused, only its text changing.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Creates the adapter on first call and only swaps its playlist afterwards, restores the saved
    * scroll row, then runs any pending autoplay.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio574662));
      }

      else
      {
         TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         // "listIndex" is written by savePlaylistState; it defaults to the first row.
         int index = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());

            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so an active or paused session of this list is not restarted.
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
            {
               playTrack(autoPlayTrack);
            }

            // The requested track is consumed even when autoplay was skipped.
            autoPlayTrack = -1;
         }

         else
         {
            // With no track requested and no pending autoplay there is nothing to do.
            if (!autoPlayPending)
            {
               return;
            }

            boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
            {
               playTrack(0);
            }
         }

         // Reached only when the service and playlist exist, so the pending flag is cleared once
         // the decision was made.
         autoPlayPending = false;
      }
   }

   /**
    * Shuffle and repeat modes are stored in this named preferences file, separate from the
    * per-activity preferences used for scroll position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;

      if (prefs != null)
      {
         String modeName = prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException on a stored name that is not a mode; mode stays
         // null only when there are no preferences.
         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      // The fallback order is the local playlist, then the service, then OFF.
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;

         else if (audioService != null)
            mode = audioService.getRepeatMode();

         else
            mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode, keyed "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;

      if (prefs != null)
      {
         String modeName = prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;

         else if (audioService != null)
            mode = audioService.getShuffleMode();

         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Asks the manager to load the JSON playlist; the answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long bestTimeFrameMilliSecs)
   {
      Intent playlistManagerIntent = new Intent("com.brinomex.zike.Audio574662.PlaylistManager.action.LOAD",
         null, this, Audio574662_PlaylistManager.class);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574662_playlist.json");
      // The max age is in milliseconds; callers pass one day or 0.
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", bestTimeFrameMilliSecs);
      startService(playlistManagerIntent);
   }

   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved, or 0 when none is fully visible.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
            index = 0;

         // Per-activity preferences, read back in refreshAdapter.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", index);

               if (playlist != null)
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
    * Hands the playlist to the manager through its static setter before starting the save, so the
    * service reads it from there.
    */
   private void savePlaylist()
   {
      Intent playlistManagerIntent = new Intent("com.brinomex.zike.Audio574662.PlaylistManager.action.SAVE",
         null, this, Audio574662_PlaylistManager.class);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574662_playlist.json");
      Audio574662_PlaylistManager.setCurrentPlaylist(playlist);
      startService(playlistManagerIntent);
   }

   /**
    * True only when the service is connected and its playlist matches this one.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Before API 23 write-settings access is granted at install, so only newer systems need the
    * runtime check.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Moves the local index first; only with an adapter item and a connected service does it hand
    * the playlist over and start playback of that row.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      AudioItem track = adapter != null ? adapter.getItem(position) : null;

      if (track != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // start the service just in case it isn't already running, then bind to it.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", position);

         startService(intent);

         // Nulling the title view lets bindPlayerUi replace the title with the new track's text.
         trackTitleView = null;

         // If not bound, binds with the same intent and lets the connection callback redraw the
         // controls; otherwise redraws them now.
         if (!serviceBound)
         {
            bindingPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
         }

         bindPlayerUi();
      }
   }

   /**
    * Records the request, then explains and, on OK, opens the system write-settings screen for
    * this app with request code 50; any other answer or cancel clears the request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int position)
   {
      pendingSoundType = ringtoneType;
      pendingTrackPosition = position;

      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.brinomex.zike"));
                  startActivityForResult(intent, 50);
                  break;
               }
               default:
               {
                  pendingSoundType = -1;
                  pendingTrackPosition = -1;
                  break;
               }
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingSoundType = -1;
            pendingTrackPosition = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         clickListener, cancelListener);
   }

   /**
    * Needs storage permission; if missing it asks, with a rationale dialog when the system
    * suggests one, using the sound type as the request code so onRequestPermissionsResult can
    * resume it.
    */
   private void requestSetAsSound(int ringtoneType, int position)
   {
      pendingSoundType = ringtoneType;
      pendingTrackPosition = position;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener clickListener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case Dialog.BUTTON_POSITIVE:
                        {
                           // pendingSoundType still holds ringtoneType here, so the request code
                           // is again the sound type.
                           ActivityCompat.requestPermissions(Audio574662.this,
                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingSoundType);
                           break;
                        }
                        default:
                        {
                           pendingSoundType = -1;
                           pendingTrackPosition = -1;
                           break;
                        }
                     }
                  }
               };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingSoundType = -1;
                  pendingTrackPosition = -1;
               }
            };

            showConfirmDialog(message, clickListener, cancelListener);
            return;
         }

         ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         return;
      }

      // With permission granted, the types 1, 2 and 3 map to the ringtone, notification and alarm
      // RingtoneManager types.
      switch (ringtoneType)
      {
         case 1:
         {
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2:
         {
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3:
         {
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
         }
      }

      // The early returns above leave the request pending for the permission result; only a direct
      // attempt clears it here.
      pendingSoundType = -1;
      pendingTrackPosition = -1;
   }

   /**
    * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and a
    * phone for ringtones; then SetRingtoneService gets the item, folder and type.
    */
   private void setAsSound(int position, int ringtoneType)
   {
      String externalStorageState = Environment.getExternalStorageState();
      AudioItem audioItem = null;

      if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
      {
         if (playlist != null)
         {
            if (playlist.isValidIndex(position))
               audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
               // Live streams have no file to copy, so they cannot become a system sound.
               if (audioItem.type.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);

               intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

               startService(intent);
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
      }

      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Accepts only the three RingtoneManager sound types and throws for anything else.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      int resId;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return getString(resId);
   }

   /**
    * Counts a missing TelephonyManager as having a phone; only a manager reporting PHONE_TYPE_NONE
    * gives false.
    */
   private boolean hasPhone()
   {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Seeds an empty playlist with key, modes and id, hands it to the manager statically, then asks
    * the manager to expand the four resource arrays into it and save the result to the JSON file.
    */
   private void expandPlaylist()
   {
      // Built on the application context, which outlives this activity.
      Intent playlistManagerIntent = new Intent("com.brinomex.zike.Audio574662.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio574662_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio574662/playlist_1014689_794668_574662";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();

      Audio574662_PlaylistManager.setCurrentPlaylist(expander.build());

      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio574662_track_files);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio574662_track_titles);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio574662_track_descriptions);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio574662_track_types);
      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574662_playlist.json");

      playlistManagerIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

      startService(playlistManagerIntent);

      // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
      startRefreshAnimation();
   }

   /**
    * With a service playing this playlist, enables and fills the seek bar, times and title and
    * starts the progress chain; otherwise shows the idle state of a disabled bar, 0:00 and
    * no_track.
    */
   private void bindPlayerUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // The bar's maximum is the duration, so progress values are positions in the same
               // unit.
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when the view was dropped, no text was set, or it
               // shows the no_track placeholder.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               String time;

               // -1 means unknown, shown as 0 and 0:00; the same applies to the duration below.
               if (position != -1)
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
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               // The progress chain starts only while playing; progressUpdater reschedules itself
               // from then on.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }

            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                  {
                     // Only user drags seek, so progress set by code does not feed back into the
                     // player; the label follows the thumb even when the service plays another
                     // list.
                     if (fromUser && audioService != null)
                     {
                        if (isPlayingThisPlaylist())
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
               });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         // Idle state; stopping the blink also makes the time label visible again.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTimeBlink();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Resets the bar and label to 0, finding the bar again if onStop dropped it.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   private void setTrackTitle(String title)
   {
      // The text is stored even when the view is missing, so it is saved and restored with the
      // instance state.
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * The view is looked up lazily and cached; setTotalTime below works the same way.
    */
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);

      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void startTimeBlink()
   {
      if (timeBlinker != null)
         timeBlinker.start();
   }

   private void stopTimeBlink()
   {
      if (timeBlinker != null && currentTimeView != null)
      {
         timeBlinker.stop();
         // The label is forced visible because the blink may have stopped while it was hidden.
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startRefreshAnimation()
   {
      // Before the menu exists the spinner is only requested, and onCreateOptionsMenu starts it
      // later.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
         progressWhenReady = false;
      }

      else
         progressWhenReady = true;
   }

   /**
    * Clears both the spinner and any pending spinner request.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

      progressWhenReady = false;
   }

   /**
    * Registered in onStart for the ringtone service's success and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }

         else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies the manager's results: a loaded or expanded playlist replaces this screen's one with
    * the user's stored modes, and NOT_LOADED falls back to expanding from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed against the old playlist before it is replaced, so the service is updated
            // only when it holds no playlist or one matching the old one.
            boolean serviceMustUpdate = true;

            if (audioService == null ||
                  (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)))
            {
               serviceMustUpdate = false;
            }

            // Keep the repeat and shuffle settings as selected by user
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The loaded playlist carries its own modes, which are overwritten by the stored user
            // choices.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager passes the result through a static field rather than the intent.
            Playlist loadedPlaylist = Audio574662_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The sync runs before the adapter refresh so the new playlist already has the
               // service's current index when rows draw.
               syncServicePlaylist(playlist);

               refreshAdapter();

               updateModeIndicators();

               // Save for next session
               savePlaylist();

               // Saved for the next session before the service receives the new list.
               if (serviceMustUpdate)
               {
                  // Let service know about new track list
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Controls are redrawn for the new playlist, and a paused session of it starts the
               // blink again.
               bindPlayerUi();

               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startTimeBlink();
               }
            }
         }

         else if ("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist could be loaded, so the tracks are expanded from resources.
            expandPlaylist();
         }

         else if ("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as a load, except no save is requested and the controls are not redrawn.
            boolean serviceMustUpdate = true;

            if (audioService == null ||
                  (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)))
            {
               serviceMustUpdate = false;
            }

            // Keep the repeat and shuffle settings as selected by user
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist expandedPlaylist = Audio574662_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               updateModeIndicators();

               if (serviceMustUpdate)
               {
                  // Let service know about new track list
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Stops the spinner even when the manager returned no playlist.
            stopRefreshAnimation();
         }

         else if ("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }

         else if ("com.brinomex.zike.Audio574662.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
               // valueOf throws on a status name it does not know; only an expansion error stops
               // the spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

               switch (playlistStatus)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  {
                     break;
                  }
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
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

   /**
    * Reflects service broadcasts in the controls, but only while the service is playing this
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts for another playlist are ignored, so this screen's controls stay idle.
         if (!isPlayingThisPlaylist())
            return;

         if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
            intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

            // valueOf expects one of the PlaybackState names in the STATE extra.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               // Preparing shows the new title and the pause button, stops the blink and resets
               // the bar.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopTimeBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               }
               // Stopped resets bar and buttons and clears the title unless it already shows
               // no_track.
               case Stopped:
               {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }
               // Playing rebinds the whole UI, which refreshes duration and restarts the progress
               // chain.
               case Playing:
               {
                  bindPlayerUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               }
               // Paused shows the play button and makes the time blink.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               }
               default:
               {
                  break;
               }
            }

            // Rows redraw after every state change so per-row state indicators follow.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }

         else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The bar and label jump to the position carried by the broadcast, 0 when the extra
               // is missing.
               int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }

         else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String trackTitle = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");

            // Empty text shows no_track; text arriving while the service is stopped blanks the
            // title unless it already shows no_track.
            if (trackTitle == null || trackTitle.length() == 0)
            {
               trackTitle = getString(R.string.no_track);
            }

            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               trackTitle = "";
            }

            setTrackTitle(trackTitle);
         }

         else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action))
         {
         }

         else if ("com.brinomex.zike.broadcast.ERROR".equals(action))
         {
            // Error messages from the service replace the track title.
            String message = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");

            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Activity whose playlist and services the task reads; it must be set before execute, since
       * doInBackground dereferences it.
       */
      Audio574662 activity;

      /**
       * Runs off the UI thread reading the activity's fields; returns true when any cache entry
       * was changed so the rows redraw.
       */
      @Override
      protected final Object doInBackground(Object[] arguments)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean updateCache = false;

         // Without a playlist or a connected cache service nothing is checked and the result is
         // false.
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            // Pinning is kept only on Wi-Fi, and queued downloads start only when online.
            boolean onWifi = NetworkUtils.isWifi();
            boolean downloadAllowed = NetworkUtils.isOnline();

            if (activity.audioService != null)
            {
               // Playback states are applied only when the service is playing this playlist;
               // otherwise every track is compared with an empty item and never counts as current.
               boolean isActualPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

               AudioItem currentTrack = isActualPlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = activity.playlist.size();

               // Each pass checks isCancelled, so a cancel from onStop stops the loop early.
               for (int j = 0; j < trackCount && !isCancelled(); j++)
               {
                  AudioItem trackItem = activity.playlist.getItem(j);

                  if (trackItem != null)
                  {
                     String uri = trackItem.url;
                     boolean isCurrentTrack = trackItem.matches(currentTrack);

                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // A pinned entry stays pinned only on Wi-Fi with its file present;
                        // otherwise the pin is dropped.
                        if (cacheItem.pinned)
                        {
                           if (!(onWifi && activity.cachedFileExists(cacheItem.filename)))
                           {
                              activity.audioCacheService.setFlag(uri, false);
                              updateCache = true;
                           }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // An unpinned downloaded entry is pinned when on Wi-Fi with its file
                           // present, and otherwise reset to NONE.
                           if (onWifi && activity.cachedFileExists(cacheItem.filename))
                           {
                              activity.audioCacheService.setFlag(uri, true);
                           }

                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           updateCache = true;
                        }

                        // The state is read from the item fetched before the updates above.
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued entries are enqueued again when online, but only for cacheable,
                        // non-live tracks.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                           if (trackItem.isCacheable() && !trackItem.type.isLive())
                           {
                              activity.audioCacheService.enqueueDownload(trackItem.url);
                           }
                        }

                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isActualPlaylist || !isCurrentTrack))
                        {
                           // PLAYING or STREAMING on any track other than the service's current
                           // one is stale, so it becomes STOPPED.
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           updateCache = true;
                        }
                     }

                     // The service's current track gets STREAMING or PLAYING while playing, PAUSED
                     // while paused, and is left unchanged when neither.
                     if (isActualPlaylist && isCurrentTrack)
                     {
                        CacheItem.CacheState newCacheState;

                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              newCacheState = CacheItem.CacheState.STREAMING;
                           }

                           else
                           {
                              newCacheState = CacheItem.CacheState.PLAYING;
                           }
                        }

                        else
                        {
                           if (!activity.audioService.isPaused())
                           {
                              continue;
                           }

                           newCacheState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setStatus(uri, newCacheState);
                        updateCache = true;
                     }
                  }
               }
            }

            else
            {
               // Without a service only the pin and download checks run; playback states are not
               // touched.
               int trackCount = activity.playlist.size();

               for (int j = 0; j < trackCount && !isCancelled(); j++)
               {
                  AudioItem trackItem = activity.playlist.getItem(j);

                  if (trackItem != null)
                  {
                     String uri = trackItem.url;

                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Pinned entries with their file present on Wi-Fi are skipped; others lose
                        // the pin.
                        if (cacheItem.pinned)
                        {
                           if (onWifi && activity.cachedFileExists(cacheItem.filename))
                           {
                              continue;
                           }

                           activity.audioCacheService.setFlag(uri, false);
                        }

                        else
                        {
                           // Unpinned entries other than DOWNLOADED are skipped; downloaded ones
                           // are pinned or reset to NONE as above.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if (onWifi && activity.cachedFileExists(cacheItem.filename))
                           {
                              activity.audioCacheService.setFlag(uri, true);
                           }

                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        updateCache = true;
                     }
                  }
               }
            }
         }

         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         // The boxed flag is the task's result, read by onPostExecute.
         return new Boolean(updateCache);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object arguments)
      {
         Boolean result = (Boolean) arguments;

         // Rows redraw only if the task was not cancelled and something changed.
         if (!isCancelled() && result && activity.recyclerView != null)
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
