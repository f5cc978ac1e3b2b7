/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as its context.
 */
package com.music.arabic.song;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio271761 owner;

	TrackInfoErrorRunnable(final Audio271761 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
