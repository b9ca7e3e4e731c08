package com.mivorio.canto.de.passaros.sibite.aa;

final class ShowTrackInfoTask implements Runnable
{
	/**
	 * Constructor
	 */
	ShowTrackInfoTask(Audio238741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio238741 owner;
	final AudioItem item;

	/**
	 * Same display as TrackInfoLoadedCallback238741 without lookup data: only the title and description
	 * are filled in.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
