package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238734StreamInfoCallback implements LiveStreamInfoTask.DialogCallback
{
	final Audio238734 activity;
	final AudioItem item;

	Audio238734StreamInfoCallback(Audio238734 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 aResult)
	{
		activity.showTrackInfo(item, aResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url on the activity. Every other error code is ignored.
		if (code == -3 || code == -1)
		{
			activity.lastFailedStream = url;
		}
	}
}
