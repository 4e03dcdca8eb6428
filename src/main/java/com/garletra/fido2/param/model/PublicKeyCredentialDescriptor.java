/*
 * Converts a credential descriptor to and from its CTAP2 CBOR map.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * WebAuthn PublicKeyCredentialDescriptor; CTAP2 form {"id": bytes, "type": "public-key"}.
 */
public class PublicKeyCredentialDescriptor {
    public String type = "public-key";
    public byte[] id;

    public void decode(Map map) {
        // Overwrites the default type, and sets it to null if the map has no text "type".
        type = CborFields.text(map, "type");
        // The id must be present as a byte string, otherwise this line throws.
        id = ((ByteString) map.get(new UnicodeString("id"))).getBytes();
    }

    public DataItem encode() {
        Map map = new Map();
        map.put(new UnicodeString("id"), new ByteString(id));
        CborFields.putText(map, "type", type);
        return map;
    }
}
