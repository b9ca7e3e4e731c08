/*
 * Fills Audio242794's track-info fields for one item once its lookup returns, then removes dialog
 * 3, clears the pending lookup and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794AssetInfoCallback implements TrackInfoCallback {
    final Audio242794 audio;
    final AudioItem item;

    Audio242794AssetInfoCallback(Audio242794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the previous item's
        // values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast section is cleared for every item, with or without track info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
