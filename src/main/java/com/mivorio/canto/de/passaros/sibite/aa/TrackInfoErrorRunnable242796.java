/*
 * Handles a failed track info request by removing dialog 3 of the given Audio242796 and showing a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class TrackInfoErrorRunnable242796 implements Runnable {
    final Audio242796 audio;

    TrackInfoErrorRunnable242796(Audio242796 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
