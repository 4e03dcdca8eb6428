/*
 * Runs fingerprint registration and authentication for the ASM core. Each request is validated,
 * the enrollment flag is refreshed on a shared background thread, then HnMatchActivity is started
 * and the calling thread blocks on ActivityCommunication.semaphore. After the wait, the result,
 * user ID and UVT stored in ActivityCommunication are packed into a JsonUIOut, reported through
 * HiViewReporter and passed to the result handler. The semaphore starts with zero permits and
 * serves both the enrollment check and the activity wait, so each step must take the permit meant
 * for it, in this order. isIDValid checks an enrollment ID against the device's finger IDs.
 */
package com.hihonor.hnasm;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.garletra.android.uaf.asm.sdk.exception.TooManyAttemptsException;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcherResultHandler;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIOut;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;

import java.util.List;

/**
 * Class that controls the main flow of the fingerprint matcher
 *
 */
public class HnMatcher implements IMatcher {

    /**
     * The fingerprintManager instance
     */
    FingerprintManager fingerprintManager;
    /**
     * Used for system services, for starting the match activity and for every report.
     */
    private Context context;
    /**
     * Class-wide lock so that constructors running at the same time create the handler thread only
     * once per process.
     */
    private static final byte[] lock = new byte[0];
    /**
     * One background thread shared by every instance; the first constructor starts it and later
     * constructors reuse it.
     */
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;

