package com.music.arabic.song;

interface StatusListener {
	void onStatusChanged(String hashKey, CacheItem.Status status);
}
