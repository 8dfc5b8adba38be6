/*
 * Repeats a task on the main thread every 500 ms between start() and stop(), using a
 * self-reposting runnable whose first run comes one period after start.
 */
package com.mivorio.dev27966.app215569;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second from start() until stop(). Starting a running
 * timer or stopping a stopped one changes nothing.
 */
public class BlinkTimer {
    private static final long PERIOD = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The running flag stops a second start from beginning a second chain of ticks.
            handler.postDelayed(tick, PERIOD);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