    public HnMatcher(Context context) {
        this.context = context;
        this.fingerprintManager =  (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        synchronized (lock) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("Matcher handler thread");
                handlerThread.start();
                // The handler is bound to the thread's looper only if the thread is running;
                // checkEnrollmentSync posts its work to this handler.
                if (handlerThread.isAlive()) {
                    handler = new Handler(handlerThread.getLooper());
                }
            }
        }
    }

    /**
     * Blocks the caller until the enrollment check has run on the handler thread. The posted task
     * stores hasEnrolledFingerprints in ActivityCommunication and releases one permit, which the
     * acquire below takes. The permit is released even when there is no fingerprint manager or
     * hardware, so the caller does not hang on that path; the stored flag then keeps its previous
     * value.
     */
    private void checkEnrollmentSync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    boolean hasEnrolledFingerprint = fingerprintManager.hasEnrolledFingerprints();
                    HnLogger.i(HnLogger.TAG, "hasEnrolledFingerprint: " + hasEnrolledFingerprint);
                    ActivityCommunication.setFingerprintEnrolled(hasEnrolledFingerprint);
                } else {
                    HnLogger.w(HnLogger.TAG, "FingerprintManager is not functional");
                }
                try {
                    ActivityCommunication.semaphore.release();
                } catch (Exception e) {
                    HnLogger.e(HnLogger.TAG, "HnActivityCommunication release lock error");
                }
            }
        });
        try {
            ActivityCommunication.semaphore.acquire();
        } catch (InterruptedException e) {
            HnLogger.e(HnLogger.TAG, "HnActivityCommunication acquire lock error");
        }
    }

    /**
     * Returns true when the input is unusable (parameters null or empty, or handler null), so
     * callers read true as reject.
     */
    private boolean validateParams(String parameters, IMatcherResultHandler handler) {
        if (parameters == null || parameters.isEmpty() || handler == null) {
            HnLogger.w(HnLogger.TAG, "parameters from ASM core is not valid");
            return true;
        }
        return false;
    }

    /**
     * Maps a result to its report event with authenticate type 0; a value with no case, such as
     * TOOMANYATTEMPTS, reports nothing here.
     */
    private void reportResult(RESULT result) {
        switch (result) {
            case CANCEL:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 0);
                break;
            case SUCCESS:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_SUCCESS, 0);
                break;
            case ERRORAUTH:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_ERRORAUTH, 0);
                break;
            case MISMATCH:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_MISMATCH, 0);
                break;
            case TIMEOUT:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_TIMEOUT, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public RESULT authenticate(String parameters, IMatcherResultHandler handler) {
        HnLogger.i(HnLogger.TAG, "authenticate step");
        // Unusable input is reported as a cancel and returns CANCEL without touching the semaphore
        // or starting any UI.
        if (validateParams(parameters, handler)) {
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 0);
            return RESULT.CANCEL;
        }
        // Enrollment is refreshed first, and its permit consumed, before the UI starts;
        // authenticate passes uiType 1 where register passes 0.
        checkEnrollmentSync();
        return showUI(1, parameters, handler);
    }

    @Override
    public void cancel() {
        // Closes the match dialog only if an activity is registered in ActivityCommunication;
        // otherwise nothing happens.
        ActivityCommunication.cancelMatchActivity();
    }

    /**
     * Accepts an ID of at least 8 bytes whose first 4 bytes, in hex, equal one of the sensor's
     * finger IDs written as 8 hex digits; no sensor, an empty finger list or no match gives false.
     */
    @Override
    public boolean isIDValid(byte[] enrollmentId) {
        HnLogger.d(HnLogger.TAG, "isIDValid check");
        if (enrollmentId == null || enrollmentId.length < 8) {
            HnLogger.w(HnLogger.TAG, "enrollmentId is not valid");
            return false;
        }
        HnLogger.d(HnLogger.TAG, "enrollmentId is: " + FidoUtils.toHex(enrollmentId));
        FingerprintManagerEx fingerManager = new FingerprintManagerEx(context);
        boolean isEnrolled = false;
        if (fingerManager.isFingerSensorDetected()) {
            List<Integer> fingerList = fingerManager.getFingerIds();
            if (fingerList != null && !fingerList.isEmpty()) {
                for (Integer finger : fingerList) {
                    // Zero-padded to 8 digits, e.g. finger 0x1a2b gives "1a2b", then "00001a2b",
                    // which matches an ID starting with bytes 00 00 1A 2B ("00001A2B", compared
                    // ignoring case).
                    String index = Integer.toHexString(finger);
                    HnLogger.d(HnLogger.TAG, "fido index value is: " + index);
                    StringBuilder sb = new StringBuilder(index);
                    while (sb.length() < 8) {
                        sb.insert(0, '0');
                    }
                    String indexValue = sb.toString();
                    HnLogger.d(HnLogger.TAG, "after converting, fido index value is: " + indexValue);
                    if (FidoUtils.toHex(enrollmentId) == null || FidoUtils.toHex(enrollmentId).length() < 8) {
                        HnLogger.e(HnLogger.TAG, "fido index error");
                        return false;
                    }
                    // When FidoUtils.isDocomoDevice is true, the first listed finger is accepted
                    // without comparing IDs.
                    if (FidoUtils.isDocomoDevice()) {
                        HnLogger.d(HnLogger.TAG, "fido index value matches ok");
                        isEnrolled = true;
                        break;
                    }
                    String messageindex = FidoUtils.toHex(enrollmentId).substring(0, 8);
                    if (messageindex.equalsIgnoreCase(indexValue)) {
                        HnLogger.d(HnLogger.TAG, "fido index value matches ok");
                        isEnrolled = true;
                        break;
                    }
                }
                if (!isEnrolled) {
                    HnLogger.w(HnLogger.TAG, "fido index value not matches");
                    return false;
                }
            } else {
                HnLogger.w(HnLogger.TAG, "no fingerprint in device");
                return false;
            }
        } else {
            HnLogger.w(HnLogger.TAG, "fido index value is not functional");
            return false;
        }
        return true;
    }

    /**
     * Management is not supported: it returns ERRORAUTH with no UI and no report.
     */
    @Override
    public RESULT manage(String parameters, IMatcherResultHandler handler) {
        HnLogger.i(HnLogger.TAG, "Manager not yet implemented");
        return RESULT.ERRORAUTH;
    }

    @Override
    public RESULT register(String parameters, IMatcherResultHandler handler) {
        HnLogger.i(HnLogger.TAG, "register step");
        if (validateParams(parameters, handler)) {
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 0);
            return RESULT.CANCEL;
        }
        checkEnrollmentSync();
        return showUI(0, parameters, handler);
    }

    /**
     * Method to start the authentication/registration activity
     *
     * @param uiType     Integer for which UI screen should be used (registration or authentication)
     * @param uiParams   Additional UI parameters for the activity
     * @param callbackOn The ResultHandler that is called at the end of activity to handle the result
     * @return RESULT enum
     * @see RESULT
     */
    public RESULT showUI(int uiType, String uiParams, IMatcherResultHandler callbackOn) {
        // If a launcher package owns the top task, the request ends as CANCEL with no UI and no
        // report.
        if (FidoUtils.isHomeScreenForeground(context)) {
            return RESULT.CANCEL;
        }

        KeyguardManager keyguardManager = (KeyguardManager) context
            .getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLock = keyguardManager.isKeyguardLocked();
        // A locked keyguard also cancels before any activity starts, again without a report.
        if (isLock) {
            HnLogger.e(HnLogger.TAG, "screen locked, cancel the authentication");
            return RESULT.CANCEL;
        }

        HnLogger.d(HnLogger.TAG, "start ui activity uiType = " + uiType + ", uiParameters = " + uiParams);
        Intent intent = new Intent(context, HnMatchActivity.class);
        // NEW_TASK lets the activity start from a context that is not an activity; CLEAR_TASK
        // clears that task's existing activities first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("uiType", uiType);
        intent.putExtra("uiParameters", uiParams);
        context.startActivity(intent);
        try {
            // Blocks until a permit is released on the shared semaphore; an interrupt keeps its
            // flag and ends the call as CANCEL, whatever result is stored.
            ActivityCommunication.semaphore.acquire();
        } catch (InterruptedException e) {
            HnLogger.w(HnLogger.TAG, "HnActivityCommunication acquire lock error");
            Thread.currentThread().interrupt();
            return RESULT.CANCEL;
        }
        // If the match activity is still registered after the wait, a permit is put back on the
        // semaphore and the shared reference is cleared, so a later cancel() finds nothing to
        // close.
        if (ActivityCommunication.getMatchActivity() != null) {
            try {
                ActivityCommunication.semaphore.release();
            } catch (Exception e) {
                HnLogger.e(HnLogger.TAG, "HnActivityCommunication release lock error");
            }
            ActivityCommunication.setMatchActivity(null);
        }
        //create UI_OUT here
        final JsonUIOut uiOut = new JsonUIOut();
        uiOut.setState(true);

        // The user ID is filled only on SUCCESS with both arrays present; it uses standard Base64
        // with line wrapping, while the UVT is URL-safe, unwrapped and unpadded.
        RESULT result = ActivityCommunication.getResult();
        if (result == RESULT.SUCCESS && ActivityCommunication.getUserId() != null && ActivityCommunication.getUvt() != null) {
            //fill in the return ID and UVT
            uiOut.setUserID(Base64.encodeToString(ActivityCommunication.getUserId(), Base64.DEFAULT));
            uiOut.setUVT(Base64.encodeToString(ActivityCommunication.getUvt(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }

        // Runs before the callback, so a TooManyAttemptsException below causes a second report,
        // EXCUTE_TMA, after this one.
        reportResult(result);

        // Returns the stored result once the handler takes the JSON; if serializing or onFinalize
        // throws TooManyAttemptsException, TOOMANYATTEMPTS is returned instead.
        try {
            String jsonResult = uiOut.serialize();
            HnLogger.d(HnLogger.TAG, "jsonResult serialized");
            callbackOn.onFinalize(jsonResult);
            return result;
        } catch (TooManyAttemptsException tmae) {
            HnLogger.e(HnLogger.TAG, "Too many attempts Exception");
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_TMA, 0);
            return RESULT.TOOMANYATTEMPTS;
        }
    }
}
