/*
 * status holds the status byte apart from the CBOR body that encode() returns.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

/**
 * A CTAP2 answer: a status byte, then on success its CBOR map.
 */
public abstract class Response {
    public byte status;

    public abstract byte[] encode() throws CborException;
}
