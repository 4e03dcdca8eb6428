/*
 * Reads one TLV header, a 2-byte tag and a 2-byte length in the buffer's byte order, and checks
 * that the value fits in what remains.
 */
package com.garletra.fido2.ak.qsee.utils;

import com.garletra.android.utils.Logger;

import java.nio.ByteBuffer;

public class TlvHelper {

    private static final String TAG = "TlvHelper";

    public static class TagLength {
        private final short tag;
        private final short length;

        /**
         * Marks an invalid header with tag 0 and length -1; CertTrans tests for the negative
         * length to stop its loop.
         */
        public TagLength() {
            tag = 0;
            length = -1;
        }

        public TagLength(short tag, short length) {
            this.tag = tag;
            this.length = length;
        }

        public short Tag() {
            return tag;
        }

        public short Length() {
            return length;
        }
    }

    public static TagLength readTagAndLength(ByteBuffer buffer) {
        if (buffer.remaining() < 4) {
            Logger.e(TAG, "Invalid TLV: size < 4");
            return new TagLength();
        }
        short tag = buffer.getShort();
        short len = buffer.getShort();

        TagLength tagLength = new TagLength(tag, len);

        Logger.i(TAG, "TAG:  " + String.format("%04X", tagLength.Tag() & 0xFFFF) + "  LENGTH: " + String.format("%04X", tagLength.Length() & 0xFFFF));

        // Lengths of 0x8000 and above read as negative shorts, so bytes FF FF give -1 and are
        // rejected. The 4 header bytes stay consumed either way.
        if (tagLength.Length() < 0 || tagLength.Length() > buffer.remaining()) {
            Logger.e(TAG, "Invalid TLV: size too large.");
            return new TagLength();
        }
        return tagLength;
    }

}
