/*
 * Removes dialog 3 from its owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class AudioTrackInfoErrorToastAlt implements Runnable {

	final Audio238730 owner;
	
	AudioTrackInfoErrorToastAlt(Audio238730 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
