/*
 * Passes a live-stream info result to activity.showTrackInfo; error codes -1 and -3 store the
 * failing url in lastFailedStream, while -2 and any other code are ignored.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoDialogCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio238733 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio238733 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastFailedStream = url;
			break;
		case -2:
		default:
			break;
		}
	}
}
