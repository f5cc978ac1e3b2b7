/*
 * Passes lookup results for one item to the owner's handleLookupResult, and stores a status
 * message as lastLookupError only for status codes -3 and -1.
 */
package com.music.arabic.song;

final class AudioItemListener implements TrackLookup.Callback {
	final Audio271761 owner;

	final AudioItem item;

	AudioItemListener(final Audio271761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackLookupResult info) {
		owner.handleLookupResult(item, info);
	}

	@Override
	public void onStatus(final String message, final int status) {
		// Only these two status codes keep the message
		if ((status == -3) ||
					(status == -1)) {
			owner.lastLookupError = message;
		}
	}
}
