package com.veldetix.sdk.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer: start schedules a task once after a delay, and the timer counts as running
 * until stop is called (the task itself may call stop).
 */
public class AFTimer {

    private Timer timer = null;

    public AFTimer() {
    }

    public synchronized boolean isRunning() {
        return timer != null;
    }

    /**
     * A timer that is still running is stopped first, so only the new task is pending.
     */
    public synchronized void start(long delayMillis, TimerTask task) {
        // Stopping first cancels any earlier task that has not yet run, so at most one task is
        // pending.
        stop();
        // A daemon thread, so a pending task does not keep the JVM alive.
        timer = new Timer("AFTimer", true);
        timer.schedule(task, delayMillis);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
