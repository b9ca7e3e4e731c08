package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746AssetInfoCallback implements TrackInfoCallback {

	Audio238746AssetInfoCallback(Audio238746 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Same steps as Audio238746ShowOwnInfo, but artist, album and year come from the result. A null
		// result blanks them. Here showingTrackInfo is set before clearPendingTrackInfo.
		activity.removeDialog(Audio238746.TRACK_INFO_WAIT_DIALOG);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingTrackInfo();
		activity.showDialog(Audio238746.TRACK_INFO_DIALOG);
	}

	final Audio238746 activity;
	final AudioItem item;
}
