/*
 * Keeps whichever playlist was last loaded or expanded in a volatile static field, so other
 * threads see the newest one.
 */
package com.music.arabic.song;

/**
 * Hooks the playlist manager calls on its worker thread. They keep the playlist they are handed;
 * no playback engine is part of this app.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
