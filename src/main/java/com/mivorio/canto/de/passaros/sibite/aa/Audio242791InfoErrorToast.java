package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242791_19
    implements Runnable
{

    Audio242791_19(Audio242791 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio242791 audio;
}
