/*
 * Groups lookups and setters for per-URL cache entries with the calls that queue, start and delete
 * downloaded files.
 */
package com.music.arabic.song;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService. URLs are the keys of the current cache map.
 */
interface AudioCacheApi {
	CacheItem getItem(String fromUrl);

	boolean isTracked(String fromUrl);

	boolean isCachedFile(String url);

	String getFilePath(String url);

	void setStatus(String fromUrl, CacheItem.Status status);

	void setPersistent(String fromUrl, boolean persistent);

	void setProgress(String key, int progress);

	boolean queueDownload(String url);

	boolean download(String url, boolean reDownloadComplete, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String filename);
}
