/*
 * Converts a user entity to and from its CTAP2 CBOR map, keeping the byte-string id and the three
 * optional text fields.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * WebAuthn PublicKeyCredentialUserEntity; its CTAP2 form is a map with "id" (bytes), "name",
 * "displayName" and "icon".
 */
public class PublicKeyCredentialUserEntity {
    public byte[] id;
    public String name;
    public String displayName;
    public String icon;

    public void decode(Map map) {
        DataItem userId = map.get(new UnicodeString("id"));
        // An absent id becomes null; a present one must be a byte string or the cast throws.
        id = userId == null ? null : ((ByteString) userId).getBytes();
        name = CborFields.text(map, "name");
        displayName = CborFields.text(map, "displayName");
        icon = CborFields.text(map, "icon");
    }

    public DataItem encode() {
        Map map = new Map();
        // A null id is omitted, like the null text fields, so absent entries stay absent after a
        // decode and encode.
        if (id != null) {
            map.put(new UnicodeString("id"), new ByteString(id));
        }
        CborFields.putText(map, "name", name);
        CborFields.putText(map, "displayName", displayName);
        CborFields.putText(map, "icon", icon);
        return map;
    }
}
