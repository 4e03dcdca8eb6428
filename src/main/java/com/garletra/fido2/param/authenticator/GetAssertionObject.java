/*
 * Reads and writes the CTAP2 getAssertion answer map. decode() requires authData and signature and
 * fills credential, user and numberOfCredentials only when each is present with the expected type.
 * encode() writes them back, leaving out null ones and a count that is not positive.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * The body of a CTAP2 getAssertion answer: 0x01 credential, 0x02 authData, 0x03 signature,
 * 0x04 user, 0x05 numberOfCredentials.
 */
public class GetAssertionObject {
    public PublicKeyCredentialDescriptor credential;
    public byte[] authData;
    public byte[] signature;
    public PublicKeyCredentialUserEntity user;
    public int numberOfCredentials;

    public static GetAssertionObject decode(byte[] data) throws CborException {
        Map map = Cbor.decodeMap(data);
        GetAssertionObject object = new GetAssertionObject();
        DataItem credential = map.get(new UnsignedInteger(1));
        // An absent or non-map credential leaves the field null.
        if (credential instanceof Map) {
            object.credential = new PublicKeyCredentialDescriptor();
            object.credential.decode((Map) credential);
        }
        // A missing authData or signature throws NullPointerException or ClassCastException.
        object.authData = ((ByteString) map.get(new UnsignedInteger(2))).getBytes();
        object.signature = ((ByteString) map.get(new UnsignedInteger(3))).getBytes();
        DataItem user = map.get(new UnsignedInteger(4));
        if (user instanceof Map) {
            object.user = new PublicKeyCredentialUserEntity();
            object.user.decode((Map) user);
        }
        DataItem count = map.get(new UnsignedInteger(5));
        if (count instanceof UnsignedInteger) {
            object.numberOfCredentials = ((UnsignedInteger) count).getValue().intValue();
        }
        return object;
    }

    public byte[] encode() throws CborException {
        Map map = new Map();
        if (credential != null) {
            map.put(new UnsignedInteger(1), credential.encode());
        }
        map.put(new UnsignedInteger(2), new ByteString(authData));
        map.put(new UnsignedInteger(3), new ByteString(signature));
        if (user != null) {
            map.put(new UnsignedInteger(4), user.encode());
        }
        // Zero stands for absent, so a count of 0 is never written.
        if (numberOfCredentials > 0) {
            map.put(new UnsignedInteger(5), new UnsignedInteger(numberOfCredentials));
        }
        return Cbor.encode(map);
    }
}
