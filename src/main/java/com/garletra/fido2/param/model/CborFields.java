/*
 * Reads and writes optional text entries of CBOR maps so that the entity classes share one rule: a
 * missing or non-text entry reads as null, and a null value is never written.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * Text fields of the CTAP2 maps, which the entities share.
 */
final class CborFields {

    private CborFields() {
    }

    static String text(Map map, String key) {
        DataItem value = map.get(new UnicodeString(key));
        return value instanceof UnicodeString ? ((UnicodeString) value).getString() : null;
    }

    static void putText(Map map, String key, String value) {
        if (value != null) {
            map.put(new UnicodeString(key), new UnicodeString(value));
        }
    }
}
