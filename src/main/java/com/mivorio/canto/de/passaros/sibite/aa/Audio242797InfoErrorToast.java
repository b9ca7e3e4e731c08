/*
 * Runnable for a failed track-info lookup on Audio242797. It removes dialog 3, then shows a long
 * toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242797InfoErrorToast implements Runnable {
	final Audio242797 audio;

	Audio242797InfoErrorToast(Audio242797 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
