/*
 * Runs Audio271761_PlaylistManager's intents on the test thread and checks the three things it
 * updates: the current playlist kept in a static, the status stored in shared preferences, and the
 * broadcasts it sends. Saving, loading, expanding the bundled resource arrays, staleness,
 * cancelling and the status polling helpers each get a test. Because the current playlist is
 * static and outlives a test, each test sets it before any action that reads it.
 */
package com.music.arabic.song;

import static com.music.arabic.song.Audio271761_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private final Host.Broadcasts broadcasts =
		new Host.Broadcasts(PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, NOT_LOADED, ERROR);

	private Intent intent(final String action, final String fileName) {
		// An explicit intent to the manager, with the file name as the extra every action reads.
		return new Intent(action, null, app, Audio271761_PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName);
	}

	private void run(final Intent intent) {
		// A fresh manager handles each intent to the end before this returns.
		Robolectric.buildIntentService(Audio271761_PlaylistManager.class, intent).create().handleIntent();
	}

	private static Playlist playlistOf(final String... titles) {
		final Playlist playlist = new Playlist("songs", "Songs");

		for (final String title : titles) {
			final AudioItem item = new AudioItem();
			item.title = title;
			item.location = "http://localhost/" + title + ".mp3";
			playlist.tracks.add(item);
		}

		return playlist;
	}

	private static List<String> currentTitles() {
		final List<String> titles = new ArrayList<>();

		for (final AudioItem item : getCurrentPlaylist().tracks) {
			titles.add(item.title);
		}

		return titles;
	}

	@Test
	public void savedPlaylistLoadsBack() {
		setCurrentPlaylist(playlistOf("Zourouni", "Lamma Bada"));
		run(intent(ACTION_SAVE, "saved"));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));

		setCurrentPlaylist(null);
		run(createLoadIntent(app, "saved"));

		// A playlist just loaded from its file reports FRESH, replacing the SAVED status of the
		// save.
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.actions());
		assertEquals(asList("Zourouni", "Lamma Bada"), currentTitles());
		assertEquals("http://localhost/Zourouni.mp3", getCurrentPlaylist().tracks.get(0).location);
	}

	@Test
	public void expandsBundledArraysAndSaves() {
		setCurrentPlaylist(new Playlist("songs", "Songs"));

		// The four arrays are read entry by entry into tracks, so entry 2 of song_files becomes
		// the location of track 2; SAVE_AFTER_EXPANDING then writes the result to "expanded".
		run(intent(ACTION_EXPAND, "expanded")
			.putExtra(EXTRA_FILES_RES_ID, R.array.song_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.song_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types)
			.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
		assertEquals(asList(app.getResources().getStringArray(R.array.song_titles)), currentTitles());
		// The expanded playlist is the very object AudioService holds, not a copy.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals(app.getResources().getStringArray(R.array.song_files)[2],
			getCurrentPlaylist().tracks.get(2).location);
		assertTrue(app.getFileStreamPath("expanded").exists());
	}

	@Test
	public void failuresAreReported() throws InterruptedException {
		// A file that does not exist is reported as PLAYLIST_NOT_LOADED carrying status NOT_FOUND.
		run(createLoadIntent(app, "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));

		run(createLoadIntent(app, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));

		// A file saved 20 ms ago is stale for a max age of 1 ms
		setCurrentPlaylist(playlistOf("Zourouni"));
		run(intent(ACTION_SAVE, "old"));
		Thread.sleep(20);
		// The max age has to be passed as a long; 1 ms is less than the 20 ms slept since the
		// save.
		run(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals(PlaylistStatus.STALE, readStatus(app));

		// Without a file name the save fails with ERROR_SAVING.
		run(intent(ACTION_SAVE, null));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));

		setCurrentPlaylist(null);
		// Expanding with no current playlist fails with ERROR_EXPANDING.
		run(intent(ACTION_EXPAND, "expanded"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));

		// One broadcast per run above, in order: missing file, empty name, save, stale load,
		// nameless save, expansion.
		assertEquals(asList("PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR", "ERROR"),
			broadcasts.actions());
		assertEquals("NOT_FOUND", broadcasts.received.get(0).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void cancelStopsALoad() {
		setCurrentPlaylist(playlistOf("Zourouni"));
		run(intent(ACTION_SAVE, "saved"));

		final Audio271761_PlaylistManager manager =
			Robolectric.buildIntentService(Audio271761_PlaylistManager.class, null).create().get();
		// The cancel arrives through onStartCommand before any intent is handled, so the load
		// below stops with CANCELLED_LOADING and an ERROR broadcast.
		manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
		manager.onHandleIntent(createLoadIntent(app, "saved"));

		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
		assertEquals(asList("PLAYLIST_SAVED", "ERROR"), broadcasts.actions());
	}

	@Test
	public void statusIsPolled() {
		for (final PlaylistStatus status : PlaylistStatus.values()) {
			// Writes each status by name under the key the manager reads from, so every enum value
			// must parse back to itself.
			app.getSharedPreferences("com.music.arabic.song.Audio271761.PlaylistManager", 0)
				.edit().putString("STATUS", status.name()).commit();

			assertEquals(status, readStatus(app));
			// Only EXPANDING counts as expanding, while it also counts for both combined checks.
			assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(app));
			assertEquals(asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING).contains(status),
				isLoadingOrExpanding(app));
			assertEquals(asList(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING).contains(status),
				isSavingOrExpanding(app));
		}
	}
}
