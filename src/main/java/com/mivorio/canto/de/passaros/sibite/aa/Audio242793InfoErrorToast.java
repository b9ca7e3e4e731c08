/*
 * Runnable for a failed track-info lookup. It removes dialog 3, then shows a long toast with the
 * error string.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242793InfoErrorToast implements Runnable {
	final Audio242793 audio;

	Audio242793InfoErrorToast(final Audio242793 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
