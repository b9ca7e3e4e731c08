/*
 * Receives a track-info result for one item of Audio242792, copies it into the activity's track
 * fields and opens dialog 2 after closing progress dialog 3.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242792AssetInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio242792 audio;

	Audio242792AssetInfoCallback(Audio242792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		// Drops the activity's pending lookup before any field changes.
		this.audio.clearPendingTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Runs after all fields are set and before dialog 2 is shown.
		this.audio.resetTrackInfoScroll();
		// Set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
