/*
 * Base of the per-format statements: encode() gives the item put under attStmt, and getName()
 * gives the fmt string.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.DataItem;

/**
 * An attestation statement (attStmt) of a WebAuthn attestation object.
 */
public abstract class AttestationStatement {

    public abstract DataItem encode();

    /** Its attestation statement format name. */
    public abstract String getName();
}
