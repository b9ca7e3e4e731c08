/*
 * Swaps the progress dialog for the info dialog on Audio242799, after the owner's info fields are
 * set from the item and the track info scroll is reset.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class ShowTrackInfoRunnable242799 implements Runnable {

	private final Audio242799 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable242799(Audio242799 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(Audio242799.GETTING_PROGRESS_DIALOG);
		owner.clearPendingTrackInfo();

        owner.infoTitle = item.title;
        // No lookup takes place here, so only the item's title and description are filled in.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();

		// Raised only once every field is written, just before the info dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio242799.INFO_DIALOG);
	}
}
