/*
 * Takes a track info result for one AudioItem: closes dialog 3, clears the pending lookup, fills
 * the outer Audio242786's track info fields, resets their scroll and opens dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoResultCallback242786
        implements TrackInfoCallback {
    final Audio242786 outer;
    final AudioItem item;

    TrackInfoResultCallback242786(Audio242786 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year, while the title
        // and description always come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always emptied, so nothing from an earlier stream lookup remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
