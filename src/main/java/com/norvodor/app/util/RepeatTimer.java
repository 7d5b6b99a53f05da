/*
 * Runs an action repeatedly on the main thread. start invokes it at once on the calling thread,
 * then the task reposts itself every interval milliseconds. This continues until stop removes the
 * pending post and sets paused.
 */
package com.norvodor.app.util;

import android.os.Handler;
import android.os.Looper;

public class RepeatTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private int interval = 2000;
    private boolean paused = false;

    public RepeatTimer(final Runnable action, int interval) {
        this.interval = interval;

        this.task = new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    action.run();
                    handler.postDelayed(this, RepeatTimer.this.interval);
                }
            }
        };
    }

    public synchronized void start() {
        paused = false;
        task.run();
    }

    public synchronized void stop() {
        handler.removeCallbacks(task);
        paused = true;
    }
}
