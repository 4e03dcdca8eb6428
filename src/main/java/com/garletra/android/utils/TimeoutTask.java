/*
 * Runnable that calls its timer's onTimeout while holding the monitor of the "LOCK" literal. It
 * then logs, based on the timer's lockCount, whether a lock is still held.
 */
package com.garletra.android.utils;

class TimeoutTask implements Runnable {
    final TimeoutTimer timer;

    TimeoutTask(TimeoutTimer timeoutTimer) {
        this.timer = timeoutTimer;
    }

    public void run() {
        // String literals are interned, so this shares one monitor with any code that synchronizes
        // on "LOCK".
        synchronized ("LOCK") {
            this.timer.onTimeout();
            if (this.timer.lockCount != 0) {
                Logger.d(TimeoutTimer.TAG, this.timer.toString() + ".startTimeoutTimer(" + this.timer.timeout + ")");
            } else {
                Logger.d(TimeoutTimer.TAG, this.toString() + ".startTimeoutTimer: lock is released");
            }
        }
    }
}
