/*
 * Runnable for a failed track-info lookup on Audio242794. It removes dialog 3, then shows a long
 * toast with the error string.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242794InfoErrorToast implements Runnable {
    final Audio242794 audio;

    Audio242794InfoErrorToast(Audio242794 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
