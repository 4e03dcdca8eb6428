/*
 * Writes error-level entries to the Android log with a fixed prefix and an optional throwable;
 * logError passes no throwable to logErrorWithCause. Loading the class first runs a static block
 * of reflective get calls.
 */
package app.logging;

import android.util.Log;

import app.reflect.ReflectionHelper;

public class HnLogger2 {

    // Queries the debug and log user type system properties; the results are not kept.
    static {
        "1".equals(ReflectionHelper.invokeStatic(null, "get", new Class[]{String.class, String.class}, new Object[]{"hn.uikit.debuggable", "0"}, "com.hihonor.android.os.SystemPropertiesEx"));
        if (!"1".equals(ReflectionHelper.invokeStatic(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.debuggable", "0"}, "com.hihonor.android.os.SystemPropertiesEx"))
                && !"3".equals(ReflectionHelper.invokeStatic(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.logsystem.usertype", "1"}, "com.hihonor.android.os.SystemPropertiesEx"))) {
            "5".equals(ReflectionHelper.invokeStatic(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.logsystem.usertype", "1"}, "com.hihonor.android.os.SystemPropertiesEx"));
        }
    }

    /**
     * Passes null as the throwable, so only the prefixed message is logged and no stack trace is
     * added.
     */
    public static void logError(String tag, String message) {
        logErrorWithCause(tag, message, null);
    }

    public static void logErrorWithCause(String tag, String message, Throwable throwable) {
        // A null message still logs, because string concatenation turns it into the text null
        // after the prefix.
        Log.e(tag, "Error HnLogger : " + message, throwable);
    }
}
