/*
 * Tests Playlist navigation, comparison, JSON persistence, expansion of remote lists and loading
 * from resources. Playlists come from two helpers: files() feeds generated arrays to
 * PlaylistExpander, and load() writes a JSON document to app-private storage and reads it back
 * through PlaylistLoader, which lets a test set fields such as a shuffled play order directly. The
 * expansion test starts the JDK's HttpServer on a loopback port and serves M3U, PLS and RSS bodies
 * for the expander to fetch, stopping it in a finally block. The saved-file tests write into the
 * same private files directory.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds n items named "track0.wav", "Track 0" and so on, with empty descriptions and type
	 * "file"; the second expander argument becomes the playlist name, as the loader test shows
	 * with "Owner".
	 */
	private static Playlist files(String id, int n)
	{
		String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "file";
		}
		return new Playlist.PlaylistExpander(id, "Owner").expand(files, titles, descriptions, types).build();
	}

	private Playlist load(String json) throws Exception
	{
		// MODE_PRIVATE replaces any earlier file, so each load reads only the JSON given, and the
		// stream is closed before the loader opens the file.
		try (FileOutputStream out = context.openFileOutput("test_playlist.json", Context.MODE_PRIVATE))
		{
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		return loader.getPlaylist(context);
	}

	@Test
	public void advanceFollowsRepeatAndShuffleModes() throws Exception
	{
		Playlist p = files("k", 3);
		p.setCurrentIndex(2);
		// On the last of three tracks a manual advance wraps to the first (2 to 0) under the
		// repeat mode files() leaves.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		// With ONE_TRACK a manual advance still moves on (0 to 1), but an automatic one stays on
		// track 1.
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		p.previous();
		// previous() wraps backwards: 1 to 0, then 0 to 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF an automatic advance from the last track returns false and leaves the
		// index at 2; ALL_TRACKS wraps it to 0 instead.
		assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());

		// Shuffled play order 0 -> 2 -> 1.
		Playlist s = load("{\"version\":1,\"timestamp\":5,\"id\":\"k\",\"name\":\"n\",\"folder\":\"k\",\"source\":\"AUTOMATIC\","
				+ "\"shuffleMode\":\"SHUFFLE\",\"repeatMode\":\"OFF\",\"currentIndex\":0,\"playbackState\":\"Stopped\",\"order\":[0,2,1],"
				+ "\"items\":[{\"title\":\"a\",\"url\":\"a\",\"type\":\"ASSET\"},{\"title\":\"b\",\"url\":\"b\",\"type\":\"ASSET\"},{\"title\":\"c\",\"url\":\"c\",\"type\":\"ASSET\"}]}");
		// The index follows the stored order, not the index: from 0 it goes to 2 and then to 1,
		// the end of the order.
		assertTrue(s.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, s.getCurrentIndex());
		assertTrue(s.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, s.getCurrentIndex());
		assertFalse(s.advance(Playlist.AdvanceReason.AUTOMATIC));
		s.previous();
		// previous() steps back in the order from 1 to 2; stepping by index would have given 0.
		assertEquals(2, s.getCurrentIndex());

		// shuffle() makes a new play order that visits every track once.
		Playlist big = files("big", 20);
		Playlist same = files("big", 20);
		big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		big.shuffle();
		// same has the unshuffled order of an otherwise equal playlist, so the comparison shows
		// the order changed.
		assertFalse(big.hasSameOrder(same));
		Set<Integer> visited = new HashSet<Integer>();
		for (int i = 0; i < 20; i++)
		{
			// Manual advances wrap at the end of the order, so 20 steps from any start cover the
			// full cycle, and 20 distinct indexes show the order is a permutation.
			assertTrue(big.advance(Playlist.AdvanceReason.MANUAL));
			visited.add(big.getCurrentIndex());
		}
		assertEquals(20, visited.size());
	}

	@Test
	public void comparisonsTellObjectPlaylistAndOrder()
	{
		Playlist a = files("k", 3);
		Playlist b = files("k", 3);
		Playlist other = files("other", 3);
		assertTrue(a.isIdentical(a));
		// isIdentical compares the objects, so an equal copy fails it while matches accepts it.
		assertFalse(a.isIdentical(b));
		assertTrue(a.matches(b));
		assertFalse(a.matches(other));
		assertTrue(a.hasSameOrder(b));
		// other differs only in its id, and files("k", 2) only in its length; each breaks
		// hasSameOrder.
		assertFalse(a.hasSameOrder(other));
		assertFalse(a.hasSameOrder(files("k", 2)));
	}

	@Test
	public void loaderSavesAndLoadsKeepingTheExpansionTime() throws Exception
	{
		Playlist p = files("Audio574678/playlist_1014689_794668_574678", 3);
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.playbackState = AudioService.PlaybackState.Paused;
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		// The loader built from a playlist stamps the expansion time, which must be positive.
		long expanded = saver.timestamp;
		assertTrue(expanded > 0);
		saver.save(context, "Audio574678_playlist.json");
		assertFalse(saver.hasFailed());

		// The sleep makes a newly taken time differ, so an equal timestamp after loading shows it
		// was read from the file.
		Thread.sleep(5);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio574678_playlist.json");
		assertFalse(loader.hasFailed());
		assertEquals(expanded, loader.timestamp);
		Playlist q = loader.getPlaylist(context);
		assertEquals(p.id, q.id);
		// The name saved is the one files() gave the expander.
		assertEquals("Owner", q.name);
		assertEquals(p.folder, q.folder);
		assertEquals(2, q.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, q.playbackState);
		assertTrue(q.getItem(1).matches(p.getItem(1)));
		assertTrue(q.hasSameOrder(p));

		// A re-save keeps the time of expansion.
		new Playlist.PlaylistLoader(q).save(context, "Audio574678_playlist.json");
		Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
		again.load(context, "Audio574678_playlist.json");
		assertEquals(expanded, again.timestamp);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try
		{
			// No file has this name, so load throws FileNotFoundException, and hasFailed must
			// already be true when it does.
			missing.load(context, "Audio574657_playlist.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			assertTrue(missing.hasFailed());
		}
	}

	@Test
	public void expandFetchesPlaylistsAndPodcasts() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The #EXTINF line names the first entry; the blank line is skipped, and the relative
		// "live/two" resolves against the list's URL.
		serve(server, "/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:1/one\n\nlive/two\n");
		// A PLS entry pairs File1 with Title1.
		serve(server, "/radio/list.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/three\nTitle1=Radio Three\n");
		serve(server, "/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:1/e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:1/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistExpander("key", "Owner").expand(
					new String[]{"track1.wav", base + "/radio/list.m3u", base + "/radio/list.pls", base + "/feed.xml"},
					new String[]{"Track", "Radio", "Pls", "Podcast"},
					new String[]{"d", "Radio d", "Pls d", "Podcast d"},
					new String[]{"file", "playlist", "Playlist", "podcast"}).build();
			// Six items: the file, two M3U entries, one PLS entry and two RSS enclosures, in
			// source order; the type "Playlist" is matched regardless of case.
			assertEquals(6, p.size());
			assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
			assertArrayEquals(new String[]{"track1.wav", "http://127.0.0.1:1/one", base + "/radio/live/two", "http://127.0.0.1:1/three",
					"http://127.0.0.1:1/e2.mp3", "http://127.0.0.1:1/e1.mp3"},
					new String[]{p.urlAt(0), p.urlAt(1), p.urlAt(2), p.urlAt(3), p.urlAt(4), p.urlAt(5)});
			assertEquals("Radio One", p.getItem(1).title);
			// The relative M3U entry has no #EXTINF line, so it takes the title given to the
			// expander.
			assertEquals("Radio", p.getItem(2).title);
			assertEquals("Radio Three", p.getItem(3).title);
			assertTrue(p.getItem(2).type.isLive() && p.getItem(3).type.isLive());
			// Podcast episodes are REMOTE and take their title and description from the feed item,
			// not from the expander's arrays.
			assertEquals(AudioItem.Type.REMOTE, p.getItem(4).type);
			assertEquals("Episode 2", p.getItem(4).title);
			assertEquals("Second", p.getItem(4).description);

			// A fetch that fails fails the expansion.
			assertNull(new Playlist.PlaylistExpander("key", "Owner").expand(new String[]{base + "/none.m3u"},
					new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());
		}
		finally
		{
			// Stops with no delay, also when an assertion failed.
			server.stop(0);
		}
	}

	private static void serve(HttpServer server, String path, String body)
	{
		// Each request gets a 200 whose length matches the body exactly; closing the response
		// stream ends the exchange.
		server.createContext(path, exchange ->
		{
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
	}

	@Test
	public void fromResourcesReadsTheScreensArrays()
	{
		// This constructor takes a context, and key and playlistId are set as fields after
		// fromResources, before build reads them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
				R.array.Audio574678_track_files, R.array.Audio574678_track_titles,
				R.array.Audio574678_track_descriptions, R.array.Audio574678_track_types);
		expander.key = "Audio574678/playlist_1014689_794668_574678";
		expander.playlistId = "com.brinomex.zike.Audio574678";
		Playlist p = expander.build();
		assertEquals("Audio574678/playlist_1014689_794668_574678", p.id);
		// build uses the key as both id and folder, and the playlistId as name.
		assertEquals(p.id, p.folder);
		assertEquals("com.brinomex.zike.Audio574678", p.name);
		assertEquals(2, p.size());
		assertEquals(0, p.getCurrentIndex());
		assertEquals("track2.wav", p.urlAt(1));
		assertEquals("Second track", p.getItem(1).title);
		assertEquals("The second track", p.getItem(1).description);
		assertTrue(p.getItem(1).isAsset());

		// Items travel in Intents.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(p.getItem(1), 0);
		// Rewinds the parcel to read back what was just written; the class loader lets Android
		// find AudioItem's creator.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.matches(p.getItem(1)) && copy.isAsset());
		assertFalse(Playlist.isExpandable(context, R.array.Audio574678_track_types, R.array.Audio574678_track_files));
	}
}
