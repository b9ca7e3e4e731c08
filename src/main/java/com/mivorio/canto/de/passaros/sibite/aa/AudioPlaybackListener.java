package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Forwards the live stream figures for one item to its owner.
 */
final class AudioPlaybackListener implements LiveStreamInfoTask.DialogCallback {

	final Audio238729 owner;
	final AudioItem item;
	
	AudioPlaybackListener(Audio238729 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastFailedStream; other errors are ignored.
		if(code == -3 || code == -1) {
			owner.lastFailedStream = url;
		}
	}
}
