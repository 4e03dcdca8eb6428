/*
 * Decodes a register answer by moving one position past the fixed 65-byte key, the length-prefixed
 * key handle and the DER certificate. derLength() reads the certificate's size from its own
 * header. The signature is whatever lies before the status word.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.utils.UtilByte;

import java.util.Arrays;

/**
 * A U2F register answer: 0x05 | user public key (65) | key handle length | key handle |
 * attestation certificate (DER) | signature | status word. An answer of the status word alone
 * sets only status.
 */
public class U2FRegResponse {
    public short status;
    public byte[] userPublicKey;
    public byte[] keyHandle;
    public byte[] attestationCertificate;
    public byte[] signature;

    public void decode(byte[] data) {
        status = UtilByte.getShortBigEndian(data, data.length - 2);
        // Only the status is set when the answer is the status word alone or does not start with
        // 0x05; the other fields stay null.
        if (data.length <= 2 || data[0] != 0x05) {
            return;
        }
        int position = 1;
        userPublicKey = Arrays.copyOfRange(data, position, position + 65);
        position += 65;
        int keyHandleLength = data[position++] & 0xFF;
        keyHandle = Arrays.copyOfRange(data, position, position + keyHandleLength);
        position += keyHandleLength;
        // The certificate has no outer length field, so its size comes from its DER header.
        int certificateLength = derLength(data, position);
        attestationCertificate = Arrays.copyOfRange(data, position, position + certificateLength);
        position += certificateLength;
        signature = Arrays.copyOfRange(data, position, data.length - 2);
    }

    /** The whole length of the DER item at position: header and content. */
    private static int derLength(byte[] data, int position) {
        // Example: 30 82 01 F4 is long form with two length bytes, 0x01F4 = 500, total 2 + 2 + 500
        // = 504; short form 30 45 gives 2 + 69 = 71.
        int first = data[position + 1] & 0xFF;
        if (first < 0x80) {
            return 2 + first;
        }
        int lengthBytes = first & 0x7F;
        int length = 0;
        for (int i = 0; i < lengthBytes; i++) {
            length = (length << 8) | (data[position + 2 + i] & 0xFF);
        }
        return 2 + lengthBytes + length;
    }

    @Override
    public String toString() {
        return "U2FRegResponse{status=" + Integer.toHexString(status & 0xFFFF) + ", keyHandle=" + UtilByte.byte2hex(keyHandle) + "}";
    }
}
