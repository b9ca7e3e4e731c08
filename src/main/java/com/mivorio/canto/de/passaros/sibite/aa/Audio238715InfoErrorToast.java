/*
 * Closes the looking-up dialog 3 of its Audio238715 owner and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238715InfoErrorToast implements Runnable {
    final Audio238715 owner;

    Audio238715InfoErrorToast(final Audio238715 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
