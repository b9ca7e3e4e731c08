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
	public final void onError(String info, int reason)
	{
		// Only reasons -3 and -1 keep the info text on the activity. Every other error reason is
		// ignored.
		if (reason == -3 || reason == -1)
		{
			activity.lastFailedStream = info;
		}
	}
}
