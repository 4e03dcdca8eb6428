/*
 * Converts between the CTAP2 makeCredential answer and the attestation object a server expects.
 * decode() reads the integer-keyed map, parses authData through AuthenticatorData and picks the
 * statement class from fmt. encode() writes the same integer keys back. encodeServer() writes the
 * same three values under text keys.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * An attestation object. Its CTAP2 form is the makeCredential answer {0x01 fmt, 0x02 authData,
 * 0x03 attStmt}; its WebAuthn form is {"fmt", "attStmt", "authData"}.
 */
public class AttestationObject {
    public String fmt;
    public AuthenticatorData authData;
    public AttestationStatement attStmt;

    /**
     * Statements of the formats "none", "fido-u2f", "android-key" and "android-safetynet" are
     * read; another format fails.
     */
    public static AttestationObject decode(byte[] data) throws CborException {
        Map map = Cbor.decodeMap(data);
        AttestationObject object = new AttestationObject();
        // A missing key or a value of another type throws NullPointerException or
        // ClassCastException here, not CborException.
        object.fmt = ((UnicodeString) map.get(new UnsignedInteger(1))).getString();
        object.authData = AuthenticatorData.decode(((ByteString) map.get(new UnsignedInteger(2))).getBytes());
        // Kept as a raw item until fmt is known, since its shape depends on the format.
        DataItem statement = map.get(new UnsignedInteger(3));
        switch (object.fmt) {
            case "none":
                object.attStmt = new NoneAttestationStatement();
                break;
            case "fido-u2f":
                object.attStmt = FidoU2fAttestationStatement.decode(statement);
                break;
            case "android-key":
                object.attStmt = AndroidKeyAttestationStatement.decode(statement);
                break;
            case "android-safetynet":
                object.attStmt = AndroidSafetyNetAttestationStatement.decode(statement);
                break;
            default:
                throw new CborException("unsupported attestation format " + object.fmt);
        }
        return object;
    }

    public byte[] encode() throws CborException {
        Map map = new Map();
        map.put(new UnsignedInteger(1), new UnicodeString(fmt));
        map.put(new UnsignedInteger(2), new ByteString(authData.encode()));
        // The statement goes in as a CBOR item, while authData goes in as a byte string of its
        // encoding.
        map.put(new UnsignedInteger(3), attStmt.encode());
        return Cbor.encode(map);
    }

    public byte[] encodeServer() throws CborException {
        Map map = new Map();
        map.put(new UnicodeString("fmt"), new UnicodeString(fmt));
        map.put(new UnicodeString("attStmt"), attStmt.encode());
        map.put(new UnicodeString("authData"), new ByteString(authData.encode()));
        return Cbor.encode(map);
    }
}
