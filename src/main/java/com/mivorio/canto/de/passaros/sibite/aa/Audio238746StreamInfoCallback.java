package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238746StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {

	Audio238746StreamInfoCallback(Audio238746 audio238746, AudioItem audioitem)
	{
		activity = audio238746;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -3 and -1 keep the returned HTML on the activity. Other errors are
		// ignored.
		if(error == -3 || error == -1)
			activity.lastFailedStream = html;
	}

	final Audio238746 activity;
	final AudioItem item;
}
