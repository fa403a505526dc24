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

public class Audio574677_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio574677_PlaylistManager() {
        super("Audio574677_PlaylistManager");
    }

    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.brinomex.zike.Audio574677.PlaylistManager.action.LOAD", null, paramContext, Audio574677_PlaylistManager.class);
        localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist localObject1 = null;
        if (this.loader != null) {
            try {
                long l = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                    return localObject1;

                // a positive maximum age rejects playlists that are older or dated in the future
                l -= this.loader.timestamp;
                if ((paramLong > 0L) && ((l < 0L) || (l > paramLong))) {
                    setStatus(PlaylistStatus.STALE);
                    localObject1 = null;
                    return localObject1;
                }
                Playlist localObject3 = this.loader.getPlaylist(this);
                localObject1 = localObject3;
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(localObject1);
                return localObject1;
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localObject1;
    }

    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences;
        if ((localSharedPreferences = paramContextWrapper.getSharedPreferences("com.brinomex.zike.Audio574677.PlaylistManager", 0)) != null) {
            if (localSharedPreferences.contains("STATUS"))
                localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localStatus;
    }

    public static String getActionPrefix() {
        return "com.brinomex.zike.Audio574677.PlaylistManager.";
    }

    static void setPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist playlist, String paramString) {
        if ((playlist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", paramString);

                this.broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences;
        if ((localSharedPreferences = getSharedPreferences("com.brinomex.zike.Audio574677.PlaylistManager", 0)) != null) {
            SharedPreferences.Editor localEditor;
            if ((localEditor = localSharedPreferences.edit()) != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
                    paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus;
        return ((localPlaylistStatus = getStatus(paramContextWrapper)) == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus;
        return ((localPlaylistStatus = getStatus(paramContextWrapper)) == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String str = paramIntent.getAction();
            if ("com.brinomex.zike.Audio574677.PlaylistManager.action.LOAD".equals(str)) {
                setStatus(PlaylistStatus.LOADING);
                str = paramIntent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                long l = paramIntent.getLongExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str == null) || ("".equals(str))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(str, null);
                } else {
                    Playlist localPlaylist = loadPlaylist(str, l);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(str, null);
                    } else if ((this.loader != null) && (this.loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(str, null);
                    } else if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(str, null);
                    } else if (localPlaylist != null) {
                        Intent localObject;
                        if (localPlaylist != null) {
                            localObject = new Intent();
                            localObject.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localObject.addCategory("android.intent.category.DEFAULT");

                            currentPlaylist = localPlaylist;
                            localObject.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", str);
                            localObject.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

                            this.broadcastManager.sendBroadcast(localObject);
                        }
                    } else {
                        Intent localObject = new Intent();
                        localObject.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localObject.addCategory("android.intent.category.DEFAULT");
                        localObject.putExtra("com.brinomex.zike.PlaylistManager.extra.STATUS", this.status.name());
                        localObject.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", str);

                        this.broadcastManager.sendBroadcast(localObject);
                    }
                }
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.EXPAND".equals(str)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null) {
                    String str2 = localPlaylist.id;
                    Playlist localObject = null;
                    int i = paramIntent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str1 = paramIntent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME");
                    boolean bool = (!"".equals(str1)) && (paramIntent.getBooleanExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                    } else if (localPlaylist != null) {
                        Resources localResources;
                        if ((localResources = getResources()) != null) {
                            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                            if (this.expander != null) {
                                String[] arrayOfString1 = localResources.getStringArray(i);
                                String[] arrayOfString2 = localResources.getStringArray(j);
                                String[] arrayOfString3 = localResources.getStringArray(k);
                                String[] arrayOfString4 = localResources.getStringArray(m);
                                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                localPlaylistExpander.folder = localPlaylist.folder;
                                localPlaylistExpander.source = localPlaylist.source;
                                localPlaylistExpander.shuffleMode = localPlaylist.shuffleMode;
                                localPlaylistExpander.repeatMode = localPlaylist.repeatMode;
                                localObject = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                            }
                        }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str2);
                    } else if (localObject != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist);
                        if (localObject != null) {
                            paramIntent = new Intent();
                            paramIntent.setAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            paramIntent.addCategory("android.intent.category.DEFAULT");

                            currentPlaylist = localObject;
                            paramIntent.putExtra("com.brinomex.zike.PlaylistManager.extra.PLAYLIST_ID", localObject.id);

                            this.broadcastManager.sendBroadcast(paramIntent);
                        }
                        if (bool)
                            savePlaylist(localObject, str1);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.SAVE".equals(str)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME"));
            } else if ("com.brinomex.zike.Audio574677.PlaylistManager.action.CANCEL".equals(str)) ; // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if ((paramIntent != null) && ("com.brinomex.zike.Audio574677.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
