/*
 * Blocking fingerprint matcher. verify first checks BiometricManager, then shows
 * FingerprintDialogFragment on the given activity. The calling worker thread then waits on a
 * semaphore until the dialog reports success or an ending error. The dialog callbacks fill one
 * shared KeystoreMatcherResult, with 0 for a match and 3 for any failure.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentActivity;

import com.garletra.fido2.ak.sdk.IKeystoreMatcher;
import com.garletra.fido2.ak.sdk.KeystoreMatcherResult;
import com.garletra.android.utils.Logger;

import java.security.Signature;
import java.util.concurrent.Semaphore;

public class FingerprintMatcher implements IKeystoreMatcher {
    final private static String TAG = "FingerprintMatcher";

    @Override
    public boolean supported(Context ctx) {
        /**
         * API >=23才支持指纹识别
         */

        if (Build.VERSION.SDK_INT >= 23) {
            final BiometricManager biometricManager = BiometricManager.from(ctx);
            /**
             * 判断是否可以使用
             */
            return biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;

        }
        return false;
    }

    /**
     * 弹窗输入指纹并且等待结果
     */
    @Override
    public KeystoreMatcherResult verify(Context ctx, final Signature signature, String tip) {
        final KeystoreMatcherResult result = new KeystoreMatcherResult();
        // Starts as 3, so the unsupported return and an interrupted wait both report failure.
        result.result = 3;

        /**
         * 检查context是否合法,必须为Activity
         */
        if (ctx == null || !(ctx instanceof FragmentActivity)) {

            Logger.d(TAG, "verify failed , because ctx is not FragmentActivity!");
            // A context that is not a FragmentActivity throws instead of returning the failure
            // code, because show needs its fragment manager.
            throw new IllegalArgumentException("Context must FragmentActivity!");
        }

        /**
         * 由于会阻塞，禁止在主线程中使用
         */
        if (Looper.myLooper() == Looper.getMainLooper()) {

            Logger.d(TAG, "verify failed , because is running Main looper!");
            throw new IllegalThreadStateException("Must run in work thread!");
        }

        final FragmentActivity activity = (FragmentActivity) ctx;

        /**
         * 判断是否可以使用
         */

        if (!supported(ctx)) {
            Logger.d(TAG, "verify failed , because is running Main looper!");
            // Unsupported hardware returns the preset code 3 without showing any dialog.
            return result;
        }


        // Zero permits, so acquire blocks until one dialog callback calls release. The dialog
        // reports an ending result at most once, so at most one release happens.
        final Semaphore semaphore = new Semaphore(0);

        final FingerprintDialogFragment dialog = new FingerprintDialogFragment(new FingerprintDialogFragment.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.d(TAG, "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
                result.result = 3;
                semaphore.release();
            }

            // Mismatches are only logged; the semaphore stays unreleased so the user can try again
            // in the same dialog.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.d(TAG, "onAuthenticationFailed");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintDialogFragment.AuthenticationResult r) {
                super.onAuthenticationSucceeded(r);
                Logger.d(TAG, "onAuthenticationSucceeded");
                result.result = 0;
                // bioId may be null when the dialog could not read the finger id.
                result.bioId = r.getFingerId();
                semaphore.release();
            }
        });
        dialog.setCryptoObject(signature);
        dialog.show(activity.getSupportFragmentManager(), "finger");
        try {
            // An interrupt ends the wait early with whatever result holds, normally 3; it closes
            // the dialog and keeps the interrupt flag.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            activity.runOnUiThread(dialog::dismiss);
        }
        return result;
    }

    @Override
    public short method() {
        return 2;
    }

}
