/*
 * Before the parent activity's onCreate runs, asks the window to hide overlay windows and records
 * the caller package for statistics. An explicit caller_pkg_name extra takes precedence over
 * getCallingPackage.
 */
package com.hihonor.fido2.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.garletra.fido2.client.FidoActivity;

/**
 * Fido activity that hides overlay windows and records the caller package for reporting
 */
public class CustomFidoActivity extends FidoActivity {
    private static final String TAG = "CustomFidoActivity";

    private String callerPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Throws SecurityException without the hide-overlay permission; the activity then
            // carries on without it.
            getWindow().setHideOverlayWindows(true);
        } catch (SecurityException e) {
            FidoLog.error(TAG, "setHideOverlayWindows SecurityException, permission denied");
        }
        callerPackage = getIntent().getStringExtra("caller_pkg_name");
        if (TextUtils.isEmpty(callerPackage)) {
            // getCallingPackage is null unless the activity was started for a result.
            callerPackage = getCallingPackage();
        }

        // Static, so it applies to every event reported afterwards until the next activity
        // overwrites it.
        BigDataReporter.setCallerPackage(callerPackage);
        super.onCreate(savedInstanceState);
    }
}
