package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's task on the main thread once per period until stopped; the screens blink the
 * current time with it while playback is paused. Starting it again keeps a single loop.
 */
public class BlinkScheduler {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkScheduler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Each run schedules the next, so the loop goes on until stop removes it.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // Dropping any pending tick first keeps a second start from running two loops side by
        // side.
        handler.removeCallbacks(tick);
        // The first run comes one period after start, not at once.
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
