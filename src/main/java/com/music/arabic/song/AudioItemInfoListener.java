/*
 * When track details arrive, closes dialog 3 and stops the request. It then copies the item's
 * title and location plus the returned artist, album and genre, or empty strings when none came
 * back, into the owner, refreshes its views, and shows dialog 2.
 */
package com.music.arabic.song;

final class AudioItemInfoListener implements TrackInfoCallback {
	final Audio271761 owner;

	final AudioItem item;

	AudioItemInfoListener(final Audio271761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.stopTrackInfoRequest();

		owner.infoTitle = item.title;
		owner.infoArtist = trackInfo != null ? trackInfo.artist : "";
		owner.infoAlbum = trackInfo != null ? trackInfo.album : "";
		owner.infoGenre = trackInfo != null ? trackInfo.genre : "";
		owner.infoComment = "";
		owner.infoLocation = item.location;

		owner.updateTrackInfoViews();

		owner.trackInfoAvailable = true;

		owner.prepareTrackInfoDialog();

		owner.showDialog(2);
	}
}
