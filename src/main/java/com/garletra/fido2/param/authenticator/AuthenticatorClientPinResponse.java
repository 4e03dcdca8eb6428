/*
 * Holds a clientPIN response: one status byte, followed by a CBOR map with integer keys 1 (key
 * agreement), 2 (PIN token) and 3 (retries) when the status is zero. decode splits these parts
 * into fields, and encode rebuilds the same layout.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class AuthenticatorClientPinResponse extends Response {
    public CredentialPublicKey keyAgreement;
    public byte[] pinToken;
    /**
     * null means the response carried no retries entry.
     */
    public Integer retries;

    /**
     * A null array leaves every field unchanged, and an empty array leaves the status unchanged
     * too.
     */
    public void decode(byte[] response) throws CborException {
        if (response == null) {
            return;
        }
        int responseLength = response.length;

        if (responseLength > 0) {
            this.status = response[0];
        }

        // The body is parsed only for status 0. For example, bytes 00 A1 03 08 give status 0 and
        // the map {3: 8}, so retries becomes 8.
        if (responseLength > 1 && this.status == 0) {
            byte[] responseData = new byte[responseLength-1];
            System.arraycopy(response, 1, responseData, 0, responseLength - 1);
            List<DataItem> dataItems = CborDecoder.decode(responseData);
            if (dataItems.size() == 1 && dataItems.get(0) instanceof Map) {
                Map credentialMap = (Map) dataItems.get(0);
                for (DataItem key : credentialMap.getKeys()) {
                    if (key instanceof UnsignedInteger) {
                        UnsignedInteger vKey = (UnsignedInteger)key;
                        int keyValue = vKey.getValue().intValue();
                        if (keyValue == 1) {
                            this.keyAgreement = CredentialPublicKey.decode(credentialMap.get(key));
                        }

                        if (keyValue == 2) {
                            this.pinToken = ((ByteString) credentialMap.get(key)).getBytes();
                        }

                        if (keyValue == 3) {
                            this.retries = ((UnsignedInteger) credentialMap.get(key)).getValue().intValue();
                        }
                    }
                }
            }
        }

    }
    @Override
    public byte[] encode() throws CborException {

        // A zero status yields the status byte plus a map of the non-null fields; with every field
        // null, the map is empty.
        if (this.status == 0) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Map map = new Map();
            DataItem key;
            DataItem value;

            if (this.keyAgreement != null) {
                key = new UnsignedInteger(1);
                value = this.keyAgreement.encode();
                map.put(key, value);
            }

            if (this.pinToken != null) {
                key = new UnsignedInteger(2);
                value = new ByteString(this.pinToken);
                map.put(key, value);
            }

            if (this.retries != null) {
                key = new UnsignedInteger(3);
                value = new UnsignedInteger(this.retries);
                map.put(key, value);
            }

            CborEncoder cborEncoder = new CborEncoder(encoded);
            cborEncoder.encode(map);

            byte[] cbor = encoded.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocate(1 + cbor.length);
            buffer.put(this.status);
            buffer.put(cbor);
            return buffer.array();
        } else {
            // Any non-zero status encodes as that single byte, and the fields are dropped.
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(this.status);
            return buffer.array();
        }
    }
}
