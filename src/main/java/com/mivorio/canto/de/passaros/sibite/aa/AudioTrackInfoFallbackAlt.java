/*
 * Shows dialog 2 for one item without fetched details: after removing dialog 3 and clearing the
 * pending request, it takes title and description from the item, blanks the other fields, and
 * resets the scroll.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class AudioTrackInfoFallbackAlt implements Runnable {

	final Audio238730 owner;
	final AudioItem item;
	
	AudioTrackInfoFallbackAlt(Audio238730 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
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
		owner.resetTrackInfoScroll();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
