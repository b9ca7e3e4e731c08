/*
 * Fallback runnable for Audio242791 that opens the track-info dialog with only the item's own
 * title and description, after closing progress dialog 3.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242791ShowOwnInfo
    implements Runnable
{

    Audio242791ShowOwnInfo(Audio242791 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This shows the item's own title and description, and blanks artist, album, year and
        // shoutcast fields.
        audio.removeDialog(3);
        // The activity's stored track state is reset before any field is assigned, and
        // showTrackInfoViews runs only after every field is set, before showingTrackInfo and
        // dialog 2.
        Audio242791.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio242791.showTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio242791 audio;
    final AudioItem item;
}
