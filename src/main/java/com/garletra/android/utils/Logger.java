/*
 * Static wrapper around android.util.Log. It gates each call through ASMisLoggable, splits long
 * plain messages into 4000-character log lines and formats prefix/format/args calls as "prefix:
 * text". It also keeps named stopwatch timers. The flag, tag and timers are static state shared by
 * all callers, so setLogEnabled and setTag change logging everywhere. startTimer must come before
 * endTimer for the same tag and name.
 */
package com.garletra.android.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Logger {
    /**
     * Tag passed to Log.isLoggable once logging is disabled; output still uses each caller's own
     * tag.
     */
    private static String defaultTag = "FIDO";
    /**
     * While true every level is logged; when false each level depends on Log.isLoggable for
     * defaultTag.
     */
    private static boolean enabled = true;
    /**
     * Start times keyed by tag concatenated with name, stored as System.currentTimeMillis() cast
     * to int.
     */
    private static Map<String, Integer> timers = new TreeMap<>();

    private Logger() {
    }

    /**
     * Returns true without asking Log while enabled, so level filtering applies only after
     * setLogEnabled(false).
     */
    public static boolean ASMisLoggable(int level) {
        return enabled || Log.isLoggable(defaultTag, level);
    }

    /**
     * The format is applied only when args has elements, so a call without args prints the format
     * text verbatim, "%" included.
     */
    private static String formatMessage(String prefix, String format, Object... args) {
        String message;
        try {
            if (args != null) {
                if (args.length != 0) {
                    format = String.format(Locale.US, format, args);
                }
            }
        } catch (IllegalFormatException e) {
            // A bad format, such as "%d" with a String argument, drops the text and yields
            // "prefix: ".
            format = "";
        }
        message = "%s: %s";
        message = String.format(Locale.US, message, prefix, format);
        return message;
    }

    public static void d(String tag, String msg) {
        int end = 0;
        if (ASMisLoggable(Log.DEBUG)) {
            int length = msg.length();
            // Longer messages go out as 4000-character pieces, each its own log line. msg must be
            // non-null.
            if (length <= 4000) {
                Log.d(tag, msg);
                return;
            }
            int start = 0;
            do {
                // For a 9000-character message the loop logs 0–4000, 4000–8000 and 8000–9000. end
                // advances by 4000 while more than 4000 remain, then by the remainder, and length
                // tracks what is still unlogged.
                end += length > 4000 ? 4000 : length;
                length -= end - start;
                Log.d(tag, msg.substring(start, end));
                start += 4000;
            } while (length > 0);
        }
    }

    public static void d(String tag, String prefix, String format, Object... args) {
        if (ASMisLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(prefix, format, args));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (ASMisLoggable(Log.DEBUG)) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (ASMisLoggable(Log.ERROR)) {
            Log.e(tag, "", tr);
        }
    }

    /**
     * Same 4000-character splitting as d(tag, msg), at error level; msg must be non-null when
     * logging is on.
     */
    public static void e(String tag, String msg) {
        int end = 0;
        if (ASMisLoggable(Log.ERROR)) {
            int length = msg.length();
            if (length <= 4000) {
                Log.e(tag, msg);
                return;
            }
            int start = 0;
            do {
                end += length > 4000 ? 4000 : length;
                length -= end - start;
                Log.e(tag, msg.substring(start, end));
                start += 4000;
            } while (length > 0);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ASMisLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String prefix, Throwable tr, String format, Object... args) {
        if (ASMisLoggable(Log.ERROR)) {
            Log.e(tag, formatMessage(prefix, format, args), tr);
        }
    }

    /**
     * Logs the elapsed time and removes the entry. A name never started, or already ended, only
     * produces a warning.
     */
    public static void endTimer(String tag, String name) {
        if (ASMisLoggable(Log.INFO)) {
            String key = tag + name;
            if (timers.containsKey(key)) {
                // Both stamps are cut to int the same way, so int subtraction still gives the
                // elapsed milliseconds for intervals below the int range.
                int elapsed = ((int) System.currentTimeMillis()) - timers.get(key);
                timers.remove(key);
                Log.i(tag, "End of \"" + name + "\" timer. Run in " + elapsed + " millisecond(s)");
                return;
            }
            Log.w(tag, "There is no \"" + name + "\" timer running.");
        }
    }

    /**
     * Same splitting as d(tag, msg), at info level.
     */
    public static void i(String tag, String msg) {
        int end = 0;
        if (ASMisLoggable(Log.INFO)) {
            int length = msg.length();
            if (length <= 4000) {
                Log.i(tag, msg);
                return;
            }
            int start = 0;
            do {
                end += length > 4000 ? 4000 : length;
                length -= end - start;
                Log.i(tag, msg.substring(start, end));
                start += 4000;
            } while (length > 0);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (ASMisLoggable(Log.INFO)) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(String tag, String prefix, String format, Object... args) {
        if (ASMisLoggable(Log.INFO)) {
            Log.i(tag, formatMessage(prefix, format, args));
        }
    }

    /**
     * Returns the previous setting so the caller can restore it.
     */
    public static boolean setLogEnabled(boolean enable) {
        boolean previous = enabled;
        enabled = enable;
        return previous;
    }

    public static void setTag(String tag) {
        defaultTag = tag;
    }

    /**
     * A second start for the same tag and name is ignored with a warning and keeps the first start
     * time.
     */
    public static void startTimer(String tag, String name) {
        if (ASMisLoggable(Log.INFO)) {
            String key = tag + name;
            if (timers.containsKey(key)) {
                Log.w(tag, "\"" + name + "\" timer is already running.");
                return;
            }
            timers.put(key, (int) System.currentTimeMillis());
            Log.i(tag, "\"" + name + "\" timer started.");
        }
    }

    public static void trace(String tag, String msg) {
        if (ASMisLoggable(Log.VERBOSE)) {
            // The new Exception is never thrown; it only captures the current call stack, which is
            // appended after the message.
            Log.v(tag, msg + ":\r\n" + Log.getStackTraceString(new Exception()));
        }
    }

    /**
     * Same splitting as d(tag, msg), at verbose level.
     */
    public static void v(String tag, String msg) {
        int end = 0;
        if (ASMisLoggable(Log.VERBOSE)) {
            int length = msg.length();
            if (length <= 4000) {
                Log.v(tag, msg);
                return;
            }
            int start = 0;
            do {
                end += length > 4000 ? 4000 : length;
                length -= end - start;
                Log.v(tag, msg.substring(start, end));
                start += 4000;
            } while (length > 0);
        }
    }

    public static void v(String tag, String prefix, String format, Object... args) {
        if (ASMisLoggable(Log.VERBOSE)) {
            Log.v(tag, formatMessage(prefix, format, args));
        }
    }

    /**
     * Same splitting as d(tag, msg), at warn level.
     */
    public static void w(String tag, String msg) {
        int end = 0;
        if (ASMisLoggable(Log.WARN)) {
            int length = msg.length();
            if (length <= 4000) {
                Log.w(tag, msg);
                return;
            }
            int start = 0;
            do {
                end += length > 4000 ? 4000 : length;
                length -= end - start;
                Log.w(tag, msg.substring(start, end));
                start += 4000;
            } while (length > 0);
        }
    }

    public static void w(String tag, String prefix, String format, Object... args) {
        if (ASMisLoggable(Log.WARN)) {
            Log.w(tag, formatMessage(prefix, format, args));
        }
    }

    /**
     * Unlike the other methods, both wtf overloads skip the ASMisLoggable gate and always log.
     */
    public static void wtf(String tag, String prefix, Throwable tr, String format, Object... args) {
        Log.wtf(tag, formatMessage(prefix, format, args), tr);
    }

    public static void wtf(String tag, String prefix, String format, Object... args) {
        String formatMessage = formatMessage(prefix, format, args);
        // An IllegalStateException carrying the same text is attached so the report includes the
        // call stack.
        Log.wtf(tag, formatMessage, new IllegalStateException(formatMessage));
    }
}
