package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242794InfoErrorToast implements Runnable {
    final Audio242794 this$0;

    Audio242794InfoErrorToast(Audio242794 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
