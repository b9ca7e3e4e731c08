/*
 * Runnable that closes dialog 3 and shows dialog 2 on the owner with track info taken only from
 * the audio item's own title and description, clearing artist, album, year and shoutcast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238756ShowOwnInfo implements Runnable {
	final AudioItem audioItem;
	Audio238756ShowOwnInfo(Audio238756 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio238756 owner;
}
