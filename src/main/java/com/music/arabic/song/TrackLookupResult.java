package com.music.arabic.song;

/**
 * What TrackLookup hands back: the track's info under the name its callback uses.
 */
final class TrackLookupResult extends TrackInfo {
}
