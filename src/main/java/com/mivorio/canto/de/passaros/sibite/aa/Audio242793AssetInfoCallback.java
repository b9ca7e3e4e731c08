/*
 * Fills Audio242793's track fields for one AudioItem when a TrackInfo lookup answers, then
 * replaces dialog 3 with dialog 2. Title and description come from the item, and the other values
 * come from the lookup.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242793AssetInfoCallback implements TrackInfoCallback {
	final Audio242793 audio;
	final AudioItem item;

	Audio242793AssetInfoCallback(final Audio242793 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.canto.de.passaros.sibite.aa.TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearPendingTrackInfo();
		this.audio.trackTitle = this.item.title;
		// When the result is null, artist, album and genre become empty instead of keeping the
		// previous track's values.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackGenre = trackInfo.genre;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackGenre = "";
		}
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
