package com.hihonor.android.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import tee.UserVerification;

/**
 * Stand-in for the vendor framework's FingerprintManagerEx. Matching is Android's
 * FingerprintManager, which the host drives. One sensor, outside the screen. A match is reported
 * with the user id (the finger's id as 4 big-endian bytes, then 4 zero bytes) and a user
 * verification token for the challenge.
 */
public class FingerprintManagerEx {
    private static final int MAX_ATTEMPTS = 5;
    private static int failedAttempts = 0;
    private static CancellationSignal verifying;

    private final FingerprintManager manager;

    public interface AuthenticatorListener {
        void onIsUserIDValidResult(boolean valid);

        void onUserVerificationResult(int result, byte[] userId, byte[] uvt);
    }

    public FingerprintManagerEx(Context context) {
        phone.VendorFramework.require(FingerprintManagerEx.class);
        manager = context.getSystemService(FingerprintManager.class);
    }

    public static boolean hasFingerprintInScreen() {
        return false;
    }

    public static boolean isSupportDualFingerprint() {
        return false;
    }

    /** The sensor's place on the screen; none, as it is not in the screen. */
    public static int[] getHardwarePosition() {
        return new int[0];
    }

    public boolean isFingerSensorDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public List<Integer> getFingerIds() {
        List<Integer> ids = new ArrayList<>();
        for (Fingerprint fingerprint : manager.getEnrolledFingerprints()) {
            ids.add(fingerprint.getBiometricId());
        }
        return ids;
    }

    public int getRemainingNum() {
        return MAX_ATTEMPTS - failedAttempts;
    }

    /** Lockout time left; this sensor does not lock out. */
    public long getRemainingTime() {
        return 0;
    }

    public void resetAuthenticationCallback() {
        cancelVerify();
    }

    /** The sensor has no timeout of its own here. */
    public void resetFingerprintTimeout() {
    }

    public void cancelVerify() {
        if (verifying != null) {
            verifying.cancel();
            verifying = null;
        }
    }

    public void verifyUser(final FingerprintManager.AuthenticationCallback callback, final byte[] challenge,
                           String aaid, final AuthenticatorListener listener) {
        verifying = new CancellationSignal();
        manager.authenticate(null, verifying, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                failedAttempts = 0;
                List<Integer> ids = getFingerIds();
                byte[] userId = ByteBuffer.allocate(8).putInt(ids.isEmpty() ? 0 : ids.get(0)).array();
                listener.onUserVerificationResult(1, userId, UserVerification.token(challenge));
                callback.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                failedAttempts = Math.min(MAX_ATTEMPTS, failedAttempts + 1);
                listener.onUserVerificationResult(0, null, null);
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
