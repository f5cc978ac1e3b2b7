/*
 * Closes dialog 3, stops the pending request and shows dialog 2 with only the item's title and
 * location, leaving artist, album, genre and comment empty. Unlike AudioItemInfoListener, it
 * prepares the dialog before filling the fields.
 */
package com.music.arabic.song;

final class AudioItemRunnable implements Runnable {
	final Audio271761 owner;

	final AudioItem item;

	AudioItemRunnable(final Audio271761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopTrackInfoRequest();

		owner.prepareTrackInfoDialog();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;

		owner.updateTrackInfoViews();

		owner.trackInfoAvailable = true;

		owner.showDialog(2);
	}
}
