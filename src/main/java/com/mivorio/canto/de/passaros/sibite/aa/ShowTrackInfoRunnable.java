/*
 * Fills the activity's track-info fields from the item's title and description only, blanking
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio238733 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio238733 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
