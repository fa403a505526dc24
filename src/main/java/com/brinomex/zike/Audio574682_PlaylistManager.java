/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app as a local broadcast. Each step records a PlaylistStatus in
 * the status field and in private shared preferences, so other components can poll progress
 * through readStatus and the is... helpers. The static currentPlaylist links the requests: a
 * successful load or expand stores its result there, and expand and save read it. An expand or
 * save therefore needs an earlier successful load, or a call to setCurrentPlaylist. Cancellation
 * arrives through onStartCommand on the main thread and acts on the loader and expander that the
 * worker is using.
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

public class Audio574682_PlaylistManager extends IntentService
{
 /**
  * Holds the value from the last setStatus call; broadcasts copy its name into EXTRA_STATUS.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
  * cancel it on the main thread.
  */
 private	volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
  * instance's life.
  */
 private	volatile boolean cancelled;
 private	LocalBroadcastManager broadcaster;

 /**
  * Static, so the playlist survives after the IntentService stops itself once its queue is empty,
  * and later EXPAND or SAVE requests can still use it.
  */
 private static Playlist currentPlaylist = null;

 /* Action(s) this service can handle */
 private static final String ACTION_LOAD   = "com.brinomex.zike.Audio574682.PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND = "com.brinomex.zike.Audio574682.PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE   = "com.brinomex.zike.Audio574682.PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL = "com.brinomex.zike.Audio574682.PlaylistManager.action.CANCEL";

 /* Extra parameter(s) we are passing around */
 private static final String EXTRA_FILES_RES_ID         = "com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID        = "com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_FILENAME             = "com.brinomex.zike.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS    = "com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS               = "com.brinomex.zike.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID          = "com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID";

 /* Local broadcast messages that we could send */
 private static final String PLAYLIST_LOADED     = "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String PLAYLIST_NOT_LOADED = "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String PLAYLIST_EXPANDED   = "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String PLAYLIST_SAVED      = "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String ERROR               = "com.brinomex.zike.Audio574682.PlaylistManager.broadcast.ERROR";

 private static final String STATUS_PREFS_NAME = "com.brinomex.zike.Audio574682.PlaylistManager";
 private static final String STATUS_KEY = "STATUS";

 /**
  * 24*60*60*1000 = 86,400,000 ms; this applies only when a LOAD intent carries no max-age extra.
  */
 private static final int DEFAULT_MAX_AGE = 24*60*60*1000; // 24 hours

 public Audio574682_PlaylistManager()
 {
  super("Audio574682_PlaylistManager");
 }

