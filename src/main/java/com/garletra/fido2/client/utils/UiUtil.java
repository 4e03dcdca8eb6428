/*
 * Sets the status bar or navigation bar color of an activity's window.
 */
package com.garletra.fido2.client.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

public class UiUtil {

    public static void setStatusBarColor(Activity context, int statusColor) {
        // Runs only on API levels above LOLLIPOP, which means 22 and up; otherwise nothing
        // changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = context.getWindow();
            window.setStatusBarColor(statusColor);
        }
    }

    public static void setNavigationBarColor(Activity context, int color) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = context.getWindow();
            window.setNavigationBarColor(color);
        }
    }
}
