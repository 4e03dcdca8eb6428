/*
 * Holds a clientPIN request as public fields. decode reads a CBOR map with integer keys 1 to 8
 * into these fields, and encode writes them back in key order. Integer fields are always encoded,
 * while the optional objects and flags are encoded only when non-null.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuthenticatorClientPinRequest {
    public int pinProtocol;
    public int subCommand;
    public CredentialPublicKey keyAgreement;
    public byte[] pinAuth;
    public byte[] newPinEnc;
    public byte[] pinHashEnc;

    /**
     * null means key 7 is absent; a value means it is encoded as a CBOR true/false.
     */
    public Boolean getKeyAgreement;

    /**
     * Same tri-state as getKeyAgreement, for key 8.
     */
    public Boolean getRetries;

    /**
     * Sub-command codes for subCommand.
     */
    public static final int CMD_GET_RETRIES = 1;

    public static final int CMD_KEY_AGREEMENT = 2;
    public static final int CMD_SET_PIN = 3;
    public static final int CMD_CHANGE_PIN = 4;

    public static final int CMD_GET_PIN_TOKEN = 5;

    /**
     * Does nothing unless the bytes hold exactly one top-level CBOR map. Non-integer keys and keys
     * outside 1 to 8 are skipped. A value of the wrong type throws ClassCastException.
     */
    public void decode(byte[] request) throws CborException {
        List<DataItem> dataItems = CborDecoder.decode(request);
        if (dataItems.size() == 1 && dataItems.get(0) instanceof Map) {
            Map credentialMap = (Map) dataItems.get(0);
            for (DataItem key : credentialMap.getKeys()) {
                if (key instanceof UnsignedInteger) {
                    UnsignedInteger vKey = (UnsignedInteger)key;
                    int keyValue = vKey.getValue().intValue();
                    if (keyValue == 1) {
                        this.pinProtocol = ((UnsignedInteger) credentialMap.get(key)).getValue().intValue();
                    }

                    if (keyValue == 2) {
                        this.subCommand = ((UnsignedInteger) credentialMap.get(key)).getValue().intValue();
                    }

                    if (keyValue == 3) {
                        this.keyAgreement = CredentialPublicKey.decode(credentialMap.get(key));
                    }

                    if (keyValue == 4) {
                        this.pinAuth = ((ByteString) credentialMap.get(key)).getBytes();
                    }

                    if (keyValue == 5) {
                        this.newPinEnc = ((ByteString) credentialMap.get(key)).getBytes();
                    }

                    if (keyValue == 6) {
                        this.pinHashEnc = ((ByteString) credentialMap.get(key)).getBytes();
                    }

                    if (keyValue == 7) {
                        // True only when the value is the SimpleValue.TRUE instance itself, since
                        // == compares references.
                        this.getKeyAgreement = ((SimpleValue) credentialMap.get(key) == SimpleValue.TRUE);
                    }

                    if (keyValue == 8) {
                        this.getRetries = ((SimpleValue) credentialMap.get(key) == SimpleValue.TRUE);
                    }
                }
            }
        }
    }


    /**
     * Keys 1 and 2 are always present, as 0 when unset. For example, protocol 1 with
     * CMD_GET_RETRIES and nothing else encodes as the map {1: 1, 2: 1}.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Map map = new Map();
        DataItem key;
        DataItem value;

        key = new UnsignedInteger(1);
        value = new UnsignedInteger(this.pinProtocol);
        map.put(key, value);

        key = new UnsignedInteger(2);
        value = new UnsignedInteger(this.subCommand);
        map.put(key, value);

        if (this.keyAgreement != null) {
            key = new UnsignedInteger(3);
            value = this.keyAgreement.encode();
            map.put(key, value);
        }

        if (this.pinAuth != null) {
            key = new UnsignedInteger(4);
            value = new ByteString(this.pinAuth);
            map.put(key, value);
        }

        if (this.newPinEnc != null) {
            key = new UnsignedInteger(5);
            value = new ByteString(this.newPinEnc);
            map.put(key, value);
        }

        if (this.pinHashEnc != null) {
            key = new UnsignedInteger(6);
            value = new ByteString(this.pinHashEnc);
            map.put(key, value);
        }

        if (this.getKeyAgreement != null) {
            key = new UnsignedInteger(7);
            value = this.getKeyAgreement?SimpleValue.TRUE:SimpleValue.FALSE;
            map.put(key, value);
        }

        if (this.getRetries != null) {
            key = new UnsignedInteger(8);
            value = this.getRetries?SimpleValue.TRUE:SimpleValue.FALSE;
            map.put(key, value);
        }

        CborEncoder cborEncoder = new CborEncoder(encoded);
        cborEncoder.encode(map);
        return encoded.toByteArray();
    }
}
