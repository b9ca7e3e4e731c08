/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238755InfoErrorToast implements Runnable
{
    final Audio238755 owner;

    Audio238755InfoErrorToast(Audio238755 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
