/*
 * Callback that runs when track info arrives for an item. It closes dialog 3, clears the pending
 * request, fills the Audio242769 track-info fields from the item and the result, and shows dialog
 * 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242769AssetInfoCallback implements TrackInfoCallback {
    final Audio242769 audio;

    final AudioItem item;

    Audio242769AssetInfoCallback(Audio242769 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // With no info, the fields are blanked so that values left from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
