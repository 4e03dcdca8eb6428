/*
 * Carries the message of a failed request, alongside the inherited nonSupportAk.
 */
package com.garletra.fido2.param.client;

/**
 * The answer to a request that failed, with what went wrong.
 */
public class AuthenticatorErrorResponse extends AuthenticatorResponse {
    private final String message;

    public AuthenticatorErrorResponse(String message) {
        this.message = message;
    }
}
