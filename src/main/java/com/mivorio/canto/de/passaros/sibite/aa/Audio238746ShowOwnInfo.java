package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746ShowOwnInfo implements Runnable {

	Audio238746ShowOwnInfo(Audio238746 audio238746, AudioItem audioitem)
	{
		activity = audio238746;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with the other fields blank. Here
		// refreshTrackInfo runs before showingTrackInfo is set.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio238746 activity;
	final AudioItem item;
}
