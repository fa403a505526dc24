/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports results through local broadcasts. Progress is recorded twice: in the volatile
 * status field and as an enum name in private shared preferences, which the static query methods
 * read without needing a service instance. LOAD reads a file through a Playlist.PlaylistLoader.
 * EXPAND rebuilds the static current playlist from string-array resources with a
 * Playlist.PlaylistExpander and may save the result afterwards. SAVE writes the current playlist.
 * A CANCEL intent is caught on the main thread in onStartCommand, which flags the loader and
 * expander as cancelled while the worker polls them.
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

public class Audio574662_PlaylistManager extends IntentService
{
    private static final    String PREFIX   = "com.brinomex.zike.Audio574662.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so getActionPrefix does not
     * cover them.
     */
    private static final    String EXTRA_PREFIX = "com.brinomex.zike.PlaylistManager.";

    private static final    String PREFS_NAME   = "com.brinomex.zike.Audio574662.PlaylistManager";
    /**
     * The status is stored under this key as PlaylistStatus.name(), and getStatus turns it back
     * with valueOf.
     */
    private static final    String PREF_STATUS  = "STATUS";

    private static final    String LOAD     = PREFIX + "action.LOAD";
    private static final    String EXPAND   = PREFIX + "action.EXPAND";
    private static final    String SAVE     = PREFIX + "action.SAVE";
    private static final    String CANCEL   = PREFIX + "action.CANCEL";

    private static final    String ERROR   = PREFIX + "broadcast.ERROR";
    private static final    String PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final    String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final    String PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final    String PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * This is the only extra key visible to the rest of the package.
     */
    static final            String FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
    private static final    String FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final    String TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final    String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final    String PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final    String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final    String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final    String STATUS           = EXTRA_PREFIX + "extra.STATUS";
    private static final    String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives service instances and is shared with callers; it is replaced only
     * after a successful LOAD or EXPAND.
     */
    private static 			Playlist		currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile 		PlaylistStatus  status                  = PlaylistStatus.UNKNOWN;
	private volatile        Playlist.PlaylistLoader         loader;
	private volatile 		Playlist.PlaylistExpander       expander;
	private                 LocalBroadcastManager           broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and never reset in this class, so it stays set for
	 * the rest of this instance's life.
	 */
	private volatile		boolean					        cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent       = new Intent(Audio574662_PlaylistManager.LOAD, null, context, Audio574662_PlaylistManager.class);

		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or exceptions; every path except cancel or
	 * failure also sets a status that explains the null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist retval = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		loader          = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				long    timestamp   = System.currentTimeMillis();

				loader.load(this, filename);

				// Leaves the status at LOADING; onHandleIntent then checks the loader itself for
				// cancellation.
				if(loader.isCancelled() || loader.hasFailed())
					return retval;

				long diff           = timestamp - loader.timestamp;

