/*
 * Describes a keystore authenticator: the values used by getInfo and by its credentials, and the
 * matcher that verifies its user.
 */
package com.garletra.fido2.ak.sdk;

import com.garletra.fido2.param.model.Algorithm;

/**
 * Describes a keystore-backed FIDO2 authenticator: what its getInfo states and the matcher that
 * verifies its user.
 */
public interface IAuthenticatorDescriptor {
    byte[] getAAGUID();

    /**
     * Must match an offered algorithm for makeCredential to go on.
     */
    Algorithm getAlg();

    /** Resident keys */
    boolean getRk();

    /** User verification */
    boolean getUv();

    /** Whether registrations carry an attestation statement */
    boolean supportAttestation();

    /** A platform authenticator */
    boolean isPlat();

    IKeystoreMatcher getMatcher();
}
