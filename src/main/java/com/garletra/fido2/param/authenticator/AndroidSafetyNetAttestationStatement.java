/*
 * Holds a SafetyNet attestation statement as a version string and raw response bytes, converting
 * to and from a CBOR map keyed "ver" and "response".
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.util.Arrays;

public class AndroidSafetyNetAttestationStatement extends AttestationStatement {
    String ver = null;
    byte[] response = null;

    /**
     * The item must be a CBOR map; text keys other than "ver" and "response" are ignored. Both
     * fields are required, or a CborException is thrown.
     */
    public static AndroidSafetyNetAttestationStatement decode(DataItem dataItem) throws CborException {
        AndroidSafetyNetAttestationStatement attestationStatement = new AndroidSafetyNetAttestationStatement();

        Map map = (Map)dataItem;
        for(DataItem fKey:map.getKeys()) {
            if (fKey instanceof UnicodeString) {
                UnicodeString tKey = (UnicodeString)fKey;
                if (tKey.getString().equals("ver")) {
                    attestationStatement.ver = ((UnicodeString) map.get(fKey)).getString();
                } else if (tKey.getString().equals("response")) {
                    attestationStatement.response = ((ByteString) map.get(fKey)).getBytes();
                }
            }
        }

        if (attestationStatement.response == null || attestationStatement.ver == null) {
            throw new CborException("Invalid JWT Cbor");
        }

        return attestationStatement;
    }

    @Override
    public DataItem encode() {
        Map map = new Map();
        DataItem key;
        DataItem value;

        key = new UnicodeString("ver");
        value = new UnicodeString(this.ver);
        map.put(key, value);

        key = new UnicodeString("response");
        value = new ByteString(this.response);
        map.put(key, value);

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AndroidSafetyNetAttestationStatement)) {
            return false;
        }
        AndroidSafetyNetAttestationStatement safetyNetAttestationStatement = (AndroidSafetyNetAttestationStatement) o;

        // ver matches when both references are the same (including both null) or the strings are
        // equal; response bytes are compared by content.
        return (this.ver == safetyNetAttestationStatement.ver || (this.ver != null && safetyNetAttestationStatement.ver != null && this.ver.equals(safetyNetAttestationStatement.ver)))
                && Arrays.equals(this.response, safetyNetAttestationStatement.response);
    }

    public byte[] getResponse() {
        return response;
    }

    public String getVer() {
        return ver;
    }

    @Override
    public String getName() {
        // Name reported for this attestation format.
        return "Android SafetyNet";
    }
}
