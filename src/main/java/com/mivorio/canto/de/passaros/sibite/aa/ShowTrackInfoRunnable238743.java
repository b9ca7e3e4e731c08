/*
 * Shows track info built only from an item's own fields: it closes dialog 3 and clears pending
 * info, then sets the outer Audio238743's title and description from the item and blanks artist,
 * album, year and shoutcast before opening dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class ShowTrackInfoRunnable238743 implements Runnable {
    final Audio238743 outer;
    final AudioItem item;

    ShowTrackInfoRunnable238743(Audio238743 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
