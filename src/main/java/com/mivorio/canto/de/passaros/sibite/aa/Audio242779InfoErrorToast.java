/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * in the activity.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242779InfoErrorToast implements Runnable {

	final Audio242779 audio;
	Audio242779InfoErrorToast(final Audio242779 audio) {
		this.audio = audio;
	}
	
      @Override
      public final void run() {
        // dismiss progress dialog
        audio. removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }// run()
}
