package com.hihonor.android.app;

import android.app.Activity;
import android.app.WindowConfiguration;

/**
 * Stand-in for the vendor framework's ActivityManagerEx. This host has no freeform windows: every
 * activity is full screen, and there are no freeform stacks to hide or show.
 */
public class ActivityManagerEx {

    public static int getActivityWindowMode(Activity activity) {
        return WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
    }

    /**
     * Returns the ids of the stacks it changed: those given when showing, none when hiding.
     */
    public static int[] setFreeformStackVisibility(int displayId, int[] stackIds, boolean visible) {
        return visible ? stackIds : new int[0];
    }
}