 /**
  * A max age of 0 turns off the staleness test in loadPlaylist, which only checks age when maxAge
  * > 0.
  */
 static Intent createLoadIntent(Context context, String fileName)
 {
  Intent intent;
  intent = new Intent(ACTION_LOAD, null, context, Audio574682_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, fileName);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
  return (intent);
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  if (intent != null) {
   final String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) {
    setStatus(PlaylistStatus.LOADING);
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
     (long)DEFAULT_MAX_AGE);
    if ((fileName != null) && (!"".equals(fileName))) {
     Playlist playlist = loadPlaylist(fileName, maxAge);
     // A cancel can arrive while loadPlaylist is running, so this check comes after it returns; a
     // cancelled load then reports CANCELLED_LOADING rather than a result.
     if (cancelled || (loader != null && loader.isCancelled()) ||
      (expander != null && expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
     }
     if (playlist != null) {
      if (playlist != null) {
       Intent msgIntent = new Intent();
       msgIntent.setAction(PLAYLIST_LOADED);
       msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
       // playlist; the status stays at FRESH, as loadPlaylist set it.
       currentPlaylist = playlist;
       msgIntent.putExtra(EXTRA_FILENAME, fileName);
       msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       broadcaster.sendBroadcast(msgIntent);
      }
      return;
     } else {
      Intent msgIntent = new Intent();
      msgIntent.setAction(PLAYLIST_NOT_LOADED);
      msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the reason that loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING, or still
      // LOADING if the loader failed without throwing.
      msgIntent.putExtra(EXTRA_STATUS, status.name());
      msgIntent.putExtra(EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(msgIntent);
      return;
     }
    } else {
     // Reached when the file name is null or empty.
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(fileName, null);
     return;
    }
   } else if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist base = getCurrentPlaylist();
    if (base == null) {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
     return;
    }
    String baseId = base.id;
    // Each id defaults to 0, so callers must supply all four string-array resource ids for
    // getStringArray to find the arrays.
    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    final int descrsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    boolean saveAfterExpanding;
    // Only an empty name turns saving off here; a null name still reaches savePlaylist, which
    // reports ERROR_SAVING.
    if (("".equals(fileName))) {
     saveAfterExpanding = false;
    } else {
     saveAfterExpanding = intent.getBooleanExtra(
      EXTRA_SAVE_AFTER_EXPANDING, false);
    }
    Playlist expanded = null;

    // A cancel that arrived earlier is caught before any resources are read.
    if (cancelled) {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, base.id);
    } else {
     final Resources resources = getResources();
     if (resources != null) {
      expander = new Playlist.PlaylistExpander(base.id,
       base.name);
      if (expander != null) {
       String[] files = resources.getStringArray(filesRes);
       String[] titles = resources.getStringArray(titlesRes);
       String[] descrs = resources.getStringArray(descrsRes);
       String[] types = resources.getStringArray(typesRes);
       // Set items from the playlist we base ourselves on
       expander.folder = base.folder;
       expander.source = base.source;
       expander.shuffleMode = base.shuffleMode;
       expander.repeatMode = base.repeatMode;
       expanded = expander.expand(files, titles, descrs, types).build();
       }
      }
     }
    // Catches a cancel that onStartCommand delivered while expand was running.
    if (expander != null && expander.isCancelled()) {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, baseId);
     return;
    }
    if (expanded != null) {
     setStatus(PlaylistStatus.EXPANDED);
     // AudioService is passed the base playlist, not the expanded one.
     AudioService.onPlaylistExpanded(base);
     if (expanded != null) {
      Intent msgIntent = new Intent();
      msgIntent.setAction(PLAYLIST_EXPANDED);
      msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaces the current playlist before the broadcast, so a following SAVE writes the
      // expanded version.
      currentPlaylist = expanded;
      msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
      broadcaster.sendBroadcast(msgIntent);
      }
     if (saveAfterExpanding) {
      // savePlaylist sets SAVED or ERROR_SAVING itself and sends its own broadcast.
      savePlaylist(expanded, fileName);
      return;
     }
    } else {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, baseId);
     return;
    }
   } else if (ACTION_SAVE.equals(action)) {
    setStatus(PlaylistStatus.SAVING);
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // If no playlist is current, savePlaylist reports ERROR_SAVING.
    savePlaylist(getCurrentPlaylist(), fileName);
   } else if (ACTION_CANCEL.equals(action)) {
    // Do nothing in handler
   }
  }
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  // Created here because every branch of onHandleIntent sends through it.
  broadcaster = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // A save in progress is allowed to finish; only a loader that is pending or running a load is
  // marked cancelled.
  if (status != PlaylistStatus.SAVING) {
   if (loader != null && (loader.isPending() || loader.isRunning())) {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }
  if (expander != null && (expander.isRunning() || expander.isPending())) {
   expander.cancel();
  }
  super.onDestroy();
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if (intent != null) {
   final String action = intent.getAction();
   if (ACTION_CANCEL.equals(action)) {
    cancelled = true;
    if (loader != null) {
     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
     expander.cancel();
    }
    stopSelf();
   }
  }
  return (super.onStartCommand(intent, flags, startId));
 }

 private Playlist loadPlaylist(String fileName, long maxAge)
 {
  Playlist playlist = null;
  // Replaces the field so that cancel and onDestroy act on this load's loader.
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
   PlaylistStatus errorStatus;
   try {
    long startTime = System.currentTimeMillis();
    loader.load(this, fileName);
    if (!loader.isCancelled() && !loader.hasFailed()) {
     // The age is measured from the loader's recorded timestamp. For example, with maxAge
     // 86,400,000 and a timestamp 90,000,000 ms before startTime, loadAge is 90,000,000 and the
     // playlist is STALE. A negative age, from a timestamp in the future, also counts as stale.
     long loadAge = startTime - loader.timestamp;
     if ((maxAge > 0) && (loadAge < 0 || loadAge > maxAge)) {
      setStatus(PlaylistStatus.STALE);
      return (null);
     }
     playlist = loader.getPlaylist(this);
     setStatus(PlaylistStatus.FRESH);
     // Reached only for a fresh, completed load.
     AudioService.onPlaylistLoaded(playlist);
    }
    // A cancelled or failed load returns null here without changing the status.
    return (playlist);
   } catch (FileNotFoundException fe) {
    errorStatus = PlaylistStatus.NOT_FOUND;
   } catch (IOException e) {
    e.printStackTrace();
    errorStatus = PlaylistStatus.ERROR_LOADING;
   }
   // Maps the exception to NOT_FOUND or ERROR_LOADING, and the method returns null.
   setStatus(errorStatus);
  }
  return (playlist);
 }

 private void savePlaylist(Playlist playlist, String fileName)
 {
  // A null playlist or a null or empty name skips straight to ERROR_SAVING.
  if (playlist != null && fileName != null && !"".equals(fileName)) {
   setStatus(PlaylistStatus.SAVING);
   // The loader field now holds the saving loader, which onDestroy leaves alone while the status
   // is SAVING.
   loader = new Playlist.PlaylistLoader(playlist);
   if (loader != null) {
    try {
     loader.save(this, fileName);
     setStatus(PlaylistStatus.SAVED);
     Intent msgIntent = new Intent();
     msgIntent.setAction(PLAYLIST_SAVED);
     msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
     msgIntent.putExtra(EXTRA_FILENAME, fileName);
     broadcaster.sendBroadcast(msgIntent);
     return;
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(fileName, null);
 }

 private void setStatus(PlaylistStatus stat)
 {
  status = stat;
  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
  if (prefs != null) {
   editor = prefs.edit();
   if (editor != null) {
    editor.putString(STATUS_KEY, status.name());
    // commit writes synchronously, so readStatus in other components sees the new value as soon as
    // setStatus returns.
    editor.commit();
    }
  }
 }

 private void broadcastError(String fileName, String playlistId)
 {
  Intent errIntent = new Intent();
  errIntent.setAction(ERROR);
  errIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // The status recorded just before the call tells receivers which step failed or was cancelled.
  errIntent.putExtra(EXTRA_STATUS, status.name());
  if (fileName != null) {
   errIntent.putExtra(EXTRA_FILENAME, fileName);
  }
  if (playlistId != null) {
   errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  }
  broadcaster.sendBroadcast(errIntent);
 }

 /**
  * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
  * IllegalArgumentException if the stored name matches no constant.
  */
 static PlaylistStatus readStatus(ContextWrapper context)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs;

  prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
  if (prefs != null) {
   if (prefs.contains(STATUS_KEY)) {
    status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
   }
  }
  return (status);
 }

 /**
  * Reads the persisted status, so it reflects the last step any instance recorded, even after the
  * service has stopped.
  */
 static boolean isLoadingOrExpanding(ContextWrapper context)
 {
  PlaylistStatus status = readStatus(context);

  return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
 }

 static boolean isSavingOrExpanding(ContextWrapper context)
 {
  PlaylistStatus status = readStatus(context);

  return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
 }

 static boolean isExpanding(ContextWrapper context)
 {
  PlaylistStatus status = readStatus(context);

  return(status == PlaylistStatus.EXPANDING);
 }

 public static String getActionPrefix()
 {
  // The preferences name followed by a dot.
  String prefix = STATUS_PREFS_NAME + ".";
  return (prefix);
 }

 static Playlist getCurrentPlaylist()
 {
  return (currentPlaylist);
 }

 /**
  * Lets other code install a playlist for EXPAND or SAVE without loading it from a file.
  */
 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

}
