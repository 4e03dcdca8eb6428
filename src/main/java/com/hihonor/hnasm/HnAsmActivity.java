/*
 * Prepares the ASM core activity before and after the inherited onCreate. It hides overlay windows
 * and sets the caller whitelist when FidoUtils.isDocomoDevice is false. It records the caller
 * package for HiViewReporter, and when that check is true it lets the window show over a locked
 * keyguard.
 */
package com.hihonor.hnasm;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.WindowManager;

import com.garletra.android.uaf.asm.implementation.asmcore.AsmActivity;

import java.util.HashMap;

public class HnAsmActivity extends AsmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HnLogger.i(HnLogger.TAG, "HnAsmActivity-onCreate");
        // A SecurityException here is only logged, so creation goes on with overlay windows still
        // allowed.
        try {
            getWindow().setHideOverlayWindows(true);
        } catch (SecurityException e) {
            HnLogger.e(HnLogger.TAG, "setHideOverlayWindows SecurityException, permission denied");
        }
        if (!FidoUtils.isDocomoDevice()) {
            // The inherited WHITE_LIST is replaced before super.onCreate runs, mapping each
            // package name to its key-hash facet string.
            WHITE_LIST = new HashMap<>();
            WHITE_LIST.put("com.hihonor.fido.uafclient", "android:apk-key-hash:m7u3j06r0dSlgbNbhAuM0pnveN4");
            WHITE_LIST.put("com.noknok.android.sampleapp", "android:apk-key-hash:iKp3zCOLJ+LbifBnOA1iseOINwE");
        }
        HiViewReporter.setCallerPackage(getIntent().getStringExtra("callingPackageName"));
        // Any RuntimeException from the inherited onCreate, BadParcelableException included, is
        // logged and swallowed, so the keyguard step below still runs.
        try {
            super.onCreate(savedInstanceState);
        } catch (BadParcelableException badParcelableException) {
            HnLogger.e(HnLogger.TAG, "HnAsmActivity-onCreate-fail");
        } catch (RuntimeException runtimeException) {
            HnLogger.e(HnLogger.TAG, "HnAsmActivity-onCreate-fail");
        }
        if (FidoUtils.isDocomoDevice()) {
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardManager.isKeyguardLocked()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
    }
}
