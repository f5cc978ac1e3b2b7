/*
 * Runs as its own thread: it opens the location with MediaMetadataRetriever, reads artist, album
 * and genre, releases the retriever whatever happened, then reports. cancel() only sets a volatile
 * flag that is checked before each callback, so a cancelled lookup still finishes its reading.
 */
package com.music.arabic.song;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one track's location off the main thread. A cancelled lookup calls back
 * nothing.
 */
final class TrackLookup extends Thread {
	interface Callback {
		/**
		 * Called with null when the lookup failed, after onStatus.
		 */
		void onResult(TrackLookupResult info);

		void onStatus(String message, int status);
	}

	private final String location;

	private final Callback callback;

	private volatile boolean cancelled;

	TrackLookup(final String location, final Callback callback) {
		this.location = location;
		this.callback = callback;
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		TrackLookupResult result = null;
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// The variant with headers also takes http URLs.
			retriever.setDataSource(location, new HashMap<String, String>());

			// The result exists only once setDataSource has succeeded, so a failure there leaves
			// null for onResult.
			result = new TrackLookupResult();
			result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			result.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		} catch (final RuntimeException ex) {
			// -1: the location was refused; -3: it could not be read.
			if (!cancelled) {
				callback.onStatus(String.valueOf(ex.getMessage()), (ex instanceof IllegalArgumentException) ? -1 : -3);
			}
		} finally {
			try {
				// Runs on success and failure alike, so the retriever is released either way.
				retriever.release();
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}

		if (!cancelled) {
			callback.onResult(result);
		}
	}
}
