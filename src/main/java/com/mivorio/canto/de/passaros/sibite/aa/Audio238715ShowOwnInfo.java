/*
 * Runnable that drops the looking-up dialog 3, ends the owner's pending lookup and then opens the
 * info dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Shows dialog 2 using only the item's own title and description. Every other track field is
 * cleared.
 */
final class Audio238715ShowOwnInfo implements Runnable {
    final Audio238715 owner;
    final AudioItem item;

    Audio238715ShowOwnInfo(final Audio238715 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing the pending lookup first lets a later menu choice start a fresh one instead of
        // finding stale task state.
        this.owner.clearPendingTrackInfo();

        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;

        // The order matches the asset callback: fields first, then the scroll reset, then the
        // flag, then dialog 2.
        this.owner.resetTrackInfoScroll();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
