/*
 * Callback that, once track info arrives for an audio item, closes dialog 3 and fills the owner's
 * track info fields before showing dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238756AssetInfoCallback implements TrackInfoCallback {
	final AudioItem audioItem;
	Audio238756AssetInfoCallback(Audio238756 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year empty, while title and description always
		// come from the audio item itself.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio238756 owner;
}
