/*
 * Decodes a certificate extension into prompt details. The input is CBOR holding one map: its
 * rpAliasName string becomes the alias, and its p7SourceData string is Base64 for a little-endian
 * TLV packet. When that packet starts with the transaction tag, the TLV items after it set the
 * display text and the show flag. A missing or empty p7SourceData still returns an object carrying
 * just the alias. Malformed CBOR, or a top-level item other than a single map, throws AkException
 * 16.
 */
package com.garletra.fido2.ak.qsee.utils;

import android.text.TextUtils;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.ak.qsee.AuthenticatorConstants;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class CertTrans {

    private static final String TAG = "CertTrans";
    protected String transactionText;
    protected String rpAlias;
    protected boolean isTransaction = false;

    public static CertTrans getCertTrans(byte[] certExtension) throws AkException {
        Logger.d(TAG, "getCertTrans");
        CertTrans certTrans = new CertTrans();

        List<DataItem> cborResponse;
        try {
            cborResponse = CborDecoder.decode(certExtension);
        } catch (CborException e) {
            Logger.e(TAG, "certExtension not cbor", e);
            throw new AkException((short) 16);
        }
        // Exactly one top-level item is accepted, so two concatenated maps or a lone array are
        // rejected.
        if (!(cborResponse.size() == 1 && cborResponse.get(0) instanceof Map)) {
            Logger.e(TAG, "certExtension cbor not fit request");
            throw new AkException((short) 16);
        }

        Map requestMap = (Map) cborResponse.get(0);

        String extension = null;

        // Non-string keys are ignored, and a value under either known key is cast to
        // UnicodeString.
        for (DataItem key : requestMap.getKeys()) {
            if (key instanceof UnicodeString) {
                UnicodeString textString = (UnicodeString) key;

                if (textString.getString().equals("p7SourceData")) {
                    extension = ((UnicodeString) requestMap.get(key)).getString();
                }
                if (textString.getString().equals("rpAliasName")) {
                    certTrans.rpAlias = ((UnicodeString) requestMap.get(key)).getString();
                }
            }
        }
        if (TextUtils.isEmpty(extension)) {
            Logger.i(TAG, "certExtension p7 empty , don't need trans");
            return certTrans;
        }

        byte[] extensionBytes = UtilByte.base642byte(extension);
        ByteBuffer packet = ByteBuffer.wrap(extensionBytes);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        // Only the outer header is read here, and its length does not bound the loop, which runs
        // to the end of the buffer. Any other outer tag leaves only the alias set.
        TlvHelper.TagLength tagLength = TlvHelper.readTagAndLength(packet);
        if (tagLength.Tag() == AuthenticatorConstants.TAG_CERT_AUTH_TRANSACTION) {
            while (packet.hasRemaining()) {
                // Each header is a 2-byte tag then a 2-byte length, little-endian, so length bytes
                // 05 00 give 5.
                tagLength = TlvHelper.readTagAndLength(packet);
                // an invalid TLV consumes nothing more, so stop instead of looping forever
                if (tagLength.Length() < 0) {
                    break;
                }
                switch (tagLength.Tag()) {
                    case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_SHOWDATA:
                        byte[] transText = new byte[tagLength.Length()];
                        packet.get(transText);
                        // Decoded with the platform default charset.
                        certTrans.transactionText = new String(transText);
                        break;
                    case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_ISHOW:
                        // Reads 2 bytes whatever the declared length. Bytes 01 00 give 1 and set
                        // true; any other value sets false.
                        short isTrans = packet.getShort();
                        certTrans.isTransaction = isTrans == 0x01;
                        break;
                    case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_BASE:
                        // The bytes are read only to move past them; their content is not kept.
                        byte[] commitment = new byte[tagLength.Length()];
                        packet.get(commitment);
                        break;
                    default:
                        // Any other tag's value is skipped.
                        packet.position(packet.position() + tagLength.Length());
                        break;
                }
            }
        }
        return certTrans;
    }

    public String getRpAlias() {
        return rpAlias;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public void setRpAlias(String rpAlias) {
        this.rpAlias = rpAlias;
    }

    public void setTransactionText(String transactionText) {
        this.transactionText = transactionText;
    }

    public boolean isTransaction() {
        return isTransaction;
    }

    public void setTransaction(boolean isTransaction) {
        this.isTransaction = isTransaction;
    }

}
