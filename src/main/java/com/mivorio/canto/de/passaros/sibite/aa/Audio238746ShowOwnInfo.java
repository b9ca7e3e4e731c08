package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746ShowOwnInfo implements Runnable {

	Audio238746ShowOwnInfo(Audio238746 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with the other fields blank. Here
		// clearPendingTrackInfo runs before showingTrackInfo is set.
		activity.removeDialog(Audio238746.TRACK_INFO_WAIT_DIALOG);
		activity.stopBlinking();
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio238746.TRACK_INFO_DIALOG);
	}

	final Audio238746 activity;
	final AudioItem item;
}
