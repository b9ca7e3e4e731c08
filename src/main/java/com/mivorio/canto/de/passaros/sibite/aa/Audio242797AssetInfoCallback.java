/*
 * Handles a TrackInfo lookup answer for one AudioItem on Audio242797 by filling its trackInfo
 * fields and swapping dialog 3 for dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242797AssetInfoCallback implements TrackInfoCallback {
	final Audio242797 audio;
	final AudioItem item;

	Audio242797AssetInfoCallback(Audio242797 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		// When the result is null, artist, album and year are set to empty strings so values from
		// an earlier track do not remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
 		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
 		audio.resetTrackInfoScroll();
 		audio.showingTrackInfo = true;
 		audio.showDialog(2);
 	}
}
