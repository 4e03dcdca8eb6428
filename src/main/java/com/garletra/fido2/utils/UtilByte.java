/*
 * Converts between bytes, hex, integers, UTF-8 and base64url for the client, with one set of
 * base64 flags shared by encoding and decoding.
 */
package com.garletra.fido2.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the FIDO2 client. base64 here is base64url without padding, as WebAuthn uses.
 */
public class UtilByte {
    private static final int BASE64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** Upper-case hex; "" for null. */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits: (byte) -1 gives "FF".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** The arrays one after the other; null ones are left out. */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        // No arrays, or only nulls, give an empty array.
        return out.toByteArray();
    }

    /** The byte as unsigned, 0 to 255. */
    public static int convertByteToInt(byte b) {
        return b & 0xFF;
    }

    public static short getShortBigEndian(byte[] bytes, int offset) {
        // Reads the bytes at offset and offset+1, both of which must exist; {0x01, 0x02} gives
        // 258.
        return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static byte[] short2ArrayBigEndian(short value) {
        // 258 gives {0x01, 0x02}; the cast keeps only the low byte.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /** Four bytes, big-endian. */
    public static byte[] int2Array(int value) {
        // Example: 1 gives {0, 0, 0, 1}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** UTF-8. */
    public static byte[] str2byte(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Reads base64url or standard base64, with or without padding. */
    public static byte[] base642byte(String text) {
        // Mapping + and / onto - and _ lets standard base64 decode under the URL-safe alphabet.
        return Base64.decode(text.replace('+', '-').replace('/', '_'), BASE64);
    }

    public static String byte2base64(byte[] bytes) {
        // Never pads or breaks lines, per the BASE64 flags.
        return Base64.encodeToString(bytes, BASE64);
    }
}
