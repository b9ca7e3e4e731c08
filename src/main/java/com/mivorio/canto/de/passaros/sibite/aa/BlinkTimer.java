package com.mivorio.canto.de.passaros.sibite.aa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given Runnable on the main thread every half second from start() until stop(). The
 * screens flip the elapsed-time view with it, so a paused track blinks.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * Starting a running timer restarts it, so it never ticks twice as fast.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
