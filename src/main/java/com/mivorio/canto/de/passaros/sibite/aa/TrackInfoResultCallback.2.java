package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Fills outer's track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoResultCallback
        implements TrackInfoCallback {
    final Audio242786 outer;
    final AudioItem item;

    TrackInfoResultCallback(Audio242786 audio242786, AudioItem audioitem) {
        outer = audio242786;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio242786.access$5300(outer);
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
        Audio242786.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio242786.access$5500(outer);
        outer.showDialog(2);
    }
}
