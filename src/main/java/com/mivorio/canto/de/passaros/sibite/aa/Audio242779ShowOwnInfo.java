/*
 * Fills the activity's track-info fields only from the AudioItem, using its title and description.
 * Artist, album, year and trackInfoShoutcast are set empty. It then removes dialog 3, refreshes
 * the views and opens dialog 2, the same steps the asset callback takes when its info is null.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242779ShowOwnInfo implements Runnable {

	final Audio242779 audio;
	final AudioItem item;
	Audio242779ShowOwnInfo(final Audio242779 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
      @Override
      public final void run() {
        // dismiss progress dialog
        audio. removeDialog(3);
        // clear recycled variables
        audio. clearTrackInfoCache();
        // update variables with track info
        audio. trackInfoTitle = item.title;
        // These fields are blanked after clearTrackInfoCache so the dialog shows no artist, album
        // or year.
        audio. trackInfoArtist = "";
        audio. trackInfoAlbum = "";
        audio. trackInfoYear = "";
        audio. trackInfoShoutcast = "";
        audio. trackInfoDescription = item.description;
        audio. updateTrackInfoViews();
        // show dialog
        audio. showingTrackInfo = true;
        audio. showDialog(2);
      }// run()
    }
