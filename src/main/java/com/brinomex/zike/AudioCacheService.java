/*
 * Keeps one current AudioCacheMap of per-URI audio entries, starts downloads, saves and loads as
 * separate services through intents, and tracks their outcomes through local broadcasts that it
 * turns into its own broadcasts. A static registry keyed by cache filename holds maps, so only a
 * filename has to travel in the saver and loader intents. Each download raises a shared foreground
 * notification and increments activeDownloads; cancelled, failed or finished downloads that are
 * still pending decrement it, and at zero the map is saved if changed and the notification
 * removed. A change is unsaved when the last status change or load is later than the last save.
 * onCreate must register the receivers before any command or binding arrives.
 */
package com.brinomex.zike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, so they call the public methods below
 * directly on the main-thread service object rather than through intents.
 */
public class AudioCacheService extends Service implements CacheBinding {


    /**
     * Shared by every instance and by callers of getCache; stays null until the first putCache
     * with a non-empty key, so getCache must handle a null registry.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set on every map status change and after each load or merge; compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastLoadTime;
    /**
     * Set only when the saver reports SAVED for the file being saved; example: a status change at
     * 5000 ms after a save at 4000 ms leaves changes pending.
     */
    private long lastSaveTime;
    /**
     * An empty value means no cache is selected yet; selectCache then merges the working map into
     * the first chosen cache instead of saving it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight; startSaving refuses a second save of the same name until a saver
     * outcome clears it, and saver broadcasts for other names are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; startLoader skips a repeat request for it, and loader broadcasts
     * are matched against it.
     */
    private String loadingFilename;
    /**
     * A load that waits for the running save; every saver outcome starts it and resets it to
     * empty, and startLoader clears it when it loads that name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs whose downloads this service is waiting for; every removal path sets it back to null
     * once empty, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification; decrements are clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts; switchCache and the merge
     * path reattach it to whichever map becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Initial map built at construction; onCreate replaces it only when it is null or the EMPTY
     * sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private StatusListener externalListener;

    /**
     * Every status change counts as an unsaved change by moving lastLoadTime forward, then is
     * rebroadcast with the enum name of the state and forwarded to externalListener when one is
     * set.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brinomex.zike.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brinomex.zike.extra.STATUS", state.name());
            intent.putExtra("com.brinomex.zike.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, state);
            }
        }
    };


    /**
     * Assigned in onCreate; all incoming and outgoing broadcasts in this class go through this
     * local manager, so they stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates and startForeground calls change the same
     * builder and notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * These receivers are non-null only between onCreate and onDestroy; the null checks there keep
     * registration and removal from happening twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null or empty key is ignored; a null cache removes the entry, so putCache(name, null)
     * doubles as unregister. The map is created lazily on the first valid call.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    /**
     * Only saves when a status change or load is newer than the last save; startSaving further
     * skips an empty currentFilename or a save already running for it.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Records the filename in the private "AudioCacheService" preferences so mergeAndDelete skips
     * it later; apply writes asynchronously, and an empty or null name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, and only the filename goes
     * in the intent. ContextCompat uses startForegroundService on API 26 and later and
     * startService below. A repeat request for the name already in savingFilename does nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current right away and a load is started;
     * the LOADED broadcast later calls this again with merge true. With a registered map,
     * listeners are moved to it and, if merge is set, the previous current map is merged into it.
     * Example: current map A, registered B for "b": switchCache("b", true) calls B.merge(A) and B
     * becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(mapListener);
            cacheMap = cache;
            cache.statusListener = mapStatusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = mapStatusListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Strictly greater, so equal timestamps count as saved; both start at zero, so a fresh service
     * reports no changes.
     */
    private boolean hasPendingChanges() {
        return (lastLoadTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on API 26 and later; ongoing and
     * alert-once, so repeated progress updates stay silent and cannot be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever filename is passed in.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The set is created on first use; adding a URI already present leaves it unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic error without a message; FILE is sent empty so receivers still find the extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or while the same name is loading. Uses plain startService,
     * not a foreground start. Clearing pendingLoadFilename here keeps a saver outcome from
     * starting the same load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Sent after a download finishes for a tracked entry and after the updater saves a download
     * into another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
        intent.putExtra("com.brinomex.zike.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete listener and from deleteCache's delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
        intent.putExtra("com.brinomex.zike.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE carries the source URI, while ERROR_MESSAGE carries the readable text.
     */
    final void broadcastFileError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.brinomex.zike.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current cache and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled loads, named by cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // service binding methods
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, each wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context goes into a static field of AudioCacheMap before the map setup
        // below.
        AudioCacheMap.context = getApplicationContext();

        // broadcastManager = local (intra-app) broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Notification channels exist only on API 26 and later; creating one with an existing id
        // again does not add a duplicate.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The EMPTY sentinel is never used as the working map, since listeners are assigned to it
        // below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes would neither be broadcast nor mark the map as
        // changed.
        cacheMap.statusListener = mapStatusListener;

        // register BroadcastReceiver - FileDownloader
        if (downloaderReceiver == null) {
            // One receiver handles all five downloader actions; an intent carrying any category
            // other than DEFAULT would not match the filter.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brinomex.zike.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brinomex.zike.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brinomex.zike.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brinomex.zike.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // register BroadcastReceiver - AudioCacheSaverReceiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Any save tracked before registration is forgotten, so a new save of the same
                // file is no longer blocked.
                savingFilename = "";
            }
        }

        // register BroadcastReceiver - AudioCacheLoaderReceiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brinomex.zike.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, any earlier load is forgotten, so a new load of the same file can
                // start.
                loadingFilename = "";
            }
        }

        // register BroadcastReceiver - AudioCacheUpdaterReceiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brinomex.zike.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * Receivers are removed before the final save, so the outcome of that save is not handled by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here lets saveIfChanged below start even if an earlier save of the
            // same file never reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed
        saveIfChanged();

        // detach the listeners
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are cleared to stop callbacks into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The public accessors all check for null, so they return defaults after destruction
        // instead of touching a detached map.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reads the action without a null check; with START_NOT_STICKY the system does not restart
        // the service with a null intent.
        String action = intent.getAction();

        // START only brings the service up, so its receivers are registered and it can be bound.
        if (action.equals("com.brinomex.zike.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.brinomex.zike.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current cache name; if both are
            // empty, startSaving rejects the empty name.
            String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so without it the save always runs; with it true
            // and no change since the last save, nothing happens.
            if (!intent.getBooleanExtra("com.brinomex.zike.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brinomex.zike.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current cache name as SAVE_CACHE.
            String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.brinomex.zike.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brinomex.zike.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
            // AUTOPLAY_INTENT becomes null.
            download(intent.getStringExtra("com.brinomex.zike.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brinomex.zike.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brinomex.zike.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.brinomex.zike.AudioCache.action.DELETE")) {
            // The boolean result of deleteCache is dropped for command-driven deletes.
            deleteCache(intent.getStringExtra("com.brinomex.zike.extra.FROM_URI"));
        }

        // Work continues in other services and receivers, so the system is not asked to restart
        // this one after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Like the accessors below, this is a no-op once onDestroy has nulled cacheMap.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Forwards the progress value to the map's setProgress.
     */
    public final void setProgress2(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * The flag is the map's cached marker, the same one isCached reads.
     */
    public final void setFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * True when the map has any entry for the URI, whether or not the file is marked cached.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }


    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Plain queueing: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to the downloader. Returns false with no map, an empty URI or no network. The
     * notification and counter go up before any check, and every early exit takes them back.
     * Example: one download running makes activeDownloads 1; a call for an already cached file
     * raises it to 2, then returns it to 1 and keeps the notification.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // if it's already being downloaded, return true (but do nothing)
        if (isPending(fromUri)) {
            return true;
        }

        // build and show the notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Every download uses the same notification id, so concurrent downloads share one
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);

        // can't download it if the map's not ready or if the url is empty
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // if we're not overwriting, check if it's cached and the file actually
            // exists, and if so, send a broadcast to that effect and return true
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // READY goes through the status listener, so it also counts as an unsaved
                    // change.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.brinomex.zike.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
                    intent.putExtra("com.brinomex.zike.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When offline, control skips to the undo below and the call returns false.
            if (NetworkUtils.isOnline()) {
                // Marked QUEUED before dispatch, which also lets cancelDownload act on it before
                // DOWNLOADING arrives.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The mkdirs result is ignored; an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // The destination name is stored in the entry before getFilePath is read below, so
                // TO_PATH reflects the new name.
                String destinationFilename = cacheMap.getDestinationFilename(fromUri);
                cacheMap.setFilename(fromUri, destinationFilename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.brinomex.zike.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.brinomex.zike.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that was current at start, so the receiver can
                // route the result if the selection changes meanwhile.
                downloadIntent.putExtra("com.brinomex.zike.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brinomex.zike.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // bypasses the already-cached check above.
                downloadIntent.putExtra("com.brinomex.zike.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brinomex.zike.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);
                // Added after the service start; later calls for the same URI return true at the
                // top without another notification or count.
                addPending(fromUri);
                return true;
            }
        }

        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request; the counter and pending set change
     * later, when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.brinomex.zike.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
                intent.putExtra("com.brinomex.zike.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brinomex.zike.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when offline, with no map, an empty URI or an entry not marked cached. Returns
     * true for a cached entry in three cases: its file exists and an asynchronous delete starts,
     * its file is missing and the flag is cleared, or its path is empty and nothing changes.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()) {
            if (cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        // The callback runs when the delete task finishes; only a successful
                        // delete clears the cached flag and broadcasts DELETED.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        fileDeleteTask.execute(toPath);
                        return true;
                    } else {
                        // A missing file only clears the flag and resets the status; no broadcast
                        // is sent.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Skips files already marked not found and the current cache itself; the loader is told to
     * merge and delete, and AudioCacheLoaderReceiver handles the result.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {

            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
                intent.putExtra("com.brinomex.zike.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Reselecting the current name does nothing. With a named current cache, that map is
     * registered and saved under its own name before switching without merge. With no current
     * name, the unnamed working map is merged into the selected cache. Example: entries added
     * before any selection end up in the first cache chosen.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null, which switches without merge.
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the URI, since the set is dropped whenever it empties.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * class FileDownloaderReceiver
     * <p>
     * a BroadcastReceiver which waits for broadcasts coming from the
     * FileDownloader service, then processes the broadcasts before
     * sending its own
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Updates the current map for downloads started for the current cache or for URIs the
         * current map already tracks; a finished download for another cache is also passed to the
         * updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // whether the download was started for the currently selected audio cache
            String lastAudioCacheFilename = intent.getStringExtra("com.brinomex.zike.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the selection has changed since the download
            // started.
            final boolean lastAudioCacheWasCurrent = (lastAudioCacheFilename != null && lastAudioCacheFilename.equals(currentFilename));

            if ("com.brinomex.zike.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (lastAudioCacheWasCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brinomex.zike.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // URIs started elsewhere become pending here without raising
                        // activeDownloads; the clamp at zero on completion absorbs the extra
                        // decrement.
                        addPending(fromUri);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.brinomex.zike.AudioCache.broadcast.DOWNLOADING");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra("com.brinomex.zike.extra.FROM_URI", fromUri);
                        sendIntent.putExtra("com.brinomex.zike.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }
            }

            if ("com.brinomex.zike.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (lastAudioCacheWasCurrent || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.brinomex.zike.extra.TO_PATH");

                        // The cached flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the entry as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.brinomex.zike.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored; the download result stays
                            // recorded.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // PendingIntent was canceled - nothing we can do.  Nothing
                                    // bad will happen though.
                                }
                            }
                        }

                        // Read before the removal below, which would make isPending false.
                        boolean wasPending = (lastAudioCacheWasCurrent || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only pending downloads give back their count; at zero the map is saved
                        // before the notification is removed.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for downloads tagged with another cache, even when the current map also
                    // tracked the URI above. The updater gets all original extras, including
                    // autoplay, plus the cache name, key and path, so that cache's stored data can
                    // record the file.
                    if (!lastAudioCacheWasCurrent) {

                        // set the status and write the file path in only the cache
                        // where it was downloaded.
                        String filename = lastAudioCacheFilename;
                        String toPath = intent.getStringExtra("com.brinomex.zike.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent i = new Intent("com.brinomex.zike.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.brinomex.zike.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.brinomex.zike.extra.KEY", fromUri);
                            i.putExtra("com.brinomex.zike.extra.PATH", toPath);

                            // Uses a foreground start on API 26 and later, as with the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }

            } else if ("com.brinomex.zike.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Updates only the shared notification; the map and pending set are not touched.
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (lastAudioCacheWasCurrent || cacheMap.contains(fromUri)) {

                        long bytes;
                        long totalBytes;

                        bytes = intent.getLongExtra("com.brinomex.zike.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("com.brinomex.zike.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.brinomex.zike.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // The text is the last path segment, split at '/' or, failing that,
                            // '\'. Example: "/a/b/song.mp3" becomes "song.mp3"; a path with no
                            // separator is used whole.
                            int slash_index = toPath.lastIndexOf('/');
                            if (slash_index < 0) {
                                slash_index = toPath.lastIndexOf('\\');
                            }
                            if (slash_index >= 0) {
                                filename = toPath.substring(slash_index + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        // Reusing the startForeground id replaces the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.brinomex.zike.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Marks the entry CANCELLED; pending cleanup and the counter follow the same rules
                // as a finished download.
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (lastAudioCacheWasCurrent || cacheMap.contains(fromUri)) {

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (lastAudioCacheWasCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.brinomex.zike.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the entry ERROR and then releases its pending slot and count like a
                // cancellation.
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (lastAudioCacheWasCurrent || cacheMap.contains(fromUri)) {

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A downloader message is passed on in the FILE extra of the ERROR
                        // broadcast; without one, the generic error is sent.
                        String file = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                        if (file != null && file.length() > 0) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.brinomex.zike.AudioCache.broadcast.ERROR");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sendIntent.putExtra("com.brinomex.zike.extra.FILE", file);
                            broadcastManager.sendBroadcast(sendIntent);
                        } else {
                            broadcastError();
                        }

                        if (lastAudioCacheWasCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver
     * a BroadcastReceiver which listens for broadcasts from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Outcomes for any file other than savingFilename are ignored, so stale or foreign saver
         * broadcasts change nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brinomex.zike.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the map as saved; a status change after this point makes
                    // hasPendingChanges true again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.brinomex.zike.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.brinomex.zike.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(sendIntent);
                    savingFilename = "";
                    // Every saver outcome ends the save and starts any load that was waiting for
                    // it.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.brinomex.zike.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending.
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.brinomex.zike.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves changes pending and sends the generic error.
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * AudioCacheLoaderReceiver
     * a BroadcastReceiver which listens for broadcasts from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles both plain loads of the current cache and merge-and-delete loads started by
         * mergeAndDelete.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brinomex.zike.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // merge the loaded cache into the current one, then delete its file
                    if (intent.getBooleanExtra("com.brinomex.zike.extra.MERGE_AND_DELETE", false)) {

                        boolean merged = false;
                        // The merge path relies on the loaded map being registered under its
                        // filename; without one, nothing is merged or deleted.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = mapListener;
                                    cache.statusListener = mapStatusListener;
                                    // The current map is merged into the loaded one, which then
                                    // becomes current and is registered under the current name, so
                                    // its entries carry over to the current cache.
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    putCache(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String toPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; the not-found mark below
                                    // keeps the file from being merged again either way.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(toPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    // Drops the old name from the registry now that its entries
                                    // live under the current name.
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change means the merged map is saved at the next save
                            // check.
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {

                        // A load is applied only if its cache is still the current one;
                        // switchCache finds the loaded map in the registry and merges the working
                        // map into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.brinomex.zike.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                // In merge mode a missing file is recorded so it is not tried again; otherwise
                // only the load in flight reports an error.
                if (intent.getBooleanExtra("com.brinomex.zike.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.brinomex.zike.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                // Only the load in flight is reported as cancelled and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brinomex.zike.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
                // Merge-and-delete failures are ignored; only the load in flight reports an error
                // and is cleared.
                if (!intent.getBooleanExtra("com.brinomex.zike.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver
     * a BroadcastReceiver which listens for broadcasts from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Releases pending slots for downloads whose results were saved into another cache by the
         * updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brinomex.zike.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brinomex.zike.extra.PATH");
                    // Reads the same autoplay extras that were copied from the downloader's
                    // broadcast into the updater intent.
                    if (intent.getBooleanExtra("com.brinomex.zike.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do here...
                            }
                        }
                    }
                    // When the URI is no longer pending, for example because the current map also
                    // tracked it and the DOWNLOADED handler already released it, only the
                    // broadcast is sent, so the count drops once.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.brinomex.zike.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending slot and count; no broadcast is
                // sent.
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brinomex.zike.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no error broadcast.
                String fromUri = intent.getStringExtra("com.brinomex.zike.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


}
