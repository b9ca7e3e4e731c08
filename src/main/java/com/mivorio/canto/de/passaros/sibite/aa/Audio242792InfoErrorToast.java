/*
 * Runnable for a failed lookup on Audio242792: it removes progress dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242792InfoErrorToast implements Runnable {
	final Audio242792 audio;

	Audio242792InfoErrorToast(Audio242792 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
