/*
 * Tokens are an HMAC-SHA256 of the challenge under a per-process random key, checked by
 * recomputing and comparing.
 */
package tee;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the user verification token that the phone's biometric sensors hand the TEE: an
 * HMAC of the challenge under a key that only the sensors and the TEE stand-ins know.
 */
public final class UserVerification {
    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private UserVerification() {
    }

    /** Issued by a sensor when the user matched, for the challenge of that verification. */
    public static byte[] token(byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checked by the TEE before it uses a key for challenge. */
    public static boolean verify(byte[] challenge, byte[] token) {
        return challenge != null && token != null && MessageDigest.isEqual(token(challenge), token);
    }
}
