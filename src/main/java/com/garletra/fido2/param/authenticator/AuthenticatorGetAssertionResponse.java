/*
 * Wraps a get-assertion reply as one leading status byte followed by an optional CBOR body parsed
 * by GetAssertionObject.decode, and encode rebuilds that same layout.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorGetAssertionResponse extends Response{
    public GetAssertionObject object;

    public void decode(byte[] buf) throws CborException {
        if(buf != null) {
            int length = buf.length;
            if(length > 0){
                status = buf[0];
            }
            if(length > 1){
                // The empty object is replaced by the parsed result right away; if parsing throws,
                // object is left as this empty instance.
                object = new GetAssertionObject();
                byte[] data_body = new byte[length - 1];
                System.arraycopy(buf, 1, data_body, 0, length - 1);
                object = GetAssertionObject.decode(data_body);
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        // Only a zero status carries a body, so object must be non-null in that case; any other
        // status encodes to a single byte.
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
