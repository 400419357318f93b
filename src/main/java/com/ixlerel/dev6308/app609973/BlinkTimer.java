package com.ixlerel.dev6308.app609973;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped; starting a running timer does
 * nothing.
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts only after the task returns, so each period is 500 ms plus the task's run
            // time. stop() removes the pending post.
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after 500 ms, not at once.
            handler.postDelayed(tick, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
