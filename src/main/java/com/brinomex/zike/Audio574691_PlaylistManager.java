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

public class Audio574691_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = com.brinomex.zike.PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio574691_PlaylistManager() {
        super("Audio574691_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.brinomex.zike.Audio574691.PlaylistManager.action.LOAD", null, context, Audio574691_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private com.brinomex.zike.Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            com.brinomex.zike.PlaylistStatus playliststatus;
            try {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // age of the stored playlist; a positive maximum age rejects older ones
                l1 -= loader.timestamp;
                if (l > 0L && (l1 < 0L || l1 > l)) {
                    setStatus(com.brinomex.zike.PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(com.brinomex.zike.PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                playliststatus = com.brinomex.zike.PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                playliststatus = com.brinomex.zike.PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        com.brinomex.zike.PlaylistStatus playliststatus = com.brinomex.zike.PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.brinomex.zike.Audio574691.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return com.brinomex.zike.PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", com.brinomex.zike.PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574691.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s) {
        if (playlist == null || s == null || "".equals(s)) {
            setStatus(com.brinomex.zike.PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(com.brinomex.zike.PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        } else {
            try {
                loader.save(this, s);
                setStatus(com.brinomex.zike.PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(com.brinomex.zike.PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.brinomex.zike.Audio574691.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != com.brinomex.zike.PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String s = intent.getAction();
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.LOAD".equals(s)) {
            setStatus(com.brinomex.zike.PlaylistStatus.LOADING);
            String s6 = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
            long l1 = intent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s6 == null || "".equals(s6)) {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_LOADING);
                broadcastError(s6, null);
                return;
            }
            Playlist playlist1 = loadPlaylist(s6, l1);
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s6, null);
                return;
            }
            if (playlist1 != null) {
                if (playlist1 != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist1;
                    intent1.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", s6);
                    intent1.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                return;
            } else {
                Intent intent2 = new Intent();
                intent2.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", s6);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
        }
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.EXPAND".equals(s)) {
            setStatus(com.brinomex.zike.PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            com.brinomex.zike.Playlist playlist2 = null;
            String s1 = playlist.id;
            int i = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i1 = intent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s2 = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
            boolean flag = !("".equals(s2) || !intent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (cancelled) {
                // reported here, then the outcome checks below still run
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String as[] = resources.getStringArray(i);
                        String as1[] = resources.getStringArray(j);
                        String as2[] = resources.getStringArray(k);
                        String as3[] = resources.getStringArray(i1);
                        expander.folder = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        playlist2 = expander.expand(as, as1, as2, as3).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(com.brinomex.zike.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s1);
                return;
            }
            if (playlist2 != null) {
                setStatus(com.brinomex.zike.PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist2 != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.brinomex.zike.Audio574691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist2;
                    intent3.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                    broadcastManager.sendBroadcast(intent3);
                }
                if (flag)
                    savePlaylist(playlist2, s2);
                return;
            } else {
                setStatus(com.brinomex.zike.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s1);
                return;
            }
        }
        if ("com.brinomex.zike.Audio574691.PlaylistManager.action.SAVE".equals(s)) {
            setStatus(com.brinomex.zike.PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.brinomex.zike.Audio574691.PlaylistManager.action.CANCEL".equals(s);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        if (intent != null && "com.brinomex.zike.Audio574691.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
