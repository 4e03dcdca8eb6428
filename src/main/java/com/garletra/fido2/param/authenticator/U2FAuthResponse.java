/*
 * Parses an authenticate answer, data followed by its status word.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.utils.UtilByte;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A U2F authenticate answer: user presence (1) | counter (4, big-endian) | signature | status
 * word. An answer of the status word alone sets only status.
 */
public class U2FAuthResponse {
    public short status;
    public byte up;
    public int counter;
    public byte[] signature;

    public void decode(byte[] data) {
        // Read first, from the last two bytes, so an answer of only the status word still sets it.
        status = UtilByte.getShortBigEndian(data, data.length - 2);
        // 7 = 1 presence byte + 4 counter bytes + 2 status bytes; exactly 7 gives an empty
        // signature.
        if (data.length < 7) {
            return;
        }
        up = data[0];
        // getInt is signed, so counters above 2^31 - 1 show as negative.
        counter = ByteBuffer.wrap(data, 1, 4).getInt();
        signature = Arrays.copyOfRange(data, 5, data.length - 2);
    }

    @Override
    public String toString() {
        return "U2FAuthResponse{status=" + Integer.toHexString(status & 0xFFFF) + ", up=" + up + ", counter=" + counter + "}";
    }
}
