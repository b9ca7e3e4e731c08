package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238756StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final AudioItem audioItem;
	final Audio238756 owner;
	Audio238756StreamInfoCallback(Audio238756 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream URL on the owner. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastFailedStream = url;
			break;
		}
	}
}
