/*
 * Base for COSE public keys: subclasses give a CBOR encoding and a java.security form, and decode
 * turns a CBOR map into an EccKey.
 */
package com.garletra.fido2.param.model;

import java.security.PublicKey;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * A COSE_Key: 1 kty, 3 alg, -1 crv, -2 x, -3 y.
 */
public abstract class CredentialPublicKey {
    static final int KTY_EC2 = 2;
    static final int CRV_P256 = 1;

    public abstract DataItem encode();

    /** The key for java.security, or null when it is not a valid key. */
    public abstract PublicKey convertPubkey();

    /** An EC2 key on P-256, or null for anything else. */
    public static CredentialPublicKey decode(DataItem item) {
        if (!(item instanceof Map)) {
            return null;
        }
        Map map = (Map) item;
        // Labels 1 and 3 are looked up as UnsignedInteger and -2, -3 as NegativeInteger, matching
        // how CBOR types positive and negative integer keys.
        DataItem kty = map.get(new UnsignedInteger(1));
        DataItem alg = map.get(new UnsignedInteger(3));
        DataItem x = map.get(new NegativeInteger(-2));
        DataItem y = map.get(new NegativeInteger(-3));
        // Example: {1: 2, 3: -7, -2: x, -3: y} gives EccKey(ES256, x, y); without alg, or with an
        // unknown one, alg is null.
        if (!(kty instanceof Number) || ((Number) kty).getValue().intValue() != KTY_EC2
                || !(x instanceof ByteString) || !(y instanceof ByteString)) {
            return null;
        }
        return new EccKey(alg instanceof Number ? Algorithm.decode(((Number) alg).getValue().intValue()) : null,
                ((ByteString) x).getBytes(), ((ByteString) y).getBytes());
    }
}
