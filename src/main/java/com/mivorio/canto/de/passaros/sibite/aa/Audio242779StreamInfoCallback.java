package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Bound to the activity and the item the request was made for, so results are shown for that item.
 */
final class Audio242779StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {

	final Audio242779 audio;
	final AudioItem item;
	Audio242779StreamInfoCallback(final Audio242779 blah0, final AudioItem blah1) {
		audio = blah0; item = blah1;
	}
	
      // Succeeded in getting track info
      @Override
      public final void onResult(final TrackInfo2 info) {
        audio.showTrackInfo(item, info);
      }
      
      // Loading failed; the returned text is kept for states -3 and -1
      @Override
      public final void onError(String html, int state) {
        switch (state) {
          case -3:
          case -1:
            audio.lastFailedStream = html;
            break;
          // Any other state leaves the previously stored lastFailedStream as it was.
          default:
            break;
        }
      }
    }
