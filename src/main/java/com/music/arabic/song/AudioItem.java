/*
 * Holds a track's title, URL, description and type, as read from a playlist file or the bundled
 * arrays.
 */
package com.music.arabic.song;

/**
 * One track of a playlist. The location is the track's URL.
 */
final class AudioItem {
	String title;

	String location;

	String description;

	String trackType;
}
