package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the vendor framework's SystemPropertiesEx: reads Android's system properties,
 * which the host sets.
 */
public class SystemPropertiesEx {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
