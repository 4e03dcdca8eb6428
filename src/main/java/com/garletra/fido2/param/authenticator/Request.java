/*
 * Subclasses fill their fields from one command's encoded CBOR parameters.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

/**
 * A CTAP2 command's parameters, read from their CBOR map.
 */
public abstract class Request {
    public abstract void decode(byte[] buf) throws CborException;
}
