/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The loaded or expanded playlist is kept
 * in a static field, so other components can read it through getCurrentPlaylist without binding to
 * the service. Each status change is written both to a field and to private SharedPreferences,
 * which lets the static query helpers check progress from any ContextWrapper. A CANCEL intent is
 * intercepted in onStartCommand on the main thread and flags the running loader and expander, so
 * the worker can stop and report a cancelled status.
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

public class Audio574673_PlaylistManager
  extends IntentService
{
  /**
   * Shared across instances and threads; it is replaced only after a successful load or expansion,
   * and it is the source that EXPAND and SAVE requests read.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
   * nothing resets it, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent loader, whether it was used for loading or saving, so onStartCommand and
   * onDestroy can cancel it from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast read it to tell receivers why a request failed.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  public Audio574673_PlaylistManager()
  {
    super("Audio574673_PlaylistManager");
  }
  
  /**
   * The max age is set to zero, and loadPlaylist applies its age check only when the max age is
   * above zero, so a load started this way accepts a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.brinomex.zike.Audio574673.PlaylistManager.action.LOAD", null, context, Audio574673_PlaylistManager.class);
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the loader finishes without being cancelled or failing, and the
   * data passes the age check; every other path returns null. Stale, missing and unreadable files
   * each set their own status, while a cancelled or failed load leaves the status the caller set.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try
    {
      // The time is captured before the load, so the time spent reading the file is not counted in
      // the age.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      if ((!loader.isCancelled()) && (!loader.hasFailed()))
      {
        // Example: with a max age of 86400000 ms and a timestamp 90000000 ms before now, the age
        // exceeds the limit, so the playlist is marked STALE and not returned.
        long age = now - loader.timestamp;
        // A negative age means the stored time lies in the future, which counts as stale too.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
          return playlist;
        }
        // Only a fresh playlist is handed to AudioService; stale, missing and unreadable ones
        // never reach it.
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      playlist = null;
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      playlist = null;
      return playlist;
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so the result reflects the service's last step even
   * when called from another component; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.brinomex.zike.Audio574673.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // Enum valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.brinomex.zike.Audio574673.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves only with a non-null playlist and a non-empty file name. In every other case, and when
   * save throws IOException, it ends with ERROR_SAVING and an ERROR broadcast carrying the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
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
  
  /**
   * Updates both the field and the preference; commit writes synchronously, so a getStatus call
   * made after this method returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.brinomex.zike.Audio574673.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status name is always attached, but the file name and playlist id only when given, so
   * receivers must treat those two extras as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both checks read the persisted status, so a LOADING or EXPANDING value left behind by a
   * service that has since stopped still counts.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The broadcast manager is created here, before any intent is handled, because every result and
   * error path sends through it.
   */
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader whose status is SAVING is left alone, so destroying the service does not cancel a
    // save already under way.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread; each action first persists its in-progress status and
   * then reports its result by local broadcast.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.brinomex.zike.Audio574673.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
      // The default of 86400000 ms, one day, applies only when the intent has no max-age extra;
      // intents from createLoadIntent always carry zero.
      long maxAgeMillis = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // The cancel check runs after loading, so a cancel that arrives during the load overrides
      // whatever loadPlaylist returned.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static field is replaced before the broadcast is sent, so a receiver that calls
          // getCurrentPlaylist sees the new playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.brinomex.zike.Audio574673.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works from whatever playlist an earlier LOAD or EXPAND stored; if none is
      // stored, it fails at once.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, because only the empty string is excluded; savePlaylist
      // then rejects it and reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = expander;
            currentExpander.folder = sourcePlaylist.folder;
            currentExpander.source = sourcePlaylist.source;
            currentExpander.shuffleMode = sourcePlaylist.shuffleMode;
            currentExpander.repeatMode = sourcePlaylist.repeatMode;
            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after expand returns, so a cancel that arrived during expansion takes precedence
      // even when a playlist was built.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(sourcePlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.brinomex.zike.Audio574673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // Uses the same order as LOAD: the playlist is stored before the broadcast goes out.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs after the EXPANDED broadcast, so receivers hear about the expansion first
        // and the save result afterward.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.brinomex.zike.Audio574673.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself when its inputs are valid; setting it here marks the
      // state even when savePlaylist fails at once.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.brinomex.zike.Audio574673.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
   * can reach a loader or expander that the worker thread is still running.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.brinomex.zike.Audio574673.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the service to stop; onDestroy then cancels any loader or expander that is still
      // pending or running.
      stopSelf();
    }
    // The CANCEL intent is still passed to the superclass, so it is queued like any other intent
    // and reaches onHandleIntent, where it takes no further action.
    return super.onStartCommand(intent, flags, startId);
  }
}
