/*
 * Handles fetched track info: it closes the progress dialog, clears the owner's pending request,
 * fills the owner's info fields from the item and the result, resets the scroll position and opens
 * the info dialog.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoLoadedCallback242799 implements TrackInfoCallback {
	private final Audio242799 owner;
	private final AudioItem item;

	TrackInfoLoadedCallback242799(Audio242799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(Audio242799.GETTING_PROGRESS_DIALOG);
		owner.clearPendingTrackInfo();

        owner.infoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank.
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
        owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio242799.INFO_DIALOG);
	}
}
