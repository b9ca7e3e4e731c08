package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238756StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final AudioItem audioItem;
	final Audio238756 owner;
	Audio238756StreamInfoCallback(Audio238756 outer0, AudioItem audioItem0) {
		owner = outer0;
		audioItem = audioItem0;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int badHtmlReasonCode) {
		// Only codes -3 and -1 keep the HTML on the owner. All other codes are ignored.
		switch (badHtmlReasonCode) {
		case -3:
		case -1:
			owner.lastFailedStream = html;
			break;
		}
	}
}
