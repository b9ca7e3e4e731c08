package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Shows track info with only item's title and description, leaving every lookup field empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio242786 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio242786 audio242786, AudioItem audioitem) {
        outer = audio242786;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio242786.access$5300(outer);
        // Unlike TrackInfoResultCallback, this call comes before the fields are filled.
        Audio242786.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio242786.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
