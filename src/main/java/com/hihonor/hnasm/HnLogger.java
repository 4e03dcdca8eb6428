package com.hihonor.hnasm;

import android.util.Log;

/**
 * HnLogger writes a log only when its level is loggable for the tag.
 */
public class HnLogger {

    /**
     * Tag
     */
    public static final String TAG = "FIDO_ASM";

    /**
     * Static-only utility, never instantiated.
     */
    private HnLogger() {
    }

    /**
     * Replaces the brand name with "***"
     *
     * @param str Strings to be replaced
     * @return the string with the brand name masked, or "" for null
     */
    public static String maskBrand(String str) {
        if (str == null) {
            return "";
        }
        // replaceAll takes a regex and is case-sensitive, so other casings pass through unchanged.
        return str.replaceAll("acmebrand", "***");
    }

    /**
     * Masks a name for a log, keeping its first and last two characters, e.g.
     * "com.example.app" gives "co***********pp"
     *
     * @param str the name to mask
     * @return the masked name, "" for null, all stars for 4 characters or fewer
     */
    public static String anonymize(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() <= 4) {
            return str.replaceAll(".", "*");
        }
        return str.substring(0, 2) + str.substring(2, str.length() - 2).replaceAll(".", "*")
                + str.substring(str.length() - 2);
    }

    /**
     * Outputs the debug log
     *
     * @param tag Tag
     * @param msg Msg needed to be printed
     */
    public static void d(String tag, String msg) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    /**
     * Outputs the error log
     *
     * @param tag Tag
     * @param msg Msg needed to be printed
     */
    public static void e(String tag, String msg) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    /**
     * Outputs the info log
     *
     * @param tag Tag
     * @param msg Msg needed to be printed
     */
    public static void i(String tag, String msg) {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    /**
     * Outputs the verbose log
     *
     * @param tag Tag
     * @param msg Msg needed to be printed
     */
    public static void v(String tag, String msg) {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    /**
     * Outputs the warn log
     *
     * @param tag Tag
     * @param msg Msg needed to be printed
     */
    public static void w(String tag, String msg) {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    /**
     * check whether the log level is enabled
     *
     * @param tag   Tag
     * @param level Log level
     * @return true if enabled, false otherwise
     */
    public static boolean isLoggable(String tag, int level) {
        // Android's default level for a tag is INFO, so d and v print nothing unless the tag's log
        // property is lowered, while i, w and e print by default.
        return Log.isLoggable(tag, level);
    }
}
