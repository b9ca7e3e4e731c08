/*
 * Runnable that opens dialog 2 for an AudioItem without any lookup result, so only title and
 * description come from the item.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794ShowOwnInfo implements Runnable {
    final Audio242794 audio;
    final AudioItem item;

    Audio242794ShowOwnInfo(Audio242794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // Cleared so values from the previously shown item do not carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll reset and the showingTrackInfo flag both happen before showDialog(2), so the
        // dialog opens with this item's state already in place.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
