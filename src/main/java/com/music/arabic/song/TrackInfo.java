/*
 * TrackLookup fills these from MediaMetadataRetriever's artist, album and genre keys.
 */
package com.music.arabic.song;

/**
 * A track's tags, each null where the track has none.
 */
class TrackInfo {
	String artist;

	String album;

	String genre;
}
