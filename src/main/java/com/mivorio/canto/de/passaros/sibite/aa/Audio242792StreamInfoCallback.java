/*
 * Passes the outcome of a live stream info lookup to the Audio242792 instance: a result is shown
 * for the stored item, and the error codes listed below record the URL that failed.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242792StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242792 audio;
	final AudioItem item;

	Audio242792StreamInfoCallback(Audio242792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.audio.lastFailedStream = url;
		}
	}
}
