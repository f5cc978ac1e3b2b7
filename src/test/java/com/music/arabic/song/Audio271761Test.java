/*
 * Drives the Audio271761 activity under Robolectric against a real AudioCacheService, checking the
 * song list it shows on a first and a later start and the track-info dialogs that list clicks
 * open. Each test starts the activity through start(), which sets it up and drains the main
 * looper, then runs the IntentService starts the activity queued, one per Host call and oldest
 * first. Setup wires the activity's bind to this test's service and clears the static playlist and
 * cache map, so nothing kept in statics by one test reaches the next; teardown destroys both the
 * activity and the service.
 */
package com.music.arabic.song;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Built in the field initializer, so the service exists before serveTheCache hands its binder
	 * to the shadow application; JUnit makes a new test object for each test, so each test gets
	 * its own service.
	 */
	private final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

	/**
	 * Read from the same resources the activity shows; entry i pairs with entry i of locations, as
	 * the dialog checks below rely on.
	 */
	private final String[] bundled = app.getResources().getStringArray(R.array.song_titles);

	private final String[] locations = app.getResources().getStringArray(R.array.song_files);

	/**
	 * Set only by start(); stop() destroys it, so every test has to call start() before teardown.
	 */
	private ActivityController<Audio271761> screen;

	@Before
	public void serveTheCache() {
		// Any bindService call for AudioCacheService now connects to this test's instance, so the
		// activity and the assertions on cache.get() see the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		// A clean install: no playlist or cache map left in memory by another test
		Audio271761_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap(Audio271761.CACHE_FILE, null);
	}

	@After
	public void stop() {
		screen.destroy();
		cache.destroy();
	}

	private Audio271761 start() {
		// setup() takes the activity through create, start and resume; the idle then runs whatever
		// those steps posted to the main looper before the list is read.
		screen = Robolectric.buildActivity(Audio271761.class).setup();
		Host.idle();
		return screen.get();
	}

	/**
	 * Reads the adapter's items, not rendered rows, so the titles can be checked without any
	 * layout; every item is expected to be a String.
	 */
	private static List<String> shownTitles(final Audio271761 activity) {
		final ListAdapter rows = activity.getListView().getAdapter();
		final List<String> titles = new ArrayList<>();

		for (int i = 0; i < rows.getCount(); i++) {
			titles.add((String) rows.getItem(i));
		}

		return titles;
	}

	/**
	 * The first start: its playlist load finds nothing, the cache file is selected, then the
	 * bundled songs are expanded and saved.
	 */
	private Audio271761 firstStart() throws Exception {
		final Audio271761 activity = start();

		// One call for each queued start, in the order the javadoc gives: the load, the cache
		// switch, then the expansion and save.
		Host.runStartedService();
		Host.runStartedService();
		Host.runStartedService();
		return activity;
	}

	@Test
	public void startsOnTheBundledSongs() throws Exception {
		final Audio271761 first = firstStart();
		System.out.println("Audio271761 shows: " + shownTitles(first));

		assertEquals(asList(bundled), shownTitles(first));
		// The saved playlist file is what the second start below must load from.
		assertTrue(app.getFileStreamPath(Audio271761.PLAYLIST_FILE).exists());
		assertEquals(Audio271761.CACHE_FILE, cache.get().currentFileName);

		// Clearing only the static playlist forces the relaunch to read the file saved above, so
		// one service run, the load, is enough this time.
		screen.destroy();
		Audio271761_PlaylistManager.setCurrentPlaylist(null);
		final Audio271761 second = start();
		Host.runStartedService();

		assertEquals(asList(bundled), shownTitles(second));
	}

	private void click(final Audio271761 activity, final int position) throws InterruptedException {
		shadowOf(activity.getListView()).performItemClick(position);

		// The lookup runs on its own thread; joining first makes sure its result has been posted
		// before the idle shows the toast or dialog.
		activity.trackLookup.join();
		Host.idle();
	}

	/**
	 * Reads a field of the most recently shown dialog, so it only sees the dialog of the latest
	 * click.
	 */
	private static String shown(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void clickShowsTrackInfo() throws Exception {
		// Location 2 fails to open, location 0 gets three metadata fields, and location 1 gets
		// none.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(locations[2]),
			new IllegalArgumentException("unreadable"));
		ShadowMediaMetadataRetriever.addMetadata(locations[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sayed Darwish");
		ShadowMediaMetadataRetriever.addMetadata(locations[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Classics");
		ShadowMediaMetadataRetriever.addMetadata(locations[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Tarab");
		final Audio271761 activity = firstStart();

		click(activity, 2);

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog leaves dialog 3 up; only dialog 2 matters here
		assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
		// The activity keeps the exception's message from the failed lookup.
		assertEquals("unreadable", activity.lastLookupError);

		click(activity, 1);

		// With no metadata for location 1, artist, album and genre show as empty strings between
		// the title and the location.
		assertEquals(asList(bundled[1], "", "", "", locations[1]), asList(shown(R.id.info_title),
			shown(R.id.info_artist), shown(R.id.info_album), shown(R.id.info_genre), shown(R.id.info_location)));

		click(activity, 0);

		assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
		assertEquals(asList(bundled[0], "Sayed Darwish", "Classics", "Tarab", locations[0]), asList(shown(R.id.info_title),
			shown(R.id.info_artist), shown(R.id.info_album), shown(R.id.info_genre), shown(R.id.info_location)));
	}
}
