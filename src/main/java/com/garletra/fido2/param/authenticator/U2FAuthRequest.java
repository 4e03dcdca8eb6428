/*
 * Serialises the authenticate body. control is not in encode()'s output and travels as P1. The
 * handle length is cast to one byte, keeping its low 8 bits.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.utils.UtilByte;

/**
 * The body of a U2F authenticate request: challenge parameter (32) | application parameter (32)
 * | key handle length | key handle. control is the request's P1.
 */
public class U2FAuthRequest {
    public byte control;
    public byte[] challenge;
    public byte[] application;
    public byte[] keyHandle;

    public byte[] encode() {
        return UtilByte.concat(challenge, application, new byte[] {(byte) keyHandle.length}, keyHandle);
    }
}
