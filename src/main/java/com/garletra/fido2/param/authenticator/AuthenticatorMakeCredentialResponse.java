/*
 * Wraps a make-credential reply as a leading status byte followed by an optional CBOR attestation
 * body parsed by AttestationObject.decode, and encode writes the same layout back.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorMakeCredentialResponse extends Response
{
    private static final String TAG = "AuthenticatorMakeCredentialResponse";
    public AttestationObject object;

    public void decode(byte[] buf) throws CborException {
        if(buf != null) {
            int length = buf.length;
            if(length > 0){
                status = buf[0];
            }
            if(length > 1){
                // This empty instance is replaced by the parsed result; if parsing throws, object
                // stays empty.
                object = new AttestationObject();
                byte[] data_body = new byte[length - 1];
                System.arraycopy(buf, 1, data_body, 0, length - 1);
                object = AttestationObject.decode(data_body);
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        // A zero status needs a non-null object to supply the body, and any other status encodes
        // to just the status byte.
        if(status == 0x00){
            byte[] body = object.encode();
            ByteBuffer buffer = ByteBuffer.allocate(body.length + 1);
            buffer.put(status);
            buffer.put(body);
            return buffer.array();
        }else{
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(status);
            return buffer.array();
        }
    }
}
