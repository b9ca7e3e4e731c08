/*
 * Fills the activity's track info fields from the item alone: after dialog 3 is removed and the
 * dialog is cleared, it sets the title and description, blanks the artist, album, year and
 * shoutcast, refreshes the views and shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio242796 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio242796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio242796.clearTrackInfoDialog(audio);
        // The fields are set before updateTrackInfoViews reads them and before showDialog displays
        // them.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio242796.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
