/*
 * Receives a track-info result for an item and shows it in the same way as
 * ShowTrackInfoRunnable238743: it closes dialog 3, clears pending info, fills the outer fields and
 * opens dialog 2. Artist, album and year come from the result here.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoLoadedCallback238743 implements TrackInfoCallback {
    final Audio238743 outer;
    final AudioItem item;

    TrackInfoLoadedCallback238743(Audio238743 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
