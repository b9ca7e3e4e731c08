package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio238755InfoErrorToast implements Runnable
{
    final Audio238755 this$0;

    Audio238755InfoErrorToast(Audio238755 pRiddler)
    {
        this$0 = pRiddler;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
