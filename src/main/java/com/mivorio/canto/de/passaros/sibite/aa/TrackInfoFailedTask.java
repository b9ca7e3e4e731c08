/*
 * Runnable that removes dialog 3 from the owner and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{	
	/**
	 * Constructor
	 */
	TrackInfoFailedTask(Audio238741 owner) {
		this.owner = owner;
	}

	final Audio238741 owner;

	@Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
