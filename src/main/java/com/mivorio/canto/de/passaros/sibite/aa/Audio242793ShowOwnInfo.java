/*
 * Runnable that shows dialog 2 from the AudioItem alone, with no lookup. Only title and
 * description are filled in, artist, album, genre and comment are blanked, and trackInfoLoaded is
 * set before showDialog(2).
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242793ShowOwnInfo implements Runnable {
	final Audio242793 audio;
	final AudioItem item;

	Audio242793ShowOwnInfo(final Audio242793 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearPendingTrackInfo();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackGenre = "";
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
