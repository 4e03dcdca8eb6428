/*
 * Carries the result of a successful assertion: the client data JSON, the authenticator data, the
 * signature and the signing credential's id, all fixed at construction.
 */
package com.garletra.fido2.param.client;

/**
 * WebAuthn AuthenticatorAssertionResponse, with the id of the credential that signed.
 */
public class AuthenticatorAssertionResponse extends AuthenticatorResponse {
    private final byte[] clientDataJSON;
    private final byte[] authenticatorData;
    private final byte[] signature;
    private final byte[] credentialId;

    /**
     * The arrays are kept as passed, not copied.
     */
    public AuthenticatorAssertionResponse(byte[] clientDataJSON, byte[] authenticatorData, byte[] signature, byte[] credentialId) {
        this.clientDataJSON = clientDataJSON;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.credentialId = credentialId;
    }
}
