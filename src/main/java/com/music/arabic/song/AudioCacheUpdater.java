/*
 * Runs in the foreground on a worker thread and handles only SET_DOWNLOADED. It finds a cache map
 * for the given file, marks the URL's entry as a kept download with its file name, and writes the
 * whole map back to that file. It then broadcasts SAVED or ERROR with the key, the path and the
 * autoplay extras passed back unchanged. Intents with any other action are dropped without a
 * broadcast.
 */
package com.music.arabic.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under a cache file that is no longer the current one, and saves
 * that file.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"com.music.arabic.song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		final String fileName = intent.getStringExtra("com.music.arabic.song.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.music.arabic.song.extra.KEY");
		final String path = intent.getStringExtra("com.music.arabic.song.extra.PATH");
		String result = "SAVED";

		try {
			// The registered map if there is one, else the one in the file, else a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

			if (null == map) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (final FileNotFoundException ex) {
					map = new AudioCacheMap(null);
				}
			}

			// Only the name is stored, since entries hold file names relative to the map's
			// directory; e.g. "/data/x/abc.mp3" stores "abc.mp3".
			map.setFileName(key, new File(path).getName());
			map.setPersistent(key, true);
			// Status goes last, so a status listener on a registered map sees the file name and
			// persistent flag already set.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, fileName);
		} catch (final IOException ex) {
			ex.printStackTrace();
			// An IOException from either reading or writing ends here; the map may then hold the
			// change without it being saved.
			result = "ERROR";
		}

		final Intent broadcast = new Intent("com.music.arabic.song.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.arabic.song.extra.KEY", key);
		broadcast.putExtra("com.music.arabic.song.extra.PATH", path);
		broadcast.putExtra("com.music.arabic.song.extra.AUTOPLAY",
			intent.getBooleanExtra("com.music.arabic.song.extra.AUTOPLAY", false));
		broadcast.putExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT",
			intent.<PendingIntent>getParcelableExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
