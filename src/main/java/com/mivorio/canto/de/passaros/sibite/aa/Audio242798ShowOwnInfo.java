/*
 * Runnable that fills the parent's track-info fields from the AudioItem alone, taking its title
 * and description and blanking artist, album, year and shoutcast, then clears the pending lookup,
 * sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242798ShowOwnInfo implements Runnable {
	final Audio242798 parent;
	final AudioItem item;

	Audio242798ShowOwnInfo( Audio242798 parent, AudioItem item ) {
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		parent.removeDialog( 3 );
		parent.clearPendingTrackInfo();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.resetTrackInfoScroll();
		parent.showingTrackInfo = true;
		parent.showDialog( 2 );
	}
}
