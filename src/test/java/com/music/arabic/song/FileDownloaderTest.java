/*
 * Checks the download path of AudioCacheService against the JDK's HTTP server on a local port: a
 * download lands in the cache directory, updates the progress notification and fires the autoplay
 * intent, refused responses become ERROR entries, a missing network refuses to queue, and a
 * download started for one cache file is recorded in that file after a switch. The server and the
 * service are created per test in field initializers and stopped together in teardown. Each
 * download runs as an IntentService start that Host runs, one per call, so a test decides when a
 * download completes relative to a cache switch.
 */
package com.music.arabic.song;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String PREFIX = "com.music.arabic.song.AudioCache.";

	/**
	 * Every path serves these same bytes; only the content type and the status code differ between
	 * the song, the page and the missing file.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but the bytes to keep".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Port 0 lets the system pick a free port; url is then built from the port actually bound.
	 */
	private final HttpServer server = serve();

	private final String url = "http://127.0.0.1:" + server.getAddress().getPort();

	private final ServiceController<AudioCacheService> controller =
		Robolectric.buildService(AudioCacheService.class).create();

	private final AudioCacheService service = controller.get();

	private final Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + "broadcast.DOWNLOADING",
		PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR");

	/**
	 * A song, an HTML page and a missing file, on this machine at a free port.
	 */
	private static HttpServer serve() {
		try {
			// A backlog of 0 leaves the queue length to the system default.
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// "/page.mp3" gets text/html with 200, while "/missing/song.mp3" gets audio/mpeg
				// with 404, so each refusal test meets exactly one cause.
				final boolean song = exchange.getRequestURI().getPath().endsWith("song.mp3");
				exchange.getResponseHeaders().add("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
				// The body is sent with its exact length, for the 404 as well.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200,
					AUDIO.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(AUDIO);
				}
			});
			server.start();
			return server;
		} catch (final IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@After
	public void stop() {
		controller.destroy();
		// A delay of 0 closes the server at once, freeing the port for the next test's server.
		server.stop(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadsIntoTheCache() throws Exception {
		final String song = url + "/song.mp3";
		// With AUTOPLAY set, the service sends this intent once the file is in the cache; the test
		// checks it as the first broadcast the application saw.
		final PendingIntent autoplay =
			PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();

		service.onStartCommand(new Intent(PREFIX + "action.DOWNLOAD")
			.putExtra("com.music.arabic.song.extra.FROM_URI", song)
			.putExtra("com.music.arabic.song.extra.AUTOPLAY", true)
			.putExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		// A second download keeps the progress notification up after the first one ends
		assertTrue(api.queueDownload(url + "/second/song.mp3"));
		// Only the oldest start, the first download, is run; the second stays queued.
		Host.runStartedService();

		assertTrue(api.isCachedFile(song));
		assertTrue(api.getFilePath(song).startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(api.getFilePath(song))));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		final Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(R.id.audio_download_notification);
		// The notification names the saved file and shows as progress the number of bytes written,
		// here the whole body.
		assertEquals(new File(api.getFilePath(song)).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

		// A song already cached is accepted without a new download and reported as
		// ALREADY_IN_CACHE.
		assertTrue(api.queueDownload(song));
		assertEquals(asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts.actions());
	}

	@Test
	public void refusedDownloadsAreErrors() throws Exception {
		for (final String page : new String[] { url + "/page.mp3", url + "/missing/song.mp3" }) {
			assertTrue(service.queueDownload(page));
			Host.runStartedService();

			assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
			assertFalse(service.isCachedFile(page));
		}

		assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
		// The reason for an error travels in the FILE extra; received entries 1 and 3 are the two
		// ERROR broadcasts.
		assertEquals("Unacceptable content type text/html; charset=utf-8",
			broadcasts.received.get(1).getStringExtra("com.music.arabic.song.extra.FILE"));
		assertEquals("HTTP 404 Not Found", broadcasts.received.get(3).getStringExtra("com.music.arabic.song.extra.FILE"));

		// With no active network the download is refused at once and the service leaves the
		// foreground.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.queueDownload(url + "/other/song.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		final String song = url + "/song.mp3";

		// Neither "before" nor "after" exists, so each switch broadcasts ERROR, yet the download
		// started while "before" was current is recorded in that file.
		service.switchCache("before", false);
		Host.runStartedService();
		service.queueDownload(song);
		service.switchCache("after", false);
		Host.runStartedService();

		// The download, then the update of the cache file it was started for
		Host.runStartedService();
		Host.runStartedService();

		final AudioCacheMap before = AudioCacheMap.read(app, "before");
		assertTrue(before.isCached(song));
		assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(before.getFilePath(song))));
		// The current map, now "after", does not track the song at all.
		assertFalse(service.isTracked(song));
		assertEquals(asList("ERROR", "ERROR", "DOWNLOADED"), broadcasts.actions());
	}
}
