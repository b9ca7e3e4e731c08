/*
 * Fills the track info fields of an Audio242791 for one AudioItem when details arrive, then shows
 * dialog 2 after removing dialog 3. Title and description come from the item, while artist, album
 * and year come from the TrackInfo, or are set empty when it is null; the shoutcast field is
 * always cleared.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242791AssetInfoCallback
    implements TrackInfoCallback
{

    Audio242791AssetInfoCallback(Audio242791 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio242791.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio242791.showTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio242791 audio;
    final AudioItem item;
}
