/*
 * Carries the result of a registration; the client data, attestation object and credential id are
 * fixed at construction, while the authenticator data is filled in afterwards through its setter.
 */
package com.garletra.fido2.param.client;

/**
 * WebAuthn AuthenticatorAttestationResponse, with the new credential's id.
 */
public class AuthenticatorAttestationResponse extends AuthenticatorResponse {
    private final byte[] clientDataJSON;
    private final byte[] attestationObject;
    private final byte[] credentialId;
    /**
     * Not final, and null until setAuthenticatorData is called.
     */
    private byte[] authenticatorData;

    public AuthenticatorAttestationResponse(byte[] clientDataJSON, byte[] attestationObject, byte[] credentialId) {
        this.clientDataJSON = clientDataJSON;
        this.attestationObject = attestationObject;
        this.credentialId = credentialId;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public void setAuthenticatorData(byte[] authenticatorData) {
        this.authenticatorData = authenticatorData;
    }
}
