/*
 * Repeats a task on the main looper every 500 ms. start schedules the first run one interval
 * ahead, and each run posts itself again, so the chain continues until stop removes the pending
 * run.
 */
package com.valvotia.nellakharismakemarin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread while started.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // The running flag keeps a second start from queuing a second chain.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
