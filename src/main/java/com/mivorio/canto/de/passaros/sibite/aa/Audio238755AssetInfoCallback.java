/*
 * Copies the track info delivered for one audio item, together with that item's own title and
 * description, into the owner's track-info fields, then replaces dialog 3 with dialog 2 on the
 * owner.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755AssetInfoCallback implements TrackInfoCallback
{
    final Audio238755 owner;
    final AudioItem item;

    Audio238755AssetInfoCallback(Audio238755 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings, so values from an
        // earlier call are not kept.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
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
}
