package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio242799 owner;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio242799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();

        owner.infoTitle = item.title;

        // With no fetched info, artist, album and year are blanked. Title and description always
        // come from the item.
        if(trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.bindTrackInfo();

		// The flag is set before the refresh so the view reflects the track-info state.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
