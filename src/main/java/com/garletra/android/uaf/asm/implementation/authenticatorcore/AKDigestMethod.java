/*
 * Wraps one SHA-256 MessageDigest behind IAKDigestMethod; callers feed bytes with update and
 * finish with either digest form, all sharing one running hash.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.garletra.android.utils.Logger;

import java.security.MessageDigest;

public class AKDigestMethod implements IAKDigestMethod {
    public static final String TAG = AKDigestMethod.class.getSimpleName();
    public static final String ALG = "SHA-256";
    private MessageDigest messageDigest;

    public AKDigestMethod() {
        try {
            // getInstance throws NoSuchAlgorithmException when no provider offers the algorithm;
            // here it is only logged.
            this.messageDigest = MessageDigest.getInstance(ALG);
        } catch (Exception exception) {
            Logger.e(TAG, "Exception in AKDigestMethod constructor" + exception.toString());
        }
    }

    @Override
    public byte[] digest() {
        // Finishing the hash resets the digest, so the next update begins a new hash.
        return messageDigest.digest();
    }

    @Override
    public void update(byte[] bytes) {
        messageDigest.update(bytes);
    }

    @Override
    public byte[] digest(byte[] bytes) {
        // Adds these bytes to any earlier update input, then finishes and resets.
        return messageDigest.digest(bytes);
    }

    @Override
    public String getAlgorithm() {
        return AKDigestMethod.ALG;
    }
}
