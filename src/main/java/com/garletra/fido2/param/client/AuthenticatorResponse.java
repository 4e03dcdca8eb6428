/*
 * Base of all responses, holding the nonSupportAk bytes, which stay null unless the setter is
 * called.
 */
package com.garletra.fido2.param.client;

/**
 * The answer to a request; nonSupportAk lists the local authenticators that could not serve it.
 */
public class AuthenticatorResponse {
    private byte[] nonSupportAk;

    public void setNonSupportAk(byte[] nonSupportAk) {
        this.nonSupportAk = nonSupportAk;
    }
}
