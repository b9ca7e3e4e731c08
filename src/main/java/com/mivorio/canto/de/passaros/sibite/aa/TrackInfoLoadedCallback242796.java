/*
 * Receives a track info lookup result for one AudioItem, fills the activity's track info fields
 * and shows dialog 2 after removing dialog 3; the title and description always come from the item,
 * never from the lookup.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoLoadedCallback242796 implements TrackInfoCallback {
    final Audio242796 audio;
    final AudioItem item;

    TrackInfoLoadedCallback242796(Audio242796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio242796.clearTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the artist, album and year left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Shoutcast is blanked on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio242796.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
