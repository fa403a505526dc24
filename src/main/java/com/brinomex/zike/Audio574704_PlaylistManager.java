/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, choosing the job from the Intent's action and reporting each outcome through local
 * broadcasts. A load reads a file through PlaylistLoader and, if the file is recent enough, keeps
 * the result in a static field that the expand and save actions then read. Expand rebuilds that
 * stored playlist from four string-array resources through PlaylistExpander and may save it
 * afterwards. Progress goes both to a volatile field and to SharedPreferences, so other components
 * can poll it through the static status helpers. Cancel requests are acted on in onStartCommand,
 * on the main thread, so they can reach a job that is already running.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brinomex.zike.Playlist.PlaylistExpander;
import com.brinomex.zike.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574704_PlaylistManager extends IntentService {
   private static final String SHARED_PREF_PREFIX           = "com.brinomex.zike.Audio574704.PlaylistManager";
   /**
    * getActionPrefix returns a literal, so calling it during static initialisation is fine; every
    * action and broadcast name below extends this prefix.
    */
   private static final String INTENT_ACTION_PREFIX         = Audio574704_PlaylistManager.getActionPrefix();
   private static final String ACTION_LOAD                  = INTENT_ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND                = INTENT_ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE                  = INTENT_ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL                = INTENT_ACTION_PREFIX + "action.CANCEL";
   private static final String BROADCAST_PREFIX             = INTENT_ACTION_PREFIX + "broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";
   /**
    * Extras use their own prefix, unlike the actions, so receivers should use these constants
    * rather than rebuild the names.
    */
   private static final String EXTRA_PREFIX                 = "com.brinomex.zike.PlaylistManager.extra.";
   static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
   public static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
   /**
    * Key under which setStatus stores the PlaylistStatus enum name in the preferences file named
    * by SHARED_PREF_PREFIX.
    */
   private static final String KEY_STATUS                   = "STATUS";
   // internal
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so a loaded playlist outlives this service instance (an IntentService stops once its
    * queue drains) and is shared by the load, expand and save actions.
    */
   private static Playlist loadedPlaylist;
   /**
    * The volatile fields are written on the worker thread in onHandleIntent and read or changed on
    * the main thread in onStartCommand and onDestroy.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel request; checked after a load and before an expand.
    */
   private volatile boolean cancelled;

   /**
    * A constructor is required, and must call the super IntentService(String)
    * constructor with a name for the worker thread.
    */
   public Audio574704_PlaylistManager() {
      super("Audio574704_PlaylistManager");
   }

   /**
    * Used to ask PlaylistManager to load up a playlist file.
    * @param context An ApplicationContext or an Activity.
    * @param filename The playlist file to load.
    * @return Intent The Intent which should be started with startService(Intent)
    */
   static Intent buildLoadIntent(final Context context, final String filename) {
      // Explicit component plus ACTION_LOAD, so onHandleIntent takes the load branch.
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio574704_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Any value <= 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
      // would apply a one-day default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
      return intent;
   }

   /**
    * Loads in a playlist.
    * @return Playlist The loaded Playlist. If null is returned, check PlaylistManager.readStatus().
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
      // Non-null only for an uncancelled, successful, fresh-enough load. Otherwise status explains
      // why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was cancelled or
      // failed without throwing.
      Playlist playlist = null;
      // Kept in a field so onStartCommand and onDestroy can mark this load CANCELLED while it
      // runs.
      loader = new PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before loading, so age is measured from when the request began.
            final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()) {
               if (!loader.hasFailed()) {
                  final long ageMillis = nowMillis - loader.timestamp;
                  // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                  // ms before now gives ageMillis 90,000,000, which exceeds the limit, so the
                  // result is STALE. A timestamp in the future gives a negative age, which is also
                  // STALE whenever a limit is set.
                  if ((maxAgeMilliseconds <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMilliseconds))) {
                     playlist = loader.getPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     // AudioService hears of the playlist before onHandleIntent stores it and
                     // broadcasts.
                     AudioService.onPlaylistLoaded(playlist);
                  }
                  else {
                     setStatus(PlaylistStatus.STALE);
                  }
               }
            }
         }
         catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // NOT_FOUND would never be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   /**
    * Used to get the playlist that has been loaded via PlaylistManager.
    * @return Playlist The playlist that has been loaded by PlaylistManager.
    */
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }
   public static String getActionPrefix() {
      return "com.brinomex.zike.Audio574704.PlaylistManager.";
   }
   /**
    * These helpers read the persisted status, so they reflect the last setStatus from any
    * instance, even after the service has stopped.
    */
   static boolean isExpanding(final ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   static boolean isLoading(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING also counts as loading.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   static boolean isSaving(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING also counts as saving, since an expand can end in a save.
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Same preferences file that setStatus writes.
      final SharedPreferences prefs = context.getSharedPreferences(Audio574704_PlaylistManager.SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
         // valueOf needs an exact enum constant name, which is what setStatus stores.
         status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   /**
    * This is used to push a Playlist up into the Audio574704_PlaylistManager.
    * @param playlist The playlist you will use.
    */
   static void setLoadedPlaylist(final Playlist playlist) {
      loadedPlaylist = playlist;
   }
   @Override // Service
   public void onCreate() {
      super.onCreate();
      // onHandleIntent and broadcastError send through this, which relies on onCreate running
      // before any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override // Service
   public void onDestroy() {
      // we won't cancel if we're in the process of saving
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
         loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((expander != null) && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override // IntentService
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Written before the extras are read, so anyone polling sees LOADING at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            Playlist playlist = null;
            if ((filename != null) && (!"".equals(filename))) {
               playlist = loadPlaylist(filename, maxAgeMilliseconds);
               // A cancel from any of the three sources turns the outcome into CANCELLED_LOADING
               // with an error broadcast, replacing whatever status loadPlaylist set.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // cancelled
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (playlist != null) {
                     if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                  }
                  else {
                     // couldn't load the playlist, tell the listeners
                     final Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
            }
            else { // no filename
               // Reached for a null or empty filename.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getLoadedPlaylist();
            if (playlist != null) {
               Playlist expandedPlaylist = null;
               final String id = playlist.id;
               // Each resource id defaults to 0 when its extra is absent.
               final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns off the save. A null filename passes this test, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // A cancel that arrived before this expand started.
               if (cancelled) {
                  // Got cancel signal while loading playlist
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError((String)null, playlist.id);
               }
               else if (playlist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // Held in a field so onStartCommand and onDestroy can cancel it mid-expand.
                     expander = new PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descrResourceId);
                        final String[] trackTypes = resources.getStringArray(typesResourceId);
                        final String folder = playlist.folder;
                        // Source, folder, shuffle and repeat settings carry over from the loaded
                        // playlist to the expanded one.
                        expander.source = playlist.source;
                        expander.folder = folder;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        // The four arrays go in this order: files, titles, descriptions, track
                        // types. build() produces a new Playlist.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked first, so a partly expanded result is never published.
               if ((expander != null) && (expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError((String)null, id);
               }
               else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (expandedPlaylist != null) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the stored one before listeners are told.
                     setLoadedPlaylist(expandedPlaylist);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                  if (saveAfterExpanding) {
                     // Uses the same filename the expand request carried.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError((String)null, id);
               }
            }
            else { // nothing loaded to expand
               // Nothing has been loaded yet, so there is no playlist id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String)null, (String)null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is stored now; savePlaylist reports ERROR_SAVING if nothing is
            // loaded.
            final Playlist playlist = getLoadedPlaylist();
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
         }
      }
   }
   
   @Override // Service
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread as soon as the intent arrives, while
         // onHandleIntent would only see this cancel after the current job ends.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The superclass queues every intent, cancel included; the cancel branch in onHandleIntent
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Updates both the in-memory field, which broadcasts read, and the persisted copy that
    * readStatus polls.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs = getSharedPreferences(Audio574704_PlaylistManager.SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(KEY_STATUS, status.name());
            // commit writes synchronously, so a readStatus right after setStatus sees the new
            // value.
            editor.commit(); // to apply immediately for tight synchronization
         }
      }
   }
   /**
    * The error broadcast carries the current status, so every caller sets the status first.
    */
   private void broadcastError(final String filename, final String id) {
      final Intent callback = new Intent();
      callback.setAction(BROADCAST_ERROR);
      callback.addCategory(Intent.CATEGORY_DEFAULT);
      callback.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         callback.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null) {
         callback.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(callback);
   }
   /**
    * Reports SAVED or ERROR_SAVING. A null playlist or a null or empty filename goes straight to
    * ERROR_SAVING without creating a loader.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         // save the playlist object
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field; with status SAVING, onDestroy leaves this save alone.
         loader = new PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               final Intent callback = new Intent();
               callback.setAction(BROADCAST_PLAYLIST_SAVED);
               callback.addCategory(Intent.CATEGORY_DEFAULT);
               callback.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(callback);
               // Returning here skips the error report below.
               return;
            }
            catch (IOException oops) {
               oops.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
}
