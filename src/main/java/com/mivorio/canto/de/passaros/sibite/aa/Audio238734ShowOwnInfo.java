/*
 * Shows dialog 2 with only the item's own title and description, emptying the artist, album, year
 * and shoutcast fields, after removing dialog 3 and clearing the pending track-info request.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238734ShowOwnInfo implements Runnable
{
	final Audio238734 activity;
	final AudioItem item;

	Audio238734ShowOwnInfo(Audio238734 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
