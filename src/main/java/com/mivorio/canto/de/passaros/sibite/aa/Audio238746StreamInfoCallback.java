package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {

	Audio238746StreamInfoCallback(Audio238746 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the stream's URL on the activity. Other codes are
		// ignored.
		if(code == -3 || code == -1)
			activity.lastFailedStream = url;
	}

	final Audio238746 activity;
	final AudioItem item;
}
