/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports progress as a status name kept in private shared preferences and reports results as
 * local broadcasts. LOAD reads a stored playlist, keeps it only if it is young enough, and
 * publishes it as the shared current playlist. EXPAND rebuilds that current playlist from four
 * string-array resources and can go on to save it, while SAVE writes the current playlist to a
 * named file. CANCEL is acted on in onStartCommand on the calling thread, so it can flag the
 * loader or expander while an earlier request is still running.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574658_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with the static accessors; LOAD and
   * EXPAND write it, EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These three fields are volatile because the worker thread sets them in onHandleIntent while
   * onStartCommand and onDestroy read or change them on another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
   * it, so callers must set the status before sending.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio574658_PlaylistManager()
  {
    super("Audio574658_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which loadPlaylist treats as no age limit; without this extra
   * onHandleIntent would default to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.brinomex.zike.Audio574658.PlaylistManager.action.LOAD", null, context, Audio574658_PlaylistManager.class);
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // Returns null when the stored playlist is older than maxAge (if maxAge > 0) or could not be read.
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // A new loader is made for every call and stored in the field, so onStartCommand and onDestroy
    // act on this load rather than on an earlier one.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // Example: with maxAge 86400000 and a stored timestamp 90000000 ms before now, age
          // 90000000 exceeds maxAge and the result is STALE with null; a negative age, from a
          // future timestamp, is also rejected when maxAge is positive.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // A cancelled or failed load returns null without touching the status, which is still
        // LOADING for onHandleIntent to report.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This handler must come before the IOException one, since FileNotFoundException is its
        // subclass.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.brinomex.zike.Audio574658.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted value, so any component can query progress without a service instance;
   * UNKNOWN is returned when nothing was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.brinomex.zike.Audio574658.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isBusyLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as busy for both loading and saving, since an expand request may finish by
    // saving.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isBusySaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
    // error broadcast, as does an IOException from save.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // SAVING is set before writing so that onDestroy leaves this loader running instead of
      // marking it cancelled.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    // The field is updated before the preferences, and commit writes synchronously, so a reader in
    // another component that checks just after this call sees the new status.
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.brinomex.zike.Audio574658.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcasts go through this manager; onCreate runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Only an unfinished load is marked cancelled here; a loader in use for a save keeps going.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.brinomex.zike.Audio574658.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the file name is checked, so the busy helpers report it for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
        // A request without this extra gets a one-day limit.
        long maxAge = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // After loading, cancellation is checked three ways: the service flag, the loader's own
          // state, and an expander left in the field by an earlier EXPAND on this instance.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced before broadcasting, so receivers calling
                // getCurrentPlaylist see the loaded one.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Here the status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader
            // failed without throwing.
            notLoadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.brinomex.zike.Audio574658.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Each of the four resource ids defaults to 0 when its extra is absent, so callers must
          // supply all of them for getStringArray to find arrays.
          int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty file name; a null file name passes this
          // test and is then rejected by savePlaylist as ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlist.id);
            expandedPlaylist = null;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the current playlist's id, name, folder, source, shuffle and
              // repeat modes before the string arrays are expanded and built.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.folder = playlist.folder;
                this.expander.source = playlist.source;
                this.expander.shuffleMode = playlist.shuffleMode;
                this.expander.repeatMode = playlist.repeatMode;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked after expansion, so a playlist built by a cancelled expander
          // is dropped and the current playlist stays as it was.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.brinomex.zike.Audio574658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The current playlist is replaced before the broadcast, which carries the expanded
              // playlist's id.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The expanded playlist is saved directly; the status moves from EXPANDED to SAVING,
              // then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, so the error broadcast carries
        // neither a file name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String)null, (String)null);
        return;
      }
      if ("com.brinomex.zike.Audio574658.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist was last published by LOAD or EXPAND, or takes the error path
        // when there is none yet.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.brinomex.zike.Audio574658.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while the worker may still be busy with an earlier
    // intent, so cancelling here takes effect at once instead of waiting in the queue.
    if ((intent != null) && ("com.brinomex.zike.Audio574658.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag is never cleared, so any later LOAD or EXPAND handled by this instance is
      // reported as cancelled.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
