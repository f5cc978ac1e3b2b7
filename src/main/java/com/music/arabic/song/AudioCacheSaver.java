/*
 * Saves one registered cache map to its file on a worker thread and reports SAVED or ERROR in a
 * local broadcast that names the file. The service goes to the foreground as soon as it is
 * created, with a plain download notification. The map is looked up in AudioCacheService only when
 * the intent is handled, so it must be registered under the same file name before then.
 */
package com.music.arabic.song;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * Started with startForegroundService, so from Android O on it must go to the foreground at once.
	 */
	static Notification foregroundNotification(final Context context) {
		// On Android O and later the notification is posted to the channel with id "audio_cache".
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startForeground(R.id.audio_download_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Stays ERROR when no map is registered under the name, and nothing is written then.
		String result = "ERROR";

		try {
			if (null != map) {
				map.write(this, fileName);
				result = "SAVED";
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}

		final Intent broadcast = new Intent("com.music.arabic.song.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.arabic.song.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
