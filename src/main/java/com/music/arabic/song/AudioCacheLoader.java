/*
 * Loads a cache file into memory on a worker thread and reports the outcome in a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. On success the map is registered with
 * AudioCacheService under the file name before the broadcast is sent, so a receiver can fetch it
 * at once. The file name travels back with the result.
 */
package com.music.arabic.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file on its worker thread and registers the map with AudioCacheService, which
 * takes it over when it receives LOADED.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
		String result = "LOADED";

		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
		} catch (final FileNotFoundException ex) {
			// FileNotFoundException is caught before the IOException it extends; a missing file
			// registers nothing.
			result = "FILE_NOT_FOUND";
		} catch (final IOException ex) {
			ex.printStackTrace();
			result = "ERROR";
		}

		final Intent broadcast = new Intent("com.music.arabic.song.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.arabic.song.extra.FILENAME", fileName);
		// Passed back, so the service knows a result for another file is to be merged.
		broadcast.putExtra("com.music.arabic.song.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.music.arabic.song.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
