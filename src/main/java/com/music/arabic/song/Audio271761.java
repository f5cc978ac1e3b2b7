/*
 * Shows the tracks of one playlist and looks up a clicked track's tags. onCreate registers for the
 * playlist manager's broadcasts, then starts the load of PLAYLIST_FILE and binds the cache
 * service. A NOT_LOADED reply starts the expansion of the bundled arrays, and the saved result is
 * what later starts load directly. A click cancels any running TrackLookup and starts a new one,
 * whose result arrives on the lookup's thread in handleLookupResult and is passed to the main
 * thread. The info fields reach the dialog's views through updateTrackInfoViews.
 */
package com.music.arabic.song;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the playlist's tracks by title. The first start finds no saved playlist, so it
 * expands the bundled songs and saves them; later starts load that file. A click on a track shows
 * its info in dialog 2, with dialog 3 open while the tags are read.
 */
public class Audio271761 extends ListActivity {
	static final String PLAYLIST_FILE = "playlist";

	static final String CACHE_FILE = "audio_cache";

	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoGenre;

	String infoComment;

	String infoLocation;

	boolean trackInfoAvailable;

	/**
	 * The message of the last failed lookup, kept by AudioItemListener.
	 */
	String lastLookupError;

	/**
	 * Kept in the same order as the adapter's titles, so a clicked list position indexes the
	 * matching track.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();

	private ArrayAdapter<String> titles;

	private View trackInfoView;

	TrackLookup trackLookup;

	/**
	 * NOT_LOADED means no saved playlist was found; the other two registered actions both mean the
	 * manager now holds a current playlist to show.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Audio271761_PlaylistManager.NOT_LOADED.equals(intent.getAction())) {
				expandBundledSongs();
			} else {
				showTracks();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		// The binder is cast to the in-process ServiceBinder so that the service object itself can
		// be reached and told to use CACHE_FILE.
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			((ServiceBinder<AudioCacheService>) binder).getService().switchCache(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		setListAdapter(titles);

		// Registered before the load is started, since the manager may send its reply from its
		// worker thread before a later registration could catch it.
		final IntentFilter filter = new IntentFilter(Audio271761_PlaylistManager.PLAYLIST_LOADED);
		filter.addAction(Audio271761_PlaylistManager.PLAYLIST_EXPANDED);
		filter.addAction(Audio271761_PlaylistManager.NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Cancelling first means the running lookup skips its callbacks, so nothing reaches the
		// activity after it is gone.
		stopTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);

		super.onDestroy();
	}

	/**
	 * EXPAND needs a current playlist to fill; it saves the result under the name the next start
	 * loads.
	 */
	private void expandBundledSongs() {
		Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));

		final Intent intent = new Intent(Audio271761_PlaylistManager.ACTION_EXPAND, null, this,
			Audio271761_PlaylistManager.class);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks() {
		// Both lists are cleared first, so a second broadcast, such as loaded followed by
		// expanded, replaces the list instead of appending to it.
		tracks.clear();
		tracks.addAll(Audio271761_PlaylistManager.getCurrentPlaylist().tracks);

		titles.clear();

		for (final AudioItem item : tracks) {
			titles.add(item.title);
		}
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final AudioItem item = tracks.get(position);

		// Only the newest lookup may report: the previous one is flagged cancelled, and its
		// callbacks are skipped.
		stopTrackInfoRequest();
		showDialog(3);

		trackLookup = new TrackLookup(item.location, new AudioItemListener(this, item));
		trackLookup.start();
	}

	void stopTrackInfoRequest() {
		if (null != trackLookup) {
			trackLookup.cancel();
			trackLookup = null;
		}
	}

	/**
	 * Called on the lookup's thread; the dialogs are opened on the main thread.
	 */
	void handleLookupResult(final AudioItem item, final TrackLookupResult info) {
		// A null result means the lookup failed; a result with none of artist, album or genre
		// counts as having no tags; anything else carries at least one tag.
		if (null == info) {
			runOnUiThread(new TrackInfoErrorRunnable(this));
		} else if ((null == info.artist) && (null == info.album) && (null == info.genre)) {
			runOnUiThread(new AudioItemRunnable(this, item));
		} else {
			runOnUiThread(() -> new AudioItemInfoListener(this, item).onTrackInfo(info));
		}
	}

	/**
	 * Fills the views too, so the dialog shows the info fields whether they were set before or after.
	 */
	void prepareTrackInfoDialog() {
		// Inflated once and reused, since dialog 2 takes this view when it is first created.
		if (null == trackInfoView) {
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		}

		updateTrackInfoViews();
	}

	void updateTrackInfoViews() {
		// Before the first prepareTrackInfoDialog there is no view and the call does nothing; the
		// fields keep their values for later.
		if (null != trackInfoView) {
			((TextView) trackInfoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
			((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
			((TextView) trackInfoView.findViewById(R.id.info_genre)).setText(infoGenre);
			((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
			((TextView) trackInfoView.findViewById(R.id.info_location)).setText(infoLocation);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Cancelling the progress dialog, for example with the back key, cancels the lookup, so
		// its result never arrives.
		if (3 == id) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.fetching_track_info));
			dialog.setOnCancelListener(cancelled -> stopTrackInfoRequest());
			return dialog;
		}

		if (2 == id) {
			// Needs trackInfoView inflated already, because this is the only place it is attached;
			// prepareTrackInfoDialog does that.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}

		return super.onCreateDialog(id);
	}
}
