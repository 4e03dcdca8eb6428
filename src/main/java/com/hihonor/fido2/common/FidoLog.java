package com.hihonor.fido2.common;

import android.util.Log;

/**
 * logging function
 */
public class FidoLog {
    private static final String TAG = "HnFido2";

    /**
     * The level is checked for the shared tag HnFido2, never for localTag, so that one tag
     * controls all output.
     */
    private static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    /**
     * debug log print
     *
     * @param localTag tag of class or method
     * @param msg      the message you would like to log.
     */
    public static void debug(String localTag, String msg) {
        // A null tag or message drops the line without logging. Output has the form localTag:msg
        // under HnFido2.
        if (localTag == null || msg == null) {
            return;
        }
        if (isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, localTag + ":" + msg);
        }
    }

    /**
     * error log print
     *
     * @param localTag tag of class or method
     * @param msg      the message you would like to log.
     */
    public static void error(String localTag, String msg) {
        if (localTag == null || msg == null) {
            return;
        }
        if (isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, localTag + ":" + msg);
        }
    }

    /**
     * info log print
     *
     * @param localTag tag of class or method
     * @param msg      the message you would like to log.
     */
    public static void info(String localTag, String msg) {
        if (localTag == null || msg == null) {
            return;
        }
        if (isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, localTag + ":" + msg);
        }
    }

    /**
     * warn log print
     *
     * @param localTag tag of class or method
     * @param msg      the message you would like to log.
     */
    public static void warn(String localTag, String msg) {
        if (localTag == null || msg == null) {
            return;
        }
        if (isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, localTag + ":" + msg);
        }
    }
}
