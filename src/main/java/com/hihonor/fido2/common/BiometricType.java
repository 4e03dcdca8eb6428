package com.hihonor.fido2.common;

/**
 * Biometric type: finger print, face id and so on.
 */
public enum BiometricType {
    /**
     * Declaration order fixes the ordinals: FINGER_PRINT is 0, FACE_ID is 1.
     */
    FINGER_PRINT,
    FACE_ID
}
