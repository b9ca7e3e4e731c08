/*
 * Runs after a failed track info lookup: removes dialog 3 from the outer Audio242786 and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class TrackInfoErrorRunnable242786 implements Runnable {
    final Audio242786 outer;

    TrackInfoErrorRunnable242786(Audio242786 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
