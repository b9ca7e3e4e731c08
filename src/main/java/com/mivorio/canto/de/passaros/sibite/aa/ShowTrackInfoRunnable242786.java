/*
 * Runs on the owning Audio242786 screen: it drops dialog 3, clears the pending info, writes the
 * item's fields, resets the scroll, raises showingTrackInfo and opens dialog 2, in that order.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Shows track info with only item's title and description, leaving every lookup field empty.
 */
final class ShowTrackInfoRunnable242786 implements Runnable {
    final Audio242786 outer;
    final AudioItem item;

    ShowTrackInfoRunnable242786(Audio242786 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set before showDialog(2), so the flag is already true while that call runs.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
