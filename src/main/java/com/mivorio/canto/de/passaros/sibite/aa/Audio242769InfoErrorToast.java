/*
 * Error path of a track-info lookup on Audio242769: the user sees the unable_to_get_track_info
 * message and dialog 2 is not opened.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242769InfoErrorToast implements Runnable {
    final Audio242769 audio;

    Audio242769InfoErrorToast(Audio242769 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
