package com.melvetra.ringtonesmobilelegend;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped, e.g. to blink the time while paused.
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    /**
     * Starts (or restarts) running the task periodically.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops running the task.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
