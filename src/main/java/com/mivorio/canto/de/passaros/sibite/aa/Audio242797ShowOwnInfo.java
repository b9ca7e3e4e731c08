/*
 * Runnable that shows dialog 2 for an AudioItem without a lookup. Only title and description are
 * taken from the item, and every other info field is blanked first.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242797ShowOwnInfo implements Runnable {
	final Audio242797 audio;
	final AudioItem item;

	Audio242797ShowOwnInfo(Audio242797 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
