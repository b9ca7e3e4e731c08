/*
 * Fills the owner's track-info fields when metadata for an item arrives: it closes dialog 3,
 * clears the pending request, takes the title and description from the item and the artist, album
 * and year from the result, and then shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242801AssetInfoCallback
    implements TrackInfoCallback
{

    Audio242801AssetInfoCallback(Audio242801 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result still opens the dialog, with empty strings rather than nulls in the
            // three metadata fields.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio242801 owner;
    final AudioItem item;
}
