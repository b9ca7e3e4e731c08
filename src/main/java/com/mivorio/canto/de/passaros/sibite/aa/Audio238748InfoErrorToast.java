/*
 * Runnable that, when run, removes the owner's progress dialog and shows a long toast on the owner
 * saying track info could not be fetched.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238748InfoErrorToast implements Runnable {

    final Audio238748 owner;

    Audio238748InfoErrorToast(Audio238748 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(Audio238748.DIALOG_PROGRESS);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
