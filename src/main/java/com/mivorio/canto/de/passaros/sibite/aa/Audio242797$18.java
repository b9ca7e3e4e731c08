package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242797$18 implements Runnable {
	final Audio242797 audio;
	final AudioItem item;

	Audio242797$18(Audio242797 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio242797.access$5300(audio);
		Audio242797.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio242797.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
