/*
 * A Runnable that closes the track-info wait dialog and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238746InfoErrorToast implements Runnable {

	Audio238746InfoErrorToast(Audio238746 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio238746.TRACK_INFO_WAIT_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio238746 activity;
}
