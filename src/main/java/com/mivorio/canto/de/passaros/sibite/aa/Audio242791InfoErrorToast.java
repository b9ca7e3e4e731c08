/*
 * Runnable for a failed track-info lookup on Audio242791: it closes progress dialog 3 and reports
 * the failure with a long toast instead of opening dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242791InfoErrorToast
    implements Runnable
{

    Audio242791InfoErrorToast(Audio242791 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio242791 audio;
}
