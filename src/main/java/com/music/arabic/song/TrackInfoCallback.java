/*
 * Receives one TrackInfo holding a track's artist, album and genre.
 */
package com.music.arabic.song;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
