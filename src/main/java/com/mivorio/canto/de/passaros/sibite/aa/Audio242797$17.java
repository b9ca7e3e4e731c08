package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242797$17 implements TrackInfoCallback {
	final Audio242797 audio;
	final AudioItem item;

	Audio242797$17(Audio242797 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		Audio242797.access$5300(audio);
		audio.trackInfoTitle = item.title;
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
 		Audio242797.access$5100(audio);
 		audio.showingTrackInfo = true;
 		Audio242797.access$5500(audio);
 		audio.showDialog(2);
 	}
}
