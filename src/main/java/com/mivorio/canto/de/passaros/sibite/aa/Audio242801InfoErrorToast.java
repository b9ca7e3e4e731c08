/*
 * Runnable for a failed lookup on Audio242801. It removes dialog 3, then shows a long toast, using
 * the owner as the toast's Context.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242801InfoErrorToast
    implements Runnable
{

    Audio242801InfoErrorToast(Audio242801 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio242801 owner;
}
