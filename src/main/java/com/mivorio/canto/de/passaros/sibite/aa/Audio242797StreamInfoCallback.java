package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Callback for a track-info request. Results go to Audio242797 through showTrackInfo.
 */
final class Audio242797StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242797 audio;
	final AudioItem item;

	Audio242797StreamInfoCallback(Audio242797 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 both store the URL in lastFailedUrl. All other codes are ignored.
		switch (code) {
			case -3 :
				// fall through
			case -1 :
				audio.lastFailedUrl = url;
				break;
			default :
				break;
		}
	}
}
