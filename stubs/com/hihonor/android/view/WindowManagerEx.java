package com.hihonor.android.view;

import android.view.WindowManager;

/**
 * Stand-in for the vendor framework's WindowManagerEx: the display side mode is Android's display
 * cutout mode of the wrapped attributes.
 */
public class WindowManagerEx {

    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams attrs;

        public LayoutParamsEx(WindowManager.LayoutParams attrs) {
            this.attrs = attrs;
        }

        /**
         * 1: the window may lay out over the display's sides and cutout.
         */
        public void setDisplaySideMode(int mode) {
            attrs.layoutInDisplayCutoutMode = mode == 1
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
    }
}
