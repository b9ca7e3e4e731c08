package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Forwards fetched audio for one item to its owner.
 */
final class AudioPlaybackListenerAlt implements LiveStreamInfoTask.DialogCallback {

	final Audio238730 owner;
	final AudioItem item;
	
	AudioPlaybackListenerAlt(Audio238730 thisPtr, AudioItem audioItem) {
		owner = thisPtr;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 audioResult) {
		owner.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message in lastFailedStream; other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			owner.lastFailedStream = message;
		}
	}

}
