/*
 * Concatenates the two 32-byte parameters into the 64-byte register body; their lengths are not
 * checked here.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.utils.UtilByte;

/**
 * The body of a U2F register request: challenge parameter (32) | application parameter (32).
 */
public class U2FRegRequest {
    public byte[] challenge;
    public byte[] application;

    public byte[] encode() {
        return UtilByte.concat(challenge, application);
    }
}
