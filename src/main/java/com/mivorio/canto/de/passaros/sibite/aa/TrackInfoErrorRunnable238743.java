/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast, with the outer
 * Audio238743 as its context.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class TrackInfoErrorRunnable238743 implements Runnable {
    final Audio238743 outer;

    TrackInfoErrorRunnable238743(Audio238743 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
