/*
 * Gives a worker thread a Looper when it has none and returns the application context from which a
 * UI is then started.
 */
package com.garletra.android.utils;

import android.content.Context;
import android.os.Looper;

/**
 * Readies the calling worker thread before the ASM starts a UI from it.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Gives the thread a Looper, so that framework objects made on it for the UI (handlers,
     * callbacks) can be created; returns the application context that UI is started from.
     */
    public static Context prepare(Context context) {
        // Looper.prepare throws when the thread already has a Looper, so it runs only when
        // myLooper is null.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return context.getApplicationContext();
    }
}
