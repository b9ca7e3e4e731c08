/*
 * Runnable that removes the owner's dialog 3, clears its pending lookup, writes the six trackInfo
 * fields and then shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755ShowOwnInfo implements Runnable
{
    final Audio238755 owner;
    final AudioItem item;

    Audio238755ShowOwnInfo(Audio238755 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the TrackInfoCallback with no info.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        // Title and description come from the captured item, and the other four fields are emptied
        // so nothing from an earlier track stays.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
