package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746AssetInfoCallback implements TrackInfoCallback {

	Audio238746AssetInfoCallback(Audio238746 audio238746, AudioItem audioitem)
	{
		activity = audio238746;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Same steps as Audio238746ShowOwnInfo, but artist, album and year come from the result. A null
		// result blanks them. Here showingTrackInfo is set before refreshTrackInfo.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}

	final Audio238746 activity;
	final AudioItem item;
}
