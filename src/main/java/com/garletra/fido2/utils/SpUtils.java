/*
 * Stores string settings in one private SharedPreferences file; every method opens the file by its
 * fixed name, so all of them share the same store.
 */
package com.garletra.fido2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The FIDO2 client's own settings, in one private SharedPreferences file.
 */
public class SpUtils {
    private static final String FILE = "fido2_client";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, though later reads in the same process see the new
        // value at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean isContain(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static void delete(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
