/*
 * Converts a relying party entity to and from its CTAP2 CBOR map.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

/**
 * WebAuthn PublicKeyCredentialRpEntity; its CTAP2 form is a map with the text keys "id", "name"
 * and "icon".
 */
public class PublicKeyCredentialRpEntity {
    public String id;
    public String name;
    public String icon;

    /**
     * Fields absent from the map become null, even if they held values before.
     */
    public void decode(Map map) {
        id = CborFields.text(map, "id");
        name = CborFields.text(map, "name");
        icon = CborFields.text(map, "icon");
    }

    /**
     * Null fields are left out, so decoding {"id": "rp"} and encoding again yields just {"id":
     * "rp"}.
     */
    public DataItem encode() {
        Map map = new Map();
        CborFields.putText(map, "id", id);
        CborFields.putText(map, "name", name);
        CborFields.putText(map, "icon", icon);
        return map;
    }
}
