/*
 * Shows fetched details for one item: removes dialog 3, clears the pending request, takes title
 * and description from the item, takes artist, album and year from trackInfo or blanks when null,
 * resets the owner's scroll, then shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class AudioTrackInfoCallbackAlt implements TrackInfoCallback {

	final Audio238730 owner;
	final AudioItem item;
	
	AudioTrackInfoCallbackAlt(Audio238730 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
