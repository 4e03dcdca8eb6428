package com.hihonor.android.facerecognition;

import android.content.Context;

import java.nio.ByteBuffer;

import tee.UserVerification;

/**
 * Stand-in for the vendor framework's face recognition service: one enrolled face, FACE_ID, at
 * payment level. The host shows a face with showFace, which answers the authentication waiting
 * for one; a match yields the face id and a user verification token for the prepared challenge.
 */
public class FaceRecognizeManager {
    public static final int FACE_ID = 0x2A;
    private static final int TYPE_AUTH = 2;
    private static final int CODE_RESULT = 1;
    private static final int ERROR_NONE = 0;
    private static final int ERROR_FAILED = 3;
    private static final int MAX_ATTEMPTS = 5;
    private static int failedAttempts = 0;
    private static FaceRecognizeManager authenticating;

    private final FaceRecognizeCallback callback;
    private byte[] challenge;
    private int requestId;
    private boolean matched;

    public interface FaceRecognizeCallback {
        void onCallbackEvent(int reqId, int type, int code, int errorCode);
    }

    public static class FaceRecognitionAbility {
        public boolean isFaceRecognitionSupport;
        public int secureLevel;
    }

    public FaceRecognizeManager(Context context, FaceRecognizeCallback callback) {
        phone.VendorFramework.require(FaceRecognizeManager.class);
        this.callback = callback;
    }

    /**
     * The host: a face is shown to the camera; match tells whether it is the enrolled one.
     */
    public static void showFace(boolean match) {
        FaceRecognizeManager manager = authenticating;
        if (manager == null) {
            throw new IllegalStateException("No face authentication is running");
        }
        authenticating = null;
        manager.matched = match;
        failedAttempts = match ? 0 : Math.min(MAX_ATTEMPTS, failedAttempts + 1);
        manager.callback.onCallbackEvent(manager.requestId, TYPE_AUTH, CODE_RESULT, match ? ERROR_NONE : ERROR_FAILED);
    }

    public FaceRecognitionAbility getFaceRecognitionAbility() {
        FaceRecognitionAbility ability = new FaceRecognitionAbility();
        ability.isFaceRecognitionSupport = true;
        ability.secureLevel = 1;
        return ability;
    }

    public int getHardwareSupportType() {
        return 1;
    }

    public int[] getEnrolledFaceIDs() {
        return new int[] {FACE_ID};
    }

    /** The camera serves one client: a new session ends one left running. */
    public int init() {
        authenticating = null;
        return 0;
    }

    public int release() {
        if (authenticating == this) {
            authenticating = null;
        }
        return 0;
    }

    public int preparePayInfo(byte[] aaid, byte[] finalChallenge, byte[] authType) {
        challenge = finalChallenge;
        matched = false;
        return 0;
    }

    public int authenticate(int reqId, int flags, Object crypto) {
        requestId = reqId;
        authenticating = this;
        return 0;
    }

    /**
     * After a match: resultKey[0] is the face id, buf holds the token and uvtLen its length.
     */
    public int getPayResult(int[] resultKey, byte[] buf, int[] uvtLen, byte[] callerTag) {
        if (!matched || challenge == null) {
            return -1;
        }
        byte[] token = UserVerification.token(challenge);
        resultKey[0] = FACE_ID;
        ByteBuffer.wrap(buf).put(token);
        uvtLen[0] = token.length;
        return 0;
    }

    public int getRemainingNum() {
        return MAX_ATTEMPTS - failedAttempts;
    }

    /** Lockout time left; this camera does not lock out. */
    public long getRemainingTime() {
        return 0;
    }

    /** The camera has no timeout of its own here. */
    public void resetTimeout() {
    }
}
