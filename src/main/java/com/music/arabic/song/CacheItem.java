/*
 * A new entry starts READY with an empty file name, not persistent and with zero progress;
 * AudioCacheMap reads and writes these four fields.
 */
package com.music.arabic.song;

/**
 * One entry of an AudioCacheMap. The file name is relative to the map's directory; persistent means
 * the downloaded file is kept.
 */
final class CacheItem {
	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	Status status = Status.READY;

	String fileName = "";

	boolean persistent;

	int progress;

	/**
	 * A new blank entry for a URL with none, so a caller cannot change a shared one.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
