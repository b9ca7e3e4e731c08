package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242792AssetInfoCallback implements TrackInfoCallback {
	final AudioItem val$item;
	final Audio242792 this$0;

	Audio242792AssetInfoCallback(Audio242792 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearPendingTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		// Set before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
