/*
 * Closes the looking-up dialog, id 3, on the given activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238734InfoErrorToast implements Runnable
{
	final Audio238734 activity;

	Audio238734InfoErrorToast(Audio238734 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
