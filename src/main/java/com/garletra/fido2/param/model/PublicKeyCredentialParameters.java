/*
 * Converts a credential parameter to and from its CTAP2 CBOR map.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * WebAuthn PublicKeyCredentialParameters; CTAP2 form {"alg": COSE id, "type": "public-key"}.
 */
public class PublicKeyCredentialParameters {
    public String type = "public-key";
    public Algorithm alg;

    public void decode(Map map) {
        type = CborFields.text(map, "type");
        DataItem cose = map.get(new UnicodeString("alg"));
        // An unknown or non-numeric alg leaves alg null.
        alg = cose instanceof Number ? Algorithm.decode(((Number) cose).getValue().intValue()) : null;
    }

    public DataItem encode() {
        Map map = new Map();
        // alg must not be null here; ES256 becomes -7, written as a CBOR negative integer since
        // all Algorithm ids are negative.
        map.put(new UnicodeString("alg"), new NegativeInteger(alg.encodeToInt()));
        CborFields.putText(map, "type", type);
        return map;
    }
}
