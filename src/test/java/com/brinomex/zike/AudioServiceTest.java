/*
 * Runs AudioService, SetRingtoneService and TimeFormatter under Robolectric and watches the
 * service through the local broadcasts it sends. setUp makes every data source a prepared 5000 ms
 * track and registers one receiver for the state, track, position and ringtone actions, and
 * tearDown removes it. Tests pass intents straight to onStartCommand through send, which then
 * drains the main looper so that queued player callbacks and broadcasts arrive before the asserts.
 * Each test shares the received list, and take empties it, so each check sees only the broadcasts
 * since the previous take.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Used as the playlist id in playlist() and as the PLAYLIST_ID extra in the load test.
	 */
	private static final String KEY = "Audio574678/playlist_1014689_794668_574678";

	private final Application app = RuntimeEnvironment.getApplication();
	// Broadcasts received: action suffix, and the state name for STATE_CHANGED.
	private final List<String> received = new ArrayList<>();
	/**
	 * Turns each broadcast into a short string, e.g. action ending ".STATE_CHANGED" with state
	 * "Playing" gives "STATE_CHANGED Playing", and an action with no state extra gives only its
	 * suffix, such as "POSITION_CHANGED".
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String state = intent.getStringExtra("com.brinomex.zike.extra.STATE");
			received.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
		}
	};

	@Before
	public void setUp()
	{
		// Tracks of 5 s, prepared at once (the host's part: MediaPlayer plays what it has a media info for).
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
		filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
		filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
		filter.addAction("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
		// A broadcast matches only if the filter holds every category the intent carries, so
		// intents tagged with the default category also reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Playlist playlist()
	{
		return new Playlist.PlaylistExpander(KEY, "com.brinomex.zike.Audio574678")
				.fromResources(app, R.array.Audio574678_track_files, R.array.Audio574678_track_titles,
						R.array.Audio574678_track_descriptions, R.array.Audio574678_track_types)
				.build();
	}

	private static void send(AudioService service, Intent intent)
	{
		// The start id is always 1, and the test never stops the service between sends.
		service.onStartCommand(intent, 0, 1);
		// Runs what the service and the shadow player queued on the main thread, including
		// LocalBroadcastManager deliveries, so take() sees them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> take()
	{
		// Copied before clearing, so the returned list keeps the broadcasts.
		List<String> copy = new ArrayList<>(received);
		received.clear();
		return copy;
	}

	@Test
	public void playPauseNextAndCompletion()
	{
		AudioService service = Robolectric.setupService(AudioService.class);
		Playlist playlist = playlist();
		service.setPlaylist(playlist);

		send(service, new Intent(service.getPlayAction()).putExtra("com.brinomex.zike.extra.TRACK_INDEX", 0));
		// A new track announces itself first, then Preparing, and then Playing at once because the
		// media info has no preparation delay.
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED"), take());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals("First track", service.getNowPlayingText());
		// The 5000 comes from the media info provider in setUp.
		assertEquals(5000, service.getDuration());

		send(service, new Intent(service.getPauseAction()));
		// Pausing sends only a state change, with no track or position broadcast.
		assertEquals(List.of("STATE_CHANGED Paused"), take());
		// PLAY of the paused track resumes it.
		send(service, new Intent(service.getPlayAction()).putExtra("com.brinomex.zike.extra.TRACK_INDEX", 0));
		assertEquals(List.of("STATE_CHANGED Playing", "POSITION_CHANGED"), take());

		// NEXT moves the playlist from index 0 to 1, and the service's current item follows the
		// playlist.
		send(service, new Intent(service.getNextAction()));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Second track", service.getCurrentItem().title);
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED"), take());

		// The last track ends with repeat off: the player stops; with all tracks repeated it goes on at the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six seconds passes the 5000 ms end of the second track, which is the last of this
		// two-track playlist, so with repeat off the service stops and drops its item.
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		// contains rather than equals, since other broadcasts may come with the stop.
		assertTrue(take().contains("STATE_CHANGED Stopped"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, new Intent(service.getPlayAction()).putExtra("com.brinomex.zike.extra.TRACK_INDEX", 1));
		// 5500 ms passes the end of track 1 at 5000 ms, so ALL_TRACKS wraps to index 0, and stays
		// short of a second end at 10000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void playWaitsForTheLoadedPlaylist() throws Exception
	{
		AudioService service = Robolectric.setupService(AudioService.class);
		Intent load = new Intent("com.brinomex.zike.Audio574678.PlaylistManager.action.LOAD");
		// The service has no playlist yet, so a PLAY naming a playlist id makes it fire the load
		// PendingIntent and wait.
		send(service, new Intent(service.getPlayAction())
				.putExtra("com.brinomex.zike.extra.TRACK_INDEX", 1)
				.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", KEY)
				.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load.setClassName(app, "com.brinomex.zike.Audio574678_PlaylistManager"), 0)));
		// Robolectric records the service start made through the PendingIntent instead of running
		// it.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist loaded = playlist();
		// The load is reported from another thread; join makes sure it has finished, and the idle
		// then runs whatever it handed to the main looper, after which the service plays the
		// requested index 1.
		Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		manager.start();
		manager.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void setsAnAssetAsRingtone() throws Exception
	{
		Playlist playlist = playlist();
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
				.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
				.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// handleIntent runs onHandleIntent on the test thread; the idle that follows delivers the
		// RINGTONE_SET broadcast.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("RINGTONE_SET"), take());
		// The new default ringtone is read back through its content URI, and the test checks the
		// copy's length against a fixed byte count.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone))
		{
			assertEquals(844, copy.readAllBytes().length);
		}
	}

	@Test
	public void formatsPlayTimes()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 245000 ms is 245 s, that is 4 min 5 s, so "4:05": minutes are not padded and seconds
		// take two digits.
		assertEquals("4:05", TimeFormatter.format(245000));
		// 3723000 ms is 3723 s, that is 1 h 2 min 3 s; an hours field appears only here, since
		// 245000 gave no hours.
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
