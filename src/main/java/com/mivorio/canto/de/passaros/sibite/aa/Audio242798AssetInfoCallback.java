/*
 * Receives the TrackInfo looked up for one AudioItem and writes it into the parent's track-info
 * fields: title and description come from the item, artist, album and year from the result. It
 * then sets showingTrackInfo, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242798AssetInfoCallback implements TrackInfoCallback {
	final Audio242798 parent;
	final AudioItem item;

	Audio242798AssetInfoCallback( Audio242798 parent, AudioItem item ) {
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		parent.removeDialog( 3 );
		parent.clearPendingTrackInfo();
		parent.trackInfoTitle = item.title;
		// A null result still shows the info dialog, with artist, album and year blanked so values
		// from an earlier track are not shown.
		if ( trackInfo != null ) {
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.resetTrackInfoScroll();
		parent.showingTrackInfo = true;
		parent.showDialog( 2 );
	}
}
