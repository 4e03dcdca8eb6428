package com.hihonor.hnasm.faceidauthenticator;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.garletra.android.uaf.asm.sdk.exception.TooManyAttemptsException;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcherResultHandler;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIOut;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.hnasm.ActivityCommunication;
import com.hihonor.hnasm.FidoUtils;
import com.hihonor.hnasm.HiViewReporter;
import com.hihonor.hnasm.HnLogger;

/**
 * Sends user activity back to the ASM Core and vice versa.
 */
public class HnFaceIdMatcher implements IMatcher {
    private FaceRecognizeManager faceRecognizeManager;
    private Context context;

    /**
     * Creates a matcher bound to the given context.
     *
     * @param context The context of Activity that the matcher belongs to
     */
    public HnFaceIdMatcher(Context context) {
        this.context = context;
        faceRecognizeManager = new FaceRecognizeManager(context, new FaceRecognizeManager.FaceRecognizeCallback() {
            @Override
            public void onCallbackEvent(int event, int errMsgId, int faceId, int step) {
            }
        });

    }

    /**
     * Returns true when the parameters are unusable; callers treat true as a cancel.
     */
    private boolean validateParams(String uiParameters, IMatcherResultHandler uiHandler) {
        if (uiParameters == null || uiParameters.isEmpty() || uiHandler == null) {
            HnLogger.w(HnLogger.TAG, "parameters from ASM core is not valid");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only these five results are reported; TOOMANYATTEMPTS is reported separately in showUI and
     * any other result reports nothing.
     */
    private void reportResult(IMatcher.RESULT result) {
        switch (result) {
            case SUCCESS:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_SUCCESS, 1);
                break;
            case CANCEL:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 1);
                break;
            case ERRORAUTH:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_ERRORAUTH, 1);
                break;
            case MISMATCH:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_MISMATCH, 1);
                break;
            case TIMEOUT:
                HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_TIMEOUT, 1);
                break;
            default:
                break;
        }
    }

    /**
     * ASM Core sends an authenticate call to the HnFaceIdMatcher to prompt the user for their face ID.
     *
     * @param uiParameters Parameters from ASM Core in JSON format
     * @param uiHandler    A callback to the main ASM activity.
     * @return The result of the face verification
     */
    @Override
    public RESULT authenticate(String uiParameters, IMatcherResultHandler uiHandler) {
        HnLogger.i(HnLogger.TAG, "authenticate step");
        if (validateParams(uiParameters, uiHandler)) {
            // Uses the same event code as CANCEL in reportResult, so rejected parameters are
            // counted as a cancel.
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 1);
            return RESULT.CANCEL;
        }
        return showUI(1, uiParameters, uiHandler);
    }

    /**
     * Cancels the running face ID activity.
     */
    @Override
    public void cancel() {
        ActivityCommunication.cancelFaceIdActivity();
    }

    /**
     * Decides if an enrollmentId, or AuthenticatorIndex, passed in matches a face ID enrolled on the device.
     *
     * @param keyIDs Byte array from asm
     * @return True if the first 8 hex digits of keyIDs match an enrolled face ID
     */
    @Override
    public boolean isIDValid(byte[] keyIDs) {
        HnLogger.d(HnLogger.TAG, "isIdValid check");
        // At least 8 bytes are required, since 8 hex digits of keyIDs are compared below.
        if (keyIDs == null || keyIDs.length < 8) {
            HnLogger.w(HnLogger.TAG, "enrollmentId is not valid");
            return false;
        }
        HnLogger.d(HnLogger.TAG, "enrollmentId is: " + FidoUtils.toHex(keyIDs));
        // A hardware support type of 0 fails the check before enrolled faces are read.
        if (faceRecognizeManager == null
                || faceRecognizeManager.getHardwareSupportType() == 0) {
            HnLogger.w(HnLogger.TAG, "fido index value is not functional");
            return false;
        }
        int[] faceIds = faceRecognizeManager.getEnrolledFaceIDs();
        if (faceIds == null || faceIds.length == 0) {
            HnLogger.w(HnLogger.TAG, "no face id in device");
            return false;
        }
        // Each enrolled face ID becomes 8 hex digits, left-padded with zeros, e.g. 26 gives "1a"
        // and then "0000001a"; negative IDs already produce 8 digits.
        for (int i = 0; i < faceIds.length; i++) {
            String temp = Integer.toHexString(faceIds[i]);
            HnLogger.d(HnLogger.TAG, "fido index value is: " + temp);
            StringBuilder indexHex = new StringBuilder(temp);
            while (indexHex.length() < 8) {
                indexHex.insert(0, '0');
            }
            HnLogger.d(HnLogger.TAG, "after converting, fido index value is: " + indexHex.toString());

            if (FidoUtils.toHex(keyIDs) == null || FidoUtils.toHex(keyIDs).length() < 8) {
                HnLogger.e(HnLogger.TAG, "fido index error");
                return false;
            }

            // Only the first 8 hex characters of keyIDs are compared, ignoring case; any further
            // bytes do not matter.
            String subStr = FidoUtils.toHex(keyIDs).substring(0, 8);
            // With the index check skipped, the first enrolled face returns true whatever keyIDs
            // holds, though keyIDs and at least one enrolled face are still required.
            if (FidoUtils.isDocomoDevice()) {
                HnLogger.d(HnLogger.TAG, "fido index value matches ok");
                return true;
            } else if (subStr.equalsIgnoreCase(indexHex.toString())) {
                HnLogger.d(HnLogger.TAG, "fido index value matches ok");
                return true;
            }
        }
        HnLogger.w(HnLogger.TAG, "fido index value not matches");
        return false;
    }

    /**
     * This is used for managing operations such as de-registering or enumerating key IDs.
     *
     * @param uiParameters An empty string no matter what to return.
     * @param uiHandler    A callback to the main ASM activity
     * @return The function returns {@code ERRORAUTH}.
     */
    @Override
    public RESULT manage(String uiParameters, IMatcherResultHandler uiHandler) {
        HnLogger.i(HnLogger.TAG, "Manage not yet implemented.");
        // Always ERRORAUTH, with no UI, no handler call and no report.
        return RESULT.ERRORAUTH;
    }

    /**
     * ASM Core sends a register call to the HnFaceIdMatcher to prompt the user for their face ID.
     *
     * @param uiParameters Parameters from ASM Core in JSON format
     * @param uiHandler    a callback to the main ASM activity.
     * @return The result of the registration
     */
    @Override
    public RESULT register(String uiParameters, IMatcherResultHandler uiHandler) {
        HnLogger.i(HnLogger.TAG, "register step");
        if (validateParams(uiParameters, uiHandler)) {
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_CANCEL, 1);
            return RESULT.CANCEL;
        }
        return showUI(0, uiParameters, uiHandler);
    }

    /**
     * Show ui when face id activity pops up.
     *
     * @param uiMode       0 for register, 1 for authenticate
     * @param uiParameters content from asm, may be null
     * @param uiHandler    callback receiving the JSON result
     * @return a code set to asm
     */
    public RESULT showUI(int uiMode, String uiParameters, IMatcherResultHandler uiHandler) {
        // With the home screen in front, CANCEL is returned without starting the activity,
        // reporting a result or calling uiHandler.
        if (FidoUtils.isHomeScreenForeground(context)) {
            return RESULT.CANCEL;
        }
        HnLogger.d(HnLogger.TAG, "start ui activity uiType = " + uiMode + ", uiParameters = " + uiParameters);
        Intent intent = new Intent(context, HnFaceIdMatchActivity.class);
        // NEW_TASK lets startActivity work from a non-Activity context; with CLEAR_TASK any
        // existing task for the activity is cleared before launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // put parameters to the intent
        intent.putExtra("uiType", uiMode);
        intent.putExtra("uiParameters", uiParameters);
        context.startActivity(intent);

        // Blocks the calling thread until the activity side releases the semaphore; on interrupt
        // the flag is kept and the call ends as CANCEL, whatever result is stored.
        try {
            // acquire the semaphore of HnActivityCommunication
            ActivityCommunication.semaphore.acquire();
        } catch (InterruptedException e) {
            HnLogger.w(HnLogger.TAG, "HnActivityCommunication acquire lock error");
            Thread.currentThread().interrupt();
            return RESULT.CANCEL;
        }
        // A still-registered activity gets the permit handed back and its reference cleared, so
        // the next showUI does not find it.
        if (ActivityCommunication.getFaceIdMatchActivity() != null) {
            // HnFaceIdMatchActivity does not stop
            try {
                ActivityCommunication.semaphore.release();
            } catch (Exception e) {
                HnLogger.e(HnLogger.TAG, "HnActivityCommunication release lock error");
            }
            ActivityCommunication.setFaceIdMatchActivity(null);
        }
        // create the JSON output
        JsonUIOut jsonUiOut = new JsonUIOut();
        // State is true whatever the result; userID and UVT are filled only on SUCCESS with both
        // values non-null.
        jsonUiOut.setState(true);
        IMatcher.RESULT result = ActivityCommunication.getResult();
        if (result == RESULT.SUCCESS && ActivityCommunication.getUserId() != null
                && ActivityCommunication.getUvt() != null) {
            // The two fields use different encodings: userID is plain Base64 with padding and line
            // breaks, while the UVT is URL-safe with neither.
            jsonUiOut.setUserID(Base64.encodeToString(ActivityCommunication.getUserId(), Base64.DEFAULT));
            jsonUiOut.setUVT(
                    Base64.encodeToString(ActivityCommunication.getUvt(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        // The result is reported before onFinalize, so a TooManyAttemptsException below leads to a
        // second report for the same call.
        reportResult(result);
        try {
            String jsonResult = jsonUiOut.serialize();
            HnLogger.d(HnLogger.TAG, "jsonResult serialized");
            uiHandler.onFinalize(jsonResult);
            return result;
        } catch (TooManyAttemptsException e) {
            HnLogger.e(HnLogger.TAG, "Too many attempts exception");
            HiViewReporter.reportAuthenticate(context, HiViewReporter.EXCUTE_TMA, 1);
            return RESULT.TOOMANYATTEMPTS;
        }
    }
}
