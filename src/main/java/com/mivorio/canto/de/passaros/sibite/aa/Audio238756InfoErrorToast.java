/*
 * Reports a failed track info lookup on the owner's screen, using the unable_to_get_track_info
 * string.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238756InfoErrorToast implements Runnable {
	Audio238756InfoErrorToast(Audio238756 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3, then shows a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio238756 owner;
}
