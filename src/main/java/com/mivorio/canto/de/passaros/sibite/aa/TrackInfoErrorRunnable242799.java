/*
 * Runs when track info cannot be fetched: it closes the owner's progress dialog and shows a long
 * error toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class TrackInfoErrorRunnable242799 implements Runnable {
	private final Audio242799 owner;

	TrackInfoErrorRunnable242799(Audio242799 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio242799.GETTING_PROGRESS_DIALOG);

		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
