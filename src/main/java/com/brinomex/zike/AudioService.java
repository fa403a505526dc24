/*
 * Plays a Playlist's tracks with one MediaPlayer in a service driven by start intents: PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS. Every state change, track change, position tick and error is
 * reported as a local broadcast. A PLAY for a playlist not yet loaded fires the intent's load
 * PendingIntent and waits. A manager then calls onPlaylistLoaded from a worker thread, which posts
 * adopt() to the main thread to start it. A track goes from Preparing (async prepare) to Playing,
 * can be Paused, and ends in Stopped. Completion advances the playlist or stops the service, and
 * only the Playing state keeps the service in the foreground.
 */
package com.brinomex.zike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Plays the tracks of a playlist with MediaPlayer and tells the screens what it does.
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.brinomex.zike.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.brinomex.zike.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.brinomex.zike.audio.action.STOP";
	private static final String ACTION_NEXT = "com.brinomex.zike.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.brinomex.zike.audio.action.PREVIOUS";
	private static final String CHANNEL_ID = "AudioService";
	private static final int NOTIFICATION_ID = 1;

	// Playlists the managers loaded, by id: a PLAY naming one of them needs no load.
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
	/**
	 * This field is volatile because it is set and cleared in onCreate and onDestroy but read from
	 * a manager's worker thread in onPlaylistLoaded.
	 */
	private static volatile AudioService running;

	// Track to play when the playlist a PLAY waits for is loaded.
	public int startIndex;

	/**
	 * This handler uses the main looper, so work posted from other threads and the position loop
	 * run on the thread that drives the player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	/**
	 * Becomes true once onPrepared fires for the current player. Until then getDuration and
	 * getPosition return -1, seekTo does nothing and a paused PLAY restarts the track instead of
	 * resuming it.
	 */
	private boolean prepared;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	// Id of the playlist a PLAY waits for, and whether to play it when it comes.
	private String waitingId;
	private boolean autoPlay;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends itself once playback leaves Playing, and setState posts it again on
			// the next Playing.
			if (state != PlaybackState.Playing) return;
			send(new Intent("com.brinomex.zike.broadcast.POSITION_CHANGED")
					.putExtra("com.brinomex.zike.extra.SEEK_POSITION", getPosition()));
			// The 1000 ms delay gives one POSITION_CHANGED broadcast per second while playing.
			handler.postDelayed(this, 1000);
		}
	};

	// Worker thread: a manager loaded p.
	public static void onPlaylistLoaded(final Playlist p)
	{
		synchronized (loadedPlaylists)
		{
			// The map is filled even when no service instance runs, so a later PLAY for this id
			// needs no load.
			loadedPlaylists.put(p.id, p);
		}
		final AudioService service = running;
		if (service == null) return;
		// adopt changes player state, so it is posted to the main thread instead of running on the
		// caller's thread.
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				service.adopt(p);
			}
		});
	}

	// Worker thread: a manager expanded old into a new playlist; the loaded copy is stale.
	public static void onPlaylistExpanded(Playlist old)
	{
		synchronized (loadedPlaylists)
		{
			loadedPlaylists.remove(old.id);
		}
	}

	private static Playlist loadedPlaylist(String id)
	{
		synchronized (loadedPlaylists)
		{
			return loadedPlaylists.get(id);
		}
	}

	private void adopt(Playlist p)
	{
		// Case one: p is the playlist a PLAY waits for, so it plays from startIndex. Clearing
		// autoPlay first stops a second load of the same id from restarting playback.
		if (autoPlay && p.id.equals(waitingId))
		{
			autoPlay = false;
			playlist = p;
			play(startIndex);
		}
		else if (p.matches(playlist))
		{
			// Case two: p is a fresh copy of the playlist being played, so the current index and
			// state carry over and playback goes on undisturbed. In every other case p stays only
			// in the loaded map.
			p.setCurrentIndex(playlist.getCurrentIndex());
			p.playbackState = state;
			playlist = p;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkUtils.init(this);
		// Notification channels exist from API 26. Low importance keeps the playback notification
		// silent.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		running = this;
	}

	@Override
	public void onDestroy()
	{
		// The static is cleared only if it still points here, so a newer instance stays
		// registered.
		if (running == this) running = null;
		handler.removeCallbacks(positionUpdater);
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is treated as no action.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) onPlay(intent);
		else if (ACTION_PAUSE.equals(action)) pause();
		else if (ACTION_STOP.equals(action)) stop();
		else if (ACTION_NEXT.equals(action))
		{
			// The player moves only when advance reports a new current track.
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) moveTo(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				moveTo(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: after the process is killed the service is not recreated to replay a
		// command.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent)
	{
		String id = intent.getStringExtra("com.brinomex.zike.extra.PLAYLIST_ID");
		// Only a PLAY naming a playlist other than the current one switches playlists. Without an
		// id, the current playlist is used.
		if ((id != null) && ((playlist == null) || !id.equals(playlist.id)))
		{
			Playlist loaded = loadedPlaylist(id);
			if (loaded == null)
			{
				// Load it first; adopt() plays it.
				waitingId = id;
				startIndex = intent.getIntExtra("com.brinomex.zike.extra.TRACK_INDEX", 0);
				autoPlay = true;
				PendingIntent loadIntent = intent.getParcelableExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT");
				try
				{
					if (loadIntent != null) loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// The load intent is gone, so no load will arrive for it. The wait is given
					// up, and a later load of this id won't start playback on its own.
					autoPlay = false;
				}
				return;
			}
			playlist = loaded;
		}
		if (playlist == null) return;
		// Example: the service is paused on track 3 and a PLAY comes without an index. The index
		// defaults to 3, and if the prepared item is still that track, playback resumes in place
		// instead of restarting.
		int index = intent.getIntExtra("com.brinomex.zike.extra.TRACK_INDEX", playlist.getCurrentIndex());
		if ((state == PlaybackState.Paused) && prepared && (index == playlist.getCurrentIndex()) &&
				AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			play(index);
		}
	}

	// Next/previous: plays the new current track unless stopped.
	private void moveTo(int index)
	{
		// While stopped, only the playlist's index moves. TRACK_CHANGED lets the screens show the
		// new track without playing it.
		if (state == PlaybackState.Stopped) send(new Intent("com.brinomex.zike.broadcast.TRACK_CHANGED"));
		else play(index);
	}

	private void play(int index)
	{
		// An invalid index leaves everything as it was, including the current player.
		if (!playlist.isValidIndex(index)) return;
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is built, so at most one player exists at
		// a time.
		release();
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		send(new Intent("com.brinomex.zike.broadcast.TRACK_CHANGED"));
		send(new Intent("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try
		{
			if (currentItem.isAsset())
			{
				// Asset urls are relative to the playlist's folder in the app assets.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has already taken the descriptor, so it is closed at once.
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.url);
			}
			player.prepareAsync();
			// onPrepared is delivered later through the main looper, so by then the state is
			// Preparing. Playback starts only if the state is still Preparing at that point.
			setState(PlaybackState.Preparing);
		}
		catch (IOException e)
		{
			// A failure to open the source broadcasts ERROR and stops the service.
			error(e.getMessage());
		}
	}

	private void pause()
	{
		// Pause acts only while playing; during Preparing it is ignored.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// Stopping also ends the service's started state.
		stopSelf();
	}

	private void release()
	{
		if (player != null) player.release();
		player = null;
		prepared = false;
	}

	private void error(String message)
	{
		send(new Intent("com.brinomex.zike.broadcast.ERROR").putExtra("com.brinomex.zike.extra.ERROR_MESSAGE", message));
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// prepared is set before the state check, so a player that finished preparing still
		// reports its duration and position.
		if (state != PlaybackState.Preparing) return;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// At the end of a track, advance picks the next one; when it reports none, the service
		// stops.
		if (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) play(playlist.getCurrentIndex());
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		error("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		send(new Intent("com.brinomex.zike.broadcast.STATE_CHANGED")
				.putExtra("com.brinomex.zike.extra.STATE", newState.name())
				.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0));
		if (newState == PlaybackState.Playing)
		{
			startForeground(NOTIFICATION_ID, buildNotification());
			// The callback is removed before being posted, so repeated Playing states never run
			// two position loops.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
		else
		{
			// Any state other than Playing leaves the foreground and removes the notification.
			stopForeground(true);
		}
	}

	private Notification buildNotification()
	{
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		open.putExtra("AutoPlayTrack", -1);
		open.putExtra("fromNotification", true);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the ones just
		// set on the launch intent.
		notification.contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		return notification;
	}

	private void send(Intent intent)
	{
		// The category is added to every broadcast, so receivers filtering on CATEGORY_DEFAULT
		// receive them.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public int getDuration()
	{
		// -1 means no prepared track.
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if (prepared) player.seekTo(ms);
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		// This is true only between onPrepared and the next release, not merely while an item is
		// selected.
		return prepared;
	}

	// Playing from the network (remote tracks stream).
	public boolean isStreaming()
	{
		return (currentItem != null) && !currentItem.isAsset();
	}

	public String getNowPlayingText()
	{
		return (currentItem != null) ? currentItem.title : "";
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// With no playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}
}
