package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Bound to the activity and the item the request was made for, so results are shown for that item.
 */
final class Audio242779StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {

	final Audio242779 audio;
	final AudioItem item;
	Audio242779StreamInfoCallback(final Audio242779 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
      // Succeeded in getting track info
      @Override
      public final void onResult(final TrackInfo2 info) {
        audio.showTrackInfo(item, info);
      }
      
      // Loading failed; the stream is kept for codes -3 and -1
      @Override
      public final void onError(String url, int code) {
        switch (code) {
          case -3:
          case -1:
            audio.lastFailedStream = url;
            break;
          // Any other code leaves the previously stored lastFailedStream as it was.
          default:
            break;
        }
      }
    }
