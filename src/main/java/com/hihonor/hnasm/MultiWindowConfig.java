package com.hihonor.hnasm;

import com.hihonor.android.os.SystemPropertiesEx;

/**
 * 
 * This class to multiWindow configuration processing
 */

public class MultiWindowConfig {
    /**
     * multiWindowOptimization
     */
    public static final boolean multiWindowOptimization = SystemPropertiesEx.getBoolean("msc.config.multiwindow_optimization", false);
}
