/*
 * Fills the activity's track-info fields once info for an item arrives, after removing dialog 3
 * and clearing the pending request, then shows dialog 2. Title and description always come from
 * the item; artist, album and year come from the TrackInfo, or are empty when it is null.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238734AssetInfoCallback implements TrackInfoCallback
{
	final Audio238734 activity;
	final AudioItem item;

	Audio238734AssetInfoCallback(Audio238734 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo)
	{
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		if (aTrackInfo != null)
		{
			activity.trackInfoArtist = aTrackInfo.artist;
			activity.trackInfoAlbum = aTrackInfo.album;
			activity.trackInfoYear = aTrackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
