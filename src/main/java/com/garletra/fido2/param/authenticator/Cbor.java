/*
 * decodeMap() accepts input that decodes to exactly one top-level map and rejects extra items or
 * another type with CborException; encode() writes one item into a byte array with cbor-java's
 * encoder.
 */
package com.garletra.fido2.param.authenticator;

import java.io.ByteArrayOutputStream;
import java.util.List;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

/**
 * Reading and writing the single CBOR map of a CTAP2 body.
 */
final class Cbor {

    private Cbor() {
    }

    static Map decodeMap(byte[] data) throws CborException {
        List<DataItem> items = CborDecoder.decode(data);
        if (items.size() != 1 || !(items.get(0) instanceof Map)) {
            throw new CborException("not a single map");
        }
        return (Map) items.get(0);
    }

    static byte[] encode(DataItem item) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }
}
