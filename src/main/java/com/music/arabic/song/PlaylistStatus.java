/*
 * Names each step of loading, expanding and saving a playlist together with its outcome: running,
 * done, cancelled or failed.
 */
package com.music.arabic.song;

/**
 * States of Audio271761_PlaylistManager. Stored by name in SharedPreferences, so renaming a constant
 * breaks readStatus for a stored value.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
