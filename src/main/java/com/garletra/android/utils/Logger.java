package com.garletra.android.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Logger {
    private static String defaultTag = "FIDO";
    private static boolean enabled = true;
    private static Map<String, Integer> timers = new TreeMap();

    private Logger() {
    }

    public static boolean ASMisLoggable(int i) {
        // While enabled is true, every level is logged. Otherwise the platform level for
        // defaultTag decides, not the tag passed in. Levels 2 to 6 are the Log VERBOSE to ERROR
        // constants.
        return enabled || Log.isLoggable(defaultTag, i);
    }

    private static String formatMessage(String str, String str2, Object... objArr) {
        String str3;
        try {
            // Formatting runs only when arguments exist, so a message with a literal % and no
            // arguments is kept as is.
            if (objArr != null) {
                if (objArr.length != 0) {
                    str2 = String.format(Locale.US, str2, objArr);
                }
            }
        } catch (IllegalFormatException e) {
            // On a pattern and argument mismatch the text is dropped but the prefix is still
            // logged, instead of throwing.
            str2 = "";
        }
        str3 = "%s: %s";
        // For example, prefix "Auth" and message "ok" give "Auth: ok".
        str3 = String.format(Locale.US, str3, str, str2);
        return str3;
    }

    public static void d(String str, String str2) {
        int i = 0;
        if (ASMisLoggable(3)) {
            int length = str2.length();
            // Longer messages go out as 4000-character pieces, each its own log line. str2 must be
            // non-null.
            if (length <= 4000) {
                Log.d(str, str2);
                return;
            }
            int i2 = 0;
            do {
                // For length 9000 the pieces are [0,4000), [4000,8000) and [8000,9000).
                i += length > 4000 ? 4000 : length;
                length -= i - i2;
                Log.d(str, str2.substring(i2, i));
                i2 += 4000;
            } while (length > 0);
        }
    }

    public static void d(String str, String str2, String str3, Object... objArr) {
        if (ASMisLoggable(3)) {
            Log.d(str, formatMessage(str2, str3, objArr));
        }
    }

    public static void d(String str, String str2, Throwable th) {
        if (ASMisLoggable(3)) {
            Log.d(str, str2, th);
        }
    }

    public static void e(String str, Throwable th) {
        if (ASMisLoggable(6)) {
            // The message is empty, so only the throwable and its stack trace appear.
            Log.e(str, "", th);
        }
    }

    public static void e(String str, String str2) {
        int i = 0;
        if (ASMisLoggable(6)) {
            int length = str2.length();
            if (length <= 4000) {
                Log.e(str, str2);
                return;
            }
            int i2 = 0;
            do {
                i += length > 4000 ? 4000 : length;
                length -= i - i2;
                Log.e(str, str2.substring(i2, i));
                i2 += 4000;
            } while (length > 0);
        }
    }

    public static void e(String str, String str2, Throwable th) {
        if (ASMisLoggable(6)) {
            Log.e(str, str2, th);
        }
    }

    public static void e(String str, String str2, Throwable th, String str3, Object... objArr) {
        if (ASMisLoggable(6)) {
            Log.e(str, formatMessage(str2, str3, objArr), th);
        }
    }

    public static void endTimer(String str, String str2) {
        if (ASMisLoggable(4)) {
            // The key is tag plus name, so the same timer name under two tags runs separately.
            String stringBuilder = new StringBuilder(String.valueOf(str)).append(str2).toString();
            if (timers.containsKey(stringBuilder)) {
                // Start times are stored truncated to int, but the wrapped subtraction still gives
                // the right elapsed time for spans under about 24 days.
                int currentTimeMillis = ((int) System.currentTimeMillis()) - ((Integer) timers.get(stringBuilder)).intValue();
                // Removing the entry lets the same name be started again.
                timers.remove(stringBuilder);
                Log.i(str, "End of \"" + str2 + "\" timer. Run in " + currentTimeMillis + " millisecond(s)");
                return;
            }
            Log.w(str, "There is no \"" + str2 + "\" timer running.");
        }
    }

    public static void i(String str, String str2) {
        int i = 0;
        if (ASMisLoggable(4)) {
            int length = str2.length();
            if (length <= 4000) {
                Log.i(str, str2);
                return;
            }
            int i2 = 0;
            do {
                i += length > 4000 ? 4000 : length;
                length -= i - i2;
                Log.i(str, str2.substring(i2, i));
                i2 += 4000;
            } while (length > 0);
        }
    }

    public static void i(String str, String str2, Throwable th) {
        if (ASMisLoggable(4)) {
            Log.i(str, str2, th);
        }
    }

    public static void i(String str, String str2, String str3, Object... objArr) {
        if (ASMisLoggable(4)) {
            Log.i(str, formatMessage(str2, str3, objArr));
        }
    }

    public static boolean setLogEnabled(boolean z) {
        // Returns the previous flag so a caller can restore it.
        boolean z2 = enabled;
        enabled = z;
        return z2;
    }

    public static void setTag(String str) {
        defaultTag = str;
    }

    public static void startTimer(String str, String str2) {
        if (ASMisLoggable(4)) {
            String stringBuilder = new StringBuilder(String.valueOf(str)).append(str2).toString();
            // A second start only warns and keeps the first start time.
            if (timers.containsKey(stringBuilder)) {
                Log.w(str, "\"" + str2 + "\" timer is already running.");
                return;
            }
            timers.put(stringBuilder, Integer.valueOf((int) System.currentTimeMillis()));
            Log.i(str, "\"" + str2 + "\" timer started.");
        }
    }

    public static void trace(String str, String str2) {
        if (ASMisLoggable(2)) {
            // A new Exception captures the current call path, which is logged at verbose level.
            Log.v(str, str2 + ":\r\n" + Log.getStackTraceString(new Exception()));
        }
    }

    public static void v(String str, String str2) {
        int i = 0;
        if (ASMisLoggable(2)) {
            int length = str2.length();
            if (length <= 4000) {
                Log.v(str, str2);
                return;
            }
            int i2 = 0;
            do {
                i += length > 4000 ? 4000 : length;
                length -= i - i2;
                Log.v(str, str2.substring(i2, i));
                i2 += 4000;
            } while (length > 0);
        }
    }

    public static void v(String str, String str2, String str3, Object... objArr) {
        if (ASMisLoggable(2)) {
            Log.v(str, formatMessage(str2, str3, objArr));
        }
    }

    public static void w(String str, String str2) {
        int i = 0;
        if (ASMisLoggable(5)) {
            int length = str2.length();
            if (length <= 4000) {
                Log.w(str, str2);
                return;
            }
            int i2 = 0;
            do {
                i += length > 4000 ? 4000 : length;
                length -= i - i2;
                Log.w(str, str2.substring(i2, i));
                i2 += 4000;
            } while (length > 0);
        }
    }

    public static void w(String str, String str2, String str3, Object... objArr) {
        if (ASMisLoggable(5)) {
            Log.w(str, formatMessage(str2, str3, objArr));
        }
    }

    public static void wtf(String str, String str2, Throwable th, String str3, Object... objArr) {
        // This bypasses both the enabled flag and the level check.
        Log.wtf(str, formatMessage(str2, str3, objArr), th);
    }

    public static void wtf(String str, String str2, String str3, Object... objArr) {
        String formatMessage = formatMessage(str2, str3, objArr);
        // The exception is created only to carry a stack trace alongside the message.
        Log.wtf(str, formatMessage, new IllegalStateException(formatMessage));
    }
}
