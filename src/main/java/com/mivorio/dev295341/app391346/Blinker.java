/*
 * The loop runnable drives the ticking by posting itself again on one main-looper Handler, so
 * start and stop only post or remove that single callback.
 */
package com.mivorio.dev295341.app391346;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the UI thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing the loop first stops a second start() from running two loops at once; the first
        // tick then comes on the next pass of the main thread rather than after 500 ms.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
