package com.hihonor.hnasm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.hihonor.android.os.SystemPropertiesEx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provide public use methods
 */
public class FidoUtils {

    /**
     * Builds the authenticator response from the request and the TA response data
     *
     * @param request Array
     * @param rspData Array
     * @return the response, or an empty array if a parameter is null
     */
    public static byte[] buildResponse(byte[] request, byte[] rspData) {
        // request must hold at least 2 bytes (the little-endian version). For a nonzero status,
        // rspData must hold the 2-byte length at offset 2 and at least length + 4 bytes, or
        // ByteBuffer throws.
        if (request == null || rspData == null) {
            HnLogger.e(HnLogger.TAG, "Parameter invalid");
            return new byte[0];
        }
        ByteBuffer reqBuffer = ByteBuffer.wrap(request);
        reqBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int version = reqBuffer.getShort();

        ByteBuffer rspBuffer = ByteBuffer.wrap(rspData);
        rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int rspStatus = rspBuffer.getShort();

        ByteBuffer result;
        if (rspStatus != 0) {
            // A nonzero status copies the TA response as is. For example, a length field of 6
            // copies 10 bytes of rspData.
            int rspLen = rspBuffer.getShort() + 4;
            result = ByteBuffer.allocate(rspLen);
            result.order(ByteOrder.LITTLE_ENDIAN);
            result.put(rspData, 0, rspLen);
        } else {
            // A zero status builds a fixed 10-byte reply of five little-endian shorts. For
            // example, version 1 gives 513 (0x0201), so the bytes are 01 02 06 00 08 28 02 00 01
            // 00.
            result = ByteBuffer.allocate(10);
            result.order(ByteOrder.LITTLE_ENDIAN);
            // version is read signed; when its top bit is set the sum is negative, and the cast
            // wraps it back to 16 bits.
            int resResultBit = version + 512;
            result.putShort((short) resResultBit);
            result.putShort((short) 6);
            result.putShort((short) 0x2808);
            result.putShort((short) 2);
            result.putShort((short) 1);
        }
        return result.array();
    }

    /**
     * Lists every package that can handle the HOME intent, so more than one launcher may appear;
     * the list is empty on any failure.
     */
    private static List<String> getLauncherPackages(Context context) {
        List<String> packageList = new ArrayList<String>();
        if (context == null) {
            return packageList;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent pkgIntent = new Intent(Intent.ACTION_MAIN);
        pkgIntent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveInfos = null;
        if (packageManager != null) {
            try {
                resolveInfos = packageManager.queryIntentActivities(pkgIntent, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (IllegalStateException e) {
                HnLogger.e(HnLogger.TAG, "query failed: " + e.getMessage());
            } catch (Exception e) {
                HnLogger.e(HnLogger.TAG, "get desktop app failed");
            }
            if (resolveInfos == null || resolveInfos.size() == 0) {
                return packageList;
            }

            for (ResolveInfo info : resolveInfos) {
                packageList.add(info.activityInfo.packageName);
            }
        }
        return packageList;
    }

    /**
     * Makes a human readable String by converting a byte array into it's hexadecimal representation
     *
     * @param bytes The byte array to convert
     * @return The hexadecimal representation as a String, or null if the byte array is null or empty
     */
    public static String toHex(byte[] bytes) {
        // Example: {0x0A, (byte) 0xFF} gives "0AFF". Masking with 0xF0 before the shift keeps
        // negative bytes from sign-extending into the index.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        final String hexDigits = "0123456789ABCDEF";

        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte byt : bytes) {
            hex.append(hexDigits.charAt((byt & 0xF0) >> 4)).append(hexDigits.charAt((byt & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Renders bytes for a log without giving them away: their length and the first four bytes
     * in hex, e.g. "[405 bytes] 30820191...".
     *
     * @param bytes the bytes to log
     * @return the log text, "[0 bytes]" for null or empty
     */
    public static String toLogString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "[0 bytes]";
        }
        String head = toHex(java.util.Arrays.copyOf(bytes, Math.min(bytes.length, 4)));
        return "[" + bytes.length + " bytes] " + head + (bytes.length > 4 ? "..." : "");
    }

    /**
     * This method to whether home screen by checking activity state
     *
     * @param context context
     * @return true / false
     */
    public static boolean isHomeScreenForeground(Context context) {
        // Any failure to get the service or the task list returns false, so callers go on as if no
        // launcher were in front.
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = null;
        try {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        } catch (IllegalStateException e) {
            HnLogger.e(HnLogger.TAG, "get service failed exception: " + e.getMessage());
        } catch (Exception e) {
            HnLogger.e(HnLogger.TAG, "get service failed");
        }

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
        if (activityManager != null) {
            try {
                // Only the top task is fetched, and it is compared against every launcher package.
                runningTaskInfos = activityManager.getRunningTasks(1);
            } catch (SecurityException e) {
                HnLogger.e(HnLogger.TAG, "getRunningTasks method is deleted");
            } catch (Exception e) {
                HnLogger.e(HnLogger.TAG, "getRunningTasks failed");
            }
            if (runningTaskInfos == null || runningTaskInfos.size() == 0) {
                return false;
            }
            String topActivityPackage = runningTaskInfos.get(0).topActivity.getPackageName();
            List<String> launcherPackages = getLauncherPackages(context);
            if (launcherPackages.contains(topActivityPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method to check whether system is the docomo version
     *
     * @return true / false
     */
    public static boolean isDocomoDevice() {
        // The property is read on each call; an unset property gives "NULL", which does not match.
        // The substring test is case-sensitive.
        String customPartition = SystemPropertiesEx.get("ro.product.custom", "NULL");
        return customPartition.contains("docomo");
    }

    /**
     * To check whether bio auth is open in system setting
     *
     * @param context context
     * @return true / false
     */
    public static boolean isBioAuthEnabled(Context context) {
        boolean isDisableReceived = false;
        try {
            // A stored 0 means enabled, and a missing setting defaults to 1, so it reads as
            // disabled. If the read throws, the flag stays false and the method returns true.
            isDisableReceived = (Settings.System.getInt(context.getContentResolver(),
                    "fingerinfo", 1) != 0);
        } catch (NumberFormatException e) {
            HnLogger.w(HnLogger.TAG, "get bio auth info failed number format exception.");
        } catch (Exception e) {
            HnLogger.w(HnLogger.TAG, "get bio auth info failed.");
        }
        return !isDisableReceived;
    }

    /**
     * Stores the bio auth setting in system settings
     *
     * @param context       context
     * @param enabled       whether bio auth is enabled
     */
    public static void setBioAuthEnabled(Context context, boolean enabled) {
        try {
            // Writes 0 for enabled and 1 for disabled, the inverse of the parameter, matching what
            // isBioAuthEnabled expects.
            Settings.System.putInt(context.getContentResolver(),
                    "fingerinfo", enabled ? 0 : 1);
        } catch (Exception e) {
            HnLogger.w(HnLogger.TAG, "put bio auth info failed.");
        }
    }
}
