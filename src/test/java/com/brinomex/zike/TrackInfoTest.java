/*
 * Tests, under Robolectric, a task that fetches and parses a stream server's status page and a
 * task that reads tags from an audio asset. Around each test a loopback HttpServer on a free port
 * serves the page field at /7.html. fetch() runs a Fetcher through finish() and logs every
 * listener call in order, so whole call sequences can be compared.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	private String page;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which the tests read back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// page is read on each request, so a test only has to set it before calling fetch.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	// Runs the task's background work, then its UI-thread part.
	private static <R> R finish(AsyncTask<?, ?, R> task) throws Exception
	{
		R result = task.get();
		// Draining the main looper runs the posted onPostExecute, so the listeners have fired
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	// Fetches the status page of a stream url; returns the calls the listener got, in order.
	private static List<Object> fetch(String url) throws Exception
	{
		final List<Object> calls = new ArrayList<>();
		finish(new Fetcher(new Fetcher.FetchListener()
		{
			@Override
			public void onFetched(ShoutcastInfo info)
			{
				calls.add(info);
			}

			@Override
			public void onError(String url, int errorCode)
			{
				calls.add(url);
				calls.add(errorCode);
			}
		}).execute(url));
		return calls;
	}

	@Test
	public void statusPageIsParsedFromTheStreamServer() throws Exception
	{
		// Fields go in comma order: 12 current, 1 online, 30 peak, 100 max, 25 unique listeners
		// and bitrate 128; the title is the rest after the sixth comma, so it keeps its own comma.
		page = "<html><body>12,1,30,100,25,128,Artist - Song, Live</body></html>";
		List<Object> calls = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		assertEquals(1, calls.size());
		ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(25, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
	}

	@Test
	public void errorsAreReportedWithTheUrlAndThenAnEmptyInfo() throws Exception
	{
		page = "<html><body>Server is busy</body></html>";
		// The server's address without a trailing slash is the case expected to fail with code -1.
		String malformed = "http://127.0.0.1:" + server.getAddress().getPort();
		// Binding a socket and then closing it leaves a port nothing listens on, for the refused
		// case, code -2.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String refused = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		String bad = "no url";

		// Each failure logs the url and its code, then an onFetched call with an info equal to
		// ShoutcastInfo.empty().
		assertEquals(List.of(malformed, -1, ShoutcastInfo.empty()), fetch(malformed));
		assertEquals(List.of(refused, -2, ShoutcastInfo.empty()), fetch(refused));
		assertEquals(List.of(bad, -3, ShoutcastInfo.empty()), fetch(bad));
	}

	@Test
	public void assetTagsAreRead() throws Exception
	{
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio574678/playlist_1014689_794668_574678/track1.wav");
		// The shadow finds tags by data source, so this one is built from the descriptor, offset
		// and length of the same asset the task is given.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final TrackInfo[] got = new TrackInfo[1];
		finish(new AssetInfoTask(info -> got[0] = info).execute(fd));
		assertEquals("The Band", got[0].artist);
		assertEquals("First Album", got[0].album);
		assertEquals("1999", got[0].year);
	}
}
