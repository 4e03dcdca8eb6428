/*
 * Fixed description of an on-device fingerprint authenticator: ES256 keys, resident keys, user
 * verification, attestation and platform attachment are all reported as supported.
 * FingerprintMatcher is named as the component that collects the fingerprint, and each getMatcher
 * call creates a new one.
 */
package com.garletra.fido2.client.logical.transport.local;

import com.garletra.fido2.ak.sdk.IAuthenticatorDescriptor;
import com.garletra.fido2.ak.sdk.IKeystoreMatcher;
import com.garletra.fido2.param.model.Algorithm;

public class FingerprintAuthenticatorDescriptor implements IAuthenticatorDescriptor {

    public FingerprintAuthenticatorDescriptor() {
    }

    /**
     * Each call builds a new 16-byte array, so a caller that changes the returned bytes does not
     * affect later calls.
     */
    public byte[] getAAGUID() {
        return new byte[]{
                0x01, 0x02, 0x03, 0x04,
                0x05, 0x06, 0x07, 0x08,
                0x01, 0x02, 0x03, 0x04,
                0x05, 0x06, 0x07, 0x08};
    }

    public Algorithm getAlg() {
        return Algorithm.ES256;
    }

    @Override
    public boolean getRk() {
        return true;
    }

    @Override
    public boolean getUv() {
        return true;
    }

    @Override
    public boolean supportAttestation() {
        return true;
    }

    @Override
    public boolean isPlat() {
        return true;
    }

    public IKeystoreMatcher getMatcher() {
        return new FingerprintMatcher();
    }

}
