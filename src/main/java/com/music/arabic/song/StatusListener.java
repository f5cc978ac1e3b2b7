/*
 * Told the key and the new status each time AudioCacheMap.setStatus changes an entry.
 */
package com.music.arabic.song;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
