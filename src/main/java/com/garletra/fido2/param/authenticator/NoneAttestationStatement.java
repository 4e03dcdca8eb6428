/*
 * Used for fmt none: encode() gives an empty map, so attStmt is written as {}.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

/**
 * The "none" attestation: an empty statement.
 */
public class NoneAttestationStatement extends AttestationStatement {

    @Override
    public DataItem encode() {
        return new Map();
    }

    @Override
    public String getName() {
        return "none";
    }
}
