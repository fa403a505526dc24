/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Each test sends the service
 * intents and then runs each worker IntentService it started by hand, checking their class and
 * order: loader, downloader and saver in the first test, the downloader in the second. The first
 * test checks that a download lands byte for byte in the cache and that state, cached flag and
 * path survive a save and a fresh load. The second checks that a delete removes the file and the
 * cached flag.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final byte[] AUDIO = "RIFF\0\0\0\0WAVEfmt track one".getBytes();

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and the url is then built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/track1.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track1.wav";
		// Resets the static entry for this cache name to null before each test, so tests do not
		// share it.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	// runs the worker service the cache service started last on this thread, then delivers its broadcasts
	private static void runNext(Class<? extends IntentService> type)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread, and idling the main looper then
		// runs whatever it posted there.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void download(AudioCacheService service)
	{
		service.onStartCommand(new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD").putExtra("com.brinomex.zike.extra.FROM_URI", url), 0, 1);
		runNext(FileDownloader.class);
	}

	@Test
	public void downloadIntentFetchesTheFileIntoTheCacheAndTheMapSurvivesASaveAndALoad() throws IOException
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		service.selectCache("audio_cache.dat");
		runNext(AudioCacheLoader.class);
		download(service);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		String path = service.getFilePath(url);
		// The cached file must hold exactly the bytes the server sent.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		runNext(AudioCacheSaver.class);
		controller.destroy();

		// Reset again, so that the rebuilt service's map must come from what the loader reads
		// back.
		AudioCacheService.putCache("audio_cache.dat", null);
		ServiceController<AudioCacheService> reloaded = Robolectric.buildService(AudioCacheService.class).create();
		reloaded.get().selectCache("audio_cache.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(reloaded.get().isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.get().getItem(url).state);
		// The path comes from the stored file name, so it must match the one from before the save.
		assertEquals(path, reloaded.get().getFilePath(url));
		reloaded.destroy();
	}

	@Test
	public void deleteIntentRemovesTheCachedFile()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		download(service);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());
		service.onStartCommand(new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD").putExtra("com.brinomex.zike.extra.FROM_URI", url), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());	// already cached: nothing to fetch, no download notification left

		// Runs AsyncTask work inline, so any task the delete starts finishes at once. Idling the
		// main looper then delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.onStartCommand(new Intent("com.brinomex.zike.AudioCache.action.DELETE").putExtra("com.brinomex.zike.extra.FROM_URI", url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		controller.destroy();
	}
}
