package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoResultCallback implements LiveStreamInfoTask.DialogCallback
{
	/**
	 * Constructor
	 */
	TrackInfoResultCallback(Audio238741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio238741 owner;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only statuses -3 and -1 keep the html on the owner. All other statuses are ignored.
	 */
	@Override
	public final void onError(String html, int status)
	{
		switch (status) {
		case -3:
		case -1:
			owner.lastFailedStream = html;
			break;
		}
	}
}
