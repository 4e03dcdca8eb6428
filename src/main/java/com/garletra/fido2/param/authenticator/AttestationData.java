/*
 * Filled by AuthenticatorData.decode() and written back by its encode(). The fields are final, but
 * the arrays are kept as given, without copying. credentialId is written with a two-byte length.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.param.model.CredentialPublicKey;

/**
 * The attested credential data of authenticator data: AAGUID, credential id and public key.
 */
public class AttestationData {
    public final byte[] aaguid;
    public final byte[] credentialId;
    public final CredentialPublicKey credentialPublicKey;

    public AttestationData(byte[] aaguid, byte[] credentialId, CredentialPublicKey credentialPublicKey) {
        this.aaguid = aaguid;
        this.credentialId = credentialId;
        this.credentialPublicKey = credentialPublicKey;
    }
}
