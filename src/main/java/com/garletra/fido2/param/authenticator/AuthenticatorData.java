/*
 * Parses and rebuilds authenticator data bytes. decode() walks a ByteBuffer over the fixed 37-byte
 * head, then reads the attested credential data when AT is set. It uses the CBOR decoder only to
 * find where the public key ends. When ED is set, it keeps the remaining bytes as raw extensions.
 * encode() writes the same pieces in the same order.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;

/**
 * WebAuthn authenticator data: rpIdHash (32) | flags | signCount (4, big-endian) | attested
 * credential data when flag AT (0x40) is set | extensions (CBOR) when flag ED (0x80) is set.
 */
public class AuthenticatorData {
    public static final byte FLAG_UP = 0x01;
    public static final byte FLAG_UV = 0x04;
    public static final byte FLAG_AT = 0x40;
    /**
     * Cast because 0x80 is outside the signed byte range.
     */
    public static final byte FLAG_ED = (byte) 0x80;

    private final byte[] rpIdHash;
    /**
     * Written back as stored by encode(), not recomputed from attData or extensions, so the two
     * must agree when the object is built by hand.
     */
    private final byte flags;
    /**
     * A long, so the unsigned 32-bit counter keeps values above 2^31 - 1.
     */
    private final long counter;
    private final AttestationData attData;
    private final byte[] extensions;

    /**
     * @param extensions the extensions' CBOR map as encoded, or null
     */
    public AuthenticatorData(byte[] rpIdHash, byte flags, long counter, AttestationData attData, byte[] extensions) {
        this.rpIdHash = rpIdHash;
        this.flags = flags;
        this.counter = counter;
        this.attData = attData;
        this.extensions = extensions;
    }

    public AttestationData getAttData() {
        return attData;
    }

    public static AuthenticatorData decode(byte[] data) throws CborException {
        // 37 = 32 hash bytes + 1 flags byte + 4 counter bytes.
        if (data.length < 37) {
            throw new CborException("authenticator data too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] rpIdHash = new byte[32];
        buffer.get(rpIdHash);
        byte flags = buffer.get();
        // Example: FF FF FF FF reads as -1 and masks to 4294967295.
        long counter = buffer.getInt() & 0xFFFFFFFFL;
        AttestationData attData = null;
        if ((flags & FLAG_AT) != 0) {
            byte[] aaguid = new byte[16];
            buffer.get(aaguid);
            // Unsigned two-byte big-endian length, 0 to 65535.
            byte[] credentialId = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(credentialId);
            // A stream over the rest lets CborDecoder read exactly one item, and available() then
            // tells how much it left. Example: 100 bytes with 20 unread after the key puts the
            // buffer at 80.
            ByteArrayInputStream rest = new ByteArrayInputStream(data, buffer.position(), buffer.remaining());
            CredentialPublicKey key = CredentialPublicKey.decode(new CborDecoder(rest).decodeNext());
            attData = new AttestationData(aaguid, credentialId, key);
            buffer.position(data.length - rest.available());
        }
        byte[] extensions = null;
        if ((flags & FLAG_ED) != 0) {
            // Extensions take every remaining byte as is, without being read as CBOR.
            extensions = new byte[buffer.remaining()];
            buffer.get(extensions);
        }
        return new AuthenticatorData(rpIdHash, flags, counter, attData, extensions);
    }

    public byte[] encode() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rpIdHash, 0, rpIdHash.length);
        out.write(flags);
        // Keeps the low 32 bits, the inverse of the mask in decode().
        out.write(ByteBuffer.allocate(4).putInt((int) counter).array(), 0, 4);
        if (attData != null) {
            out.write(attData.aaguid, 0, attData.aaguid.length);
            // High byte, then low byte; write(int) keeps only the low 8 bits of each.
            out.write(attData.credentialId.length >> 8);
            out.write(attData.credentialId.length);
            out.write(attData.credentialId, 0, attData.credentialId.length);
            byte[] key = Cbor.encode(attData.credentialPublicKey.encode());
            out.write(key, 0, key.length);
        }
        if (extensions != null) {
            out.write(extensions, 0, extensions.length);
        }
        return out.toByteArray();
    }
}
