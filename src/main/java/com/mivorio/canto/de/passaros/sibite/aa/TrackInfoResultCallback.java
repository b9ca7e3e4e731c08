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
	 * Only codes -3 and -1 keep the url on the owner. All other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		switch (code) {
		case -3:
		case -1:
			owner.lastFailedStream = url;
			break;
		}
	}
}
