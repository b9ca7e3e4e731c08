/*
 * Runnable that removes the parent's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242798InfoErrorToast implements Runnable {
	final Audio242798 parent;

	Audio242798InfoErrorToast( Audio242798 parent ) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		parent.removeDialog( 3 );
		Toast.makeText( parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
