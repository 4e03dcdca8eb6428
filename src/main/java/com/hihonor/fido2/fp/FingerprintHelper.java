/*
 * Puts the platform FingerprintManager and the extended fingerprint manager behind one object. The
 * platform manager answers hardware and enrollment questions. The extended manager runs the sensor
 * check and reports remaining attempts, lock time and sensor type, and it resets callbacks. Each
 * method forwards straight to one of the two managers.
 */
package com.hihonor.fido2.fp;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.fido2.common.FidoLog;

public class FingerprintHelper {

    private final Context context;
    private final FingerprintManagerEx fingerprintEx;
    /**
     * May be null when the service is unavailable; both methods that use it check for null first.
     */
    private FingerprintManager fingerprintManager;

    public FingerprintHelper(Context context) {
        this.context = context;
        fingerprintEx = new FingerprintManagerEx(this.context);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    // 1 for an in-screen sensor, 0 otherwise
    public int getSensorType() {
        // A device that also reports dual fingerprint support gets 0 even with an in-screen
        // sensor, so every check keyed on isInScreenSensor treats it as having none.
        boolean isSupportInScreenSensor = FingerprintManagerEx.hasFingerprintInScreen();
        boolean isSupportUdFingerprint = FingerprintManagerEx.isSupportDualFingerprint();

        if (isSupportInScreenSensor && !isSupportUdFingerprint) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getRemainingCount() {
        return fingerprintEx.getRemainingNum();
    }

    public long getRemainingLockTime() {
        return fingerprintEx.getRemainingTime();
    }

    public boolean hasEnrolledFingerprint() {
        // Enrollment is reported as false when there is no manager or no detected hardware.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    public boolean isHardwareDetected() {
        FidoLog.info("FPTHelper", "isHardwareDetected called");
        boolean isSupport = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        FidoLog.info("FPTHelper", "isHardwareDetected: " + isSupport);
        return isSupport;
    }

    public boolean isFingerprintUsable() {
        return hasEnrolledFingerprint();
    }

    public boolean isInScreenSensor() {
        return (getSensorType() == 1);
    }

    public void resetCallback() {
        fingerprintEx.resetAuthenticationCallback();
    }

    public void startVerify(FingerprintManager.AuthenticationCallback callback, byte[] uid,
                            String scene, FingerprintManagerEx.AuthenticatorListener listener) {
        FidoLog.info("FPTHelper", "to verify user fingerprint.");
        // uid carries the caller's challenge bytes, and scene is passed through unchanged.
        fingerprintEx.verifyUser(callback, uid, scene, listener);
    }

    public void cancelVerify() {
        FidoLog.info("FPTHelper", "cancel verify fingerprint.");
        fingerprintEx.cancelVerify();
    }
}
