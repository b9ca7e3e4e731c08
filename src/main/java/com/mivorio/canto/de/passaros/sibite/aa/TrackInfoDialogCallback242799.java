package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoDialogCallback242799 implements LiveStreamInfoTask.DialogCallback {
	private final Audio242799 owner;
	private final AudioItem item;

	TrackInfoDialogCallback242799(Audio242799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {

		// Only codes -3 and -1 keep the url in owner.lastFailedStream. Every other code is ignored.
		switch(code) {

			case -3:
			case -1:

				owner.lastFailedStream = url;
				break;
		}
	}
}
