/*
 * Receives fetched track info for one AudioItem and fills the activity's track-info fields from
 * it. Title and description come from the item; artist, album and year come from the info. It then
 * removes dialog 3, refreshes the views and opens dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242779AssetInfoCallback implements TrackInfoCallback {

	final Audio242779 audio;
	final AudioItem item;
	Audio242779AssetInfoCallback(final Audio242779 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
      // Succeeded in getting track info
      @Override
      public final void onTrackInfo(TrackInfo info) {
        // dismiss progress dialog
        audio.removeDialog(3);
        // clear recycled variables
        audio.clearTrackInfoCache();
        // update variables with track info
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
          audio.trackInfoArtist = info.artist;
          audio.trackInfoAlbum = info.album;
          audio.trackInfoYear = info.year;
        } else {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed before dialog 2 opens, so the dialog shows the values set above.
        audio. updateTrackInfoViews();
        // show dialog
        audio. showingTrackInfo = true;
        audio. showDialog(2);
      }// onTrackInfo()
}
