/*
 * Exercises AudioCacheService directly: switching cache files and merging one into another through
 * AudioCacheLoader, saving the map and reading it back, deleting a cached file, and the API its
 * binder hands out. @Before makes AsyncTasks run inline, and Host runs the IntentService starts
 * the service queues, so each test can assert right after the call that caused the work. Outcomes
 * are checked both on the service's state and on the local broadcasts recorded in order by
 * Host.Broadcasts, which are registered when the test object is built and so catch everything a
 * test triggers.
 */
package com.music.arabic.song;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and broadcast name starts with this; Broadcasts.actions() keeps what follows
	 * the last dot, so PREFIX + "broadcast.LOADED" is read as "LOADED".
	 */
	private static final String PREFIX = "com.music.arabic.song.AudioCache.";

	/**
	 * The song URLs serve only as map keys here; nothing is fetched in these tests.
	 */
	private static final String SONG = "http://localhost/songs/zourouni.mp3";

	private static final String OTHER_SONG = "http://localhost/songs/lamma_bada.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	private final ServiceController<AudioCacheService> controller =
		Robolectric.buildService(AudioCacheService.class).create();

	private final AudioCacheService service = controller.get();

	private final Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + "broadcast.LOADED",
		PREFIX + "broadcast.ERROR", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.DELETED");

	@Before
	public void runTasksInPlace() {
		// Each AsyncTask then runs on the calling thread, so its work is done when the call that
		// started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// The broadcast manager outlives a test: a service left running would take the next test's broadcasts.
	@After
	public void destroyService() {
		controller.destroy();
	}

	/**
	 * A cache file that lists one downloaded song.
	 */
	private void writeCacheFile(final String fileName, final String song) throws IOException {
		// The entry is marked persistent and DOWNLOADED with a file name, which the service then
		// reports as a cached file once this map is loaded.
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName(song, "song.mp3");
		map.setPersistent(song, true);
		map.setStatus(song, CacheItem.Status.DOWNLOADED);
		map.write(app, fileName);
	}

	@Test
	public void switchingLoadsAndMergesCacheFiles() throws Exception {
		writeCacheFile("current", SONG);
		service.switchCache("current", false);
		Host.runStartedService();

		assertTrue(service.isCachedFile(SONG));
		// The stored name resolves under the app's cache directory: "song.mp3" becomes
		// <cacheDir>/audio/song.mp3.
		assertEquals(new File(app.getCacheDir(), "audio/song.mp3").getPath(), service.getFilePath(SONG));

		writeCacheFile("other", OTHER_SONG);
		// The loader is started by hand with merge-and-delete set: the entries of "other" join the
		// current map, and the file "other" is removed and then reported as not found.
		Host.runStartedService(new Intent(app, AudioCacheLoader.class)
			.putExtra("com.music.arabic.song.extra.FILENAME", "other")
			.putExtra("com.music.arabic.song.extra.MERGE_AND_DELETE", true));
		Host.idle();

		assertTrue(service.isCachedFile(SONG));
		assertTrue(service.isCachedFile(OTHER_SONG));
		assertFalse(app.getFileStreamPath("other").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other"));

		// No file by this name exists, so the switch ends in ERROR; the two LOADED broadcasts came
		// from the first switch and the merge.
		service.switchCache("missing", false);
		Host.runStartedService();

		assertEquals(asList("LOADED", "LOADED", "ERROR"), broadcasts.actions());
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		// "saved" does not exist yet, so this switch broadcasts ERROR, yet the later save still
		// writes under this name.
		service.switchCache("saved", false);
		Host.runStartedService();
		service.setStatus(SONG, CacheItem.Status.QUEUED);
		service.setProgress(SONG, 40);
		// The sleep puts the save in a later millisecond than the changes above.
		Thread.sleep(5);

		final Intent save = new Intent(PREFIX + "action.SAVE_CACHE")
			.putExtra("com.music.arabic.song.extra.ONLY_IF_CHANGED", true);
		// Start id 1 goes straight to the service; the save it queues is run by the next Host
		// call.
		service.onStartCommand(save, 0, 1);
		Host.runStartedService();

		// Reading the file back, not the service's map, shows that status and progress were
		// written out.
		final CacheItem item = AudioCacheMap.read(app, "saved").getItem(SONG);
		assertEquals(CacheItem.Status.QUEUED, item.status);
		assertEquals(40, item.progress);
		assertEquals(asList("ERROR", "SAVED"), broadcasts.actions());

		// Nothing changed since that save
		service.onStartCommand(save, 0, 2);
		// With ONLY_IF_CHANGED and no change since, no IntentService start is queued.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deletingResetsTheEntry() throws Exception {
		writeCacheFile("deleting", SONG);
		service.switchCache("deleting", false);
		Host.runStartedService();
		// The file is created on disk at the path the map gives, so the delete has a real file to
		// remove.
		final File file = new File(service.getFilePath(SONG));
		file.getParentFile().mkdirs();
		file.createNewFile();

		service.onStartCommand(new Intent(PREFIX + "action.DELETE")
			.putExtra("com.music.arabic.song.extra.FROM_URI", SONG), 0, 1);
		// The idle delivers the DELETED broadcast and whatever the delete posted to the main
		// looper.
		Host.idle();

		assertFalse(file.exists());
		assertFalse(service.isCachedFile(SONG));
		// The entry stays tracked, reset to READY, rather than being dropped.
		assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);

		// The file is already gone: only the entry is reset
		service.setPersistent(SONG, true);
		service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
		assertTrue(service.deleteCachedFile(SONG));

		assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);
		assertEquals(asList("LOADED", "DELETED"), broadcasts.actions());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientUsesTheApi() {
		final Host.Broadcasts changes = new Host.Broadcasts(PREFIX + "broadcast.STATUS_CHANGE");
		// The binder's generic type is erased, hence the unchecked cast to the API it serves.
		final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();

		assertFalse(api.isTracked(SONG));
		api.setStatus(SONG, CacheItem.Status.QUEUED);

		assertTrue(api.isTracked(SONG));
		assertEquals(CacheItem.Status.QUEUED, api.getItem(SONG).status);
		assertFalse(api.isCachedFile(SONG));
		// A tracked entry with no stored file name has an empty path.
		assertEquals("", api.getFilePath(SONG));
		assertEquals(asList("STATUS_CHANGE"), changes.actions());
		// The status travels as the enum's name and the song's URI as the FILE extra.
		assertEquals("QUEUED", changes.received.get(0).getStringExtra("com.music.arabic.song.extra.STATUS"));
		assertEquals(SONG, changes.received.get(0).getStringExtra("com.music.arabic.song.extra.FILE"));
	}
}
