package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Fills outer's track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoResultCallback242786
        implements TrackInfoCallback {
    final Audio242786 outer;
    final AudioItem item;

    TrackInfoResultCallback242786(Audio242786 audio242786, AudioItem audioitem) {
        outer = audio242786;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null; title and
        // description always come from item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
