/*
 * Fallback for Audio242792 that opens dialog 2 with the item's title and description only,
 * blanking artist, album, year and shoutcast so no earlier item's values show.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242792ShowOwnInfo implements Runnable {
	final Audio242792 audio;
	final AudioItem item;

	Audio242792ShowOwnInfo(Audio242792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearPendingTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
