/*
 * Callback that removes dialog 3, clears pending track info, fills the owner's fields from the
 * item and trackInfo, then shows dialog 2. A null trackInfo leaves artist, album and year empty.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoLoadedCallback238741 implements TrackInfoCallback
{
	/**
	 * Constructor
	 */
	TrackInfoLoadedCallback238741(Audio238741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio238741 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Emptied in both cases, so a value from an earlier display does not carry over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
