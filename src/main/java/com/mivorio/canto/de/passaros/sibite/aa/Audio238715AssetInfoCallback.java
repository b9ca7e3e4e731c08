/*
 * Completes a pending track-info request for Audio238715. It removes dialog 3 and clears the
 * pending request. It then fills the owner's track fields from the item and the returned info,
 * resets the scroll position and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238715AssetInfoCallback implements TrackInfoCallback {
    final Audio238715 owner;
    final AudioItem item;

    Audio238715AssetInfoCallback(final Audio238715 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();

        this.owner.trackTitle = this.item.title;

        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;

        this.owner.resetTrackInfoScroll();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
