/*
 * Runs on the owner as a Runnable and fills its track info fields from the item alone, keeping
 * title and description and setting artist, album, year and shoutcast to empty strings. Dialog 3
 * is removed and pending track info cleared before the fields are set, and dialog 2 opens only
 * after showingTrackInfo is true.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242801ShowOwnInfo
    implements Runnable
{

    Audio242801ShowOwnInfo(Audio242801 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the track info callback but with every detail field empty.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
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

    final Audio242801 owner;
    final AudioItem item;
}