				// Example: with maxAge 86400000 and a file stamped 90000000 ms ago, diff exceeds
				// maxAge and the result is STALE; a timestamp in the future gives a negative diff
				// and is also stale.
				if((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				retval      = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(retval);
			}
			catch(FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; any other input, or an IOException from
	 * save, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean					success		= false;

		if((playlist != null) && (filename != null) && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader; onDestroy does not mark it cancelled while
			// the status is SAVING.
			loader      = new Playlist.PlaylistLoader(playlist);

			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success         = true;

					Intent intent   = new Intent();

					intent.setAction(Audio574662_PlaylistManager.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio574662_PlaylistManager.FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e) {e.printStackTrace();}
			}
		}

		if( ! success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before the preference write, so broadcastError, which reads the field,
	 * always reports the latest status.
	 */
	private void setStatus(final PlaylistStatus s)
	{
		status      = s;

		SharedPreferences   prefs   = Audio574662_PlaylistManager.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs        != null)
		{
			SharedPreferences.Editor    editor  = prefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_STATUS, s.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell the cause apart; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent  intent  = new Intent();

		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());

		if(filename         != null)
			intent.putExtra(FILENAME, filename);

		if(playlistId       != null)
			intent.putExtra(PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	//==========================================================================

	public static String getActionPrefix()
	{
		return(PREFIX);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the first intent is
	 * handled.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus  retval  = PlaylistStatus.UNKNOWN;

		SharedPreferences   prefs   = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs        != null)
		{
			if(prefs.contains(PREF_STATUS))
			{
				retval      = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
			}
		}

		return retval;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist     = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expansion can end in a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus  s   = getStatus(context);

		return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus  s   = getStatus(context);

		return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	//==========================================================================

	public Audio574662_PlaylistManager() {super(Audio574662_PlaylistManager.class.getSimpleName());}

	//==========================================================================
	// IntentService
	//==========================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();
        // Set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only when not saving; the expander is cancelled whatever
		// the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			String  action  = intent.getAction();

			if(LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String      filename    = intent.getStringExtra(FILENAME);
				// Without the extra, the age limit is one day in milliseconds.
				long        maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L);

				if((filename        != null) && ! "".equals(filename))
				{
					Playlist    playlist    = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority over any playlist that was produced.
					if(cancelled || ((loader      != null) && loader.isCancelled()) || ((expander    != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist here means stale, not found or load error, and the
						// STATUS extra tells which; after a loader failure it still reads LOADING.
						if(playlist         != null)
						{
							Intent  outtent = new Intent();

							outtent.setAction(PLAYLIST_LOADED);
							outtent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can read it at once through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							outtent.putExtra(FILENAME, filename);
							outtent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outtent);
						}
						else
						{
							Intent  outtent = new Intent();

                            outtent.setAction(PLAYLIST_NOT_LOADED);
                            outtent.addCategory(Intent.CATEGORY_DEFAULT);

                            outtent.putExtra(STATUS, status.name());
                            outtent.putExtra(FILENAME, filename);

                            broadcastManager.sendBroadcast(outtent);
                        }
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean             success     = false;
				boolean             save        = false;
				// This local shadows the field; it is published to the field before expansion so a
				// CANCEL can reach it.
				Playlist. PlaylistExpander expander;
				Playlist            playlist    = null;

				Playlist            original    = getCurrentPlaylist();

				if(original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String              playlistId  = original.id;

				// Missing resource extras default to 0 and are passed as-is to getStringArray.
				int                 filesId     = intent.getIntExtra(FILES_RES_ID, 0);
				int					titlesId    = intent.getIntExtra(TITLES_RES_ID, 0);
				int					descriptionIdsId	= intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int					trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

				String              filename    = intent.getStringExtra(FILENAME);

				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if ( ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
					save = true;

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				}
				else if(original != null)
				{
					Resources           r           = getResources();

					if(r != null)
					{
						expander        = new Playlist.PlaylistExpander(original.id, original.name);
						this.expander   = expander;

						if(expander != null)
						{
							String[]            files   = r.getStringArray(filesId);
                            String[] titles      = r.getStringArray(titlesId);
                            String[] descriptions   = r.getStringArray(descriptionIdsId);
							String[] trackTypes = r.getStringArray(trackTypesId);

							expander.folder          = original.folder;
							expander.source          = original.source;
							expander.shuffleMode     = original.shuffleMode;
							expander.repeatMode      = original.repeatMode;

							playlist        = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if(this.expander != null)
				{
					// A cancelled expansion discards the built playlist, so the current playlist
					// stays the original.
					if(this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}
				}

				if(playlist         != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					success = true;
					// AudioService receives the original playlist, while the expanded one becomes
					// current.
					AudioService.onPlaylistExpanded(original);

					if(playlist     != null)
					{
						Intent      outtent     = new Intent();

						outtent.setAction(PLAYLIST_EXPANDED);
						outtent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outtent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outtent);
					}
				}

				// A save runs only after the expanded playlist has been published, and it writes
				// the expanded playlist.
				if( ! success)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(save)
					savePlaylist(playlist, filename);
			}
			else if(SAVE.equals(action))
			{
				// Set here even though savePlaylist sets it again, so the status is SAVING before
				// its argument checks run.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			}
			else if(CANCEL.equals(action)) {}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the CANCEL intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if((intent != null) && CANCEL.equals(intent.getAction()))
		{
			cancelled     = true;

			if(loader != null)
				loader.state       = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
