/*
 * Blocks a worker thread until an activity it started reports back or a delay runs out. Each call
 * registers a timer under a fresh id in the static map, puts the id into the intent and waits on
 * the shared "LOCK" monitor. sendResult or onTimeout set lockCount to 0 and notify, and
 * checkTimeout lets the activity ask whether anyone still waits. The map and each timer's fields
 * are only touched inside that monitor.
 */
package com.garletra.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an activity from a worker thread and waits for the result that the activity hands back
 * through sendResult, or for the timeout, whichever comes first. Never call it on the main
 * thread: the activity runs there.
 */
public class TimeoutTimer {
    static final String TAG = "TimeoutTimer";
    private static final String EXTRA_TIMER_ID = "TimeoutTimerId";
    /** used when the caller gives no timeout */
    private static final int DEFAULT_TIMEOUT = 60000;
    /**
     * Holds a timer from the start of its call until its caller wakes and removes it.
     */
    private static final Map<Integer, TimeoutTimer> timers = new HashMap<>();
    /**
     * Ids start at 1, so an intent without the extra reads 0 and never matches a timer.
     */
    private static int lastId = 0;

    /** 1 while a caller waits for this timer's result */
    int lockCount;
    int timeout;
    private boolean timedOut;
    private Object result;

    /**
     * Returns what the activity sent, or null when it sent nothing before the timeout.
     *
     * @param timeout milliseconds; 0 for the default
     */
    public static Object startActivityForResult(Context context, Intent intent, Bundle options, int timeout) {
        TimeoutTimer timer = new TimeoutTimer();
        timer.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        // The activity is started and the timeout posted while the monitor is held. wait()
        // releases it, so sendResult and onTimeout, which need the monitor, can only notify once
        // the caller is waiting.
        synchronized ("LOCK") {
            int id = ++lastId;
            timers.put(id, timer);
            intent.putExtra(EXTRA_TIMER_ID, id);
            timer.lockCount = 1;
            context.startActivity(intent, options);
            new Handler(Looper.getMainLooper()).postDelayed(new TimeoutTask(timer), timer.timeout);
            Logger.d(TAG, timer + ".startTimeoutTimer(" + timer.timeout + ")");
            // wait can return without a notify, so only lockCount reaching 0 ends the loop.
            while (timer.lockCount != 0) {
                try {
                    "LOCK".wait();
                } catch (InterruptedException e) {
                    // An interrupt is treated like a timeout: the caller stops waiting and returns
                    // null.
                    timer.onTimeout();
                }
            }
            timers.remove(id);
            return timer.result;
        }
    }

    /**
     * Hands the result of the activity started with activityIntent to its waiting caller. Only
     * the first result counts.
     */
    public static void sendResult(Intent activityIntent, Object result) {
        synchronized ("LOCK") {
            // A result that comes after the timeout is dropped, because lockCount is already 0. So
            // is a result that comes after the caller removed its timer, because the map has no
            // entry for it.
            TimeoutTimer timer = timers.get(activityIntent.getIntExtra(EXTRA_TIMER_ID, 0));
            if (timer != null && timer.lockCount != 0) {
                timer.result = result;
                timer.lockCount = 0;
                "LOCK".notifyAll();
            }
        }
    }

    /**
     * False when nobody waits for this activity any more, so it should finish.
     */
    public static boolean checkTimeout(Activity activity, Intent activityIntent) {
        synchronized ("LOCK") {
            TimeoutTimer timer = timers.get(activityIntent.getIntExtra(EXTRA_TIMER_ID, 0));
            boolean waiting = timer != null && !timer.timedOut;
            if (!waiting) {
                Logger.w(TAG, activity.getClass().getSimpleName() + " started for nobody or too late");
            }
            return waiting;
        }
    }

    /**
     * Called under the lock: releases the waiting caller without a result.
     */
    void onTimeout() {
        if (lockCount != 0) {
            timedOut = true;
            lockCount = 0;
            "LOCK".notifyAll();
        }
    }
}
