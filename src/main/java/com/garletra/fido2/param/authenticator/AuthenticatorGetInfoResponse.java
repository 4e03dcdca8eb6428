/*
 * Wraps a get-info reply as a status byte followed by a CBOR body parsed by GetInfoObject.decode,
 * and encode rebuilds that layout. Unlike the other responses, decode catches parse errors and
 * does not throw.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorGetInfoResponse extends Response{
    public GetInfoObject object;

    public void decode(byte[] buf) {
        if(buf != null) {
            int length = buf.length;
            if(length > 0){
                status = buf[0];
            }
            if(length > 1){
                object = new GetInfoObject();
                byte[] data_body = new byte[length - 1];
                System.arraycopy(buf, 1, data_body, 0, length - 1);
                try {
                    object = GetInfoObject.decode(data_body);
                } catch (CborException e) {
                    e.printStackTrace();
                    object = null;
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        // With a zero status object.encode is called directly, so a null object from a failed
        // decode throws NullPointerException here.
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
