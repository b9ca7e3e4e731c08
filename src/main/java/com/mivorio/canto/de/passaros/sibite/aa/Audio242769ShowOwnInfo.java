/*
 * Runnable that shows only the item's own title and description: it closes dialog 3, clears the
 * pending request, blanks the artist, album, year and shoutcast fields, and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242769ShowOwnInfo implements Runnable {
    final Audio242769 audio;

    final AudioItem item;

    Audio242769ShowOwnInfo(Audio242769 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
