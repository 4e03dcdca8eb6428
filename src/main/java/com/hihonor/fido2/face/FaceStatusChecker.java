package com.hihonor.fido2.face;

import android.content.Context;

import com.hihonor.android.facerecognition.FaceRecognizeManager;

/**
 * Face status checker class, check facemodule status.
 */
public class FaceStatusChecker {
    private FaceRecognizeManager faceManager;

    /**
     * Instantiates a new Face status checker.
     *
     * @param context the context
     */
    public FaceStatusChecker(Context context) {
        // The callback is a no-op because this instance only queries enrollment and ability.
        faceManager = new FaceRecognizeManager(context, (deviceId, type, code, errCode)
            -> { });
    }

    /**
     * Has enrolled face boolean.
     *
     * @return the boolean.
     */
    public boolean hasEnrolledFace() {
        if (faceManager == null) {
            return false;
        }
        int[] enrolledList = faceManager.getEnrolledFaceIDs();
        // A null or empty ID list both count as not enrolled.
        return enrolledList != null && enrolledList.length > 0;
    }

    /**
     * Is face supported boolean.
     *
     * @return the boolean.
     */
    public boolean isFaceSupported() {
        if (faceManager == null) {
            return false;
        }
        FaceRecognizeManager.FaceRecognitionAbility ability = faceManager.getFaceRecognitionAbility();
        if (ability == null) {
            return false;
        }
        // Supported only when recognition is available and secureLevel is exactly 1. A null
        // ability means unsupported.
        return ability.isFaceRecognitionSupport && ability.secureLevel == 1;
    }

    /**
     * Is face usable boolean: supported and enrolled.
     *
     * @return the boolean.
     */
    public boolean isFaceUsable() {
        return isFaceSupported() && hasEnrolledFace();
    }
}
