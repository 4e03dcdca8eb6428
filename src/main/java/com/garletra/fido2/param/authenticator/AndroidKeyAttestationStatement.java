/*
 * Holds an Android Key attestation statement: algorithm, signature and x5c certificate chain.
 * decode reads these from a CBOR map, or from a byte string whose content is an encoded map, and
 * returns a statement only once all three are found. encode writes them back as a map keyed "x5c",
 * "sig" and "alg".
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.param.model.Algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AndroidKeyAttestationStatement extends AttestationStatement {
    private final Algorithm alg;
    private final byte[] sig;
    /**
     * DER bytes of each certificate, in the order they appear in the x5c array.
     */
    private final List<byte[]> caCert;

    public AndroidKeyAttestationStatement(Algorithm alg, byte[] sig, List<byte[]> caCert) {
        this.alg = alg;
        this.sig = sig;
        this.caCert = caCert;
    }

    /**
     * A byte string is CBOR-decoded first, and its first item is used as the map.
     */
    public static AndroidKeyAttestationStatement decode(DataItem dataItem) {
        Map map;

        if (dataItem instanceof ByteString) {
            byte[] attestationStatement = ((ByteString) dataItem).getBytes();
            List<DataItem> dataItems = null;
            try {
                dataItems = CborDecoder.decode(attestationStatement);
            } catch (Exception e) {
            }
            Map attestationStatementMap = (Map) dataItems.get(0);
            map = attestationStatementMap;
        } else {
            map = (Map) dataItem;
        }

        Algorithm alg = null;
        byte[] sig = null;
        List<byte[]> cert = null;
        // Only text keys are read; other keys and unknown names are skipped.
        for(DataItem fKey:map.getKeys()) {
            if (fKey instanceof UnicodeString) {
                UnicodeString tKey = (UnicodeString)fKey;
                if (tKey.getString().equals("x5c")) {
                    cert = new ArrayList<>();
                    // Each x5c element must be a byte string, or the cast throws
                    // ClassCastException.
                    Array caCertAry = (Array) map.get(fKey);

                    List<DataItem> caCertAryList = caCertAry.getDataItems();
                    for (int i = 0; i < caCertAryList.size(); i++) {
                        ByteString caCertBs = (ByteString) caCertAryList.get(i);
                        cert.add(caCertBs.getBytes());
                    }
                } else if (tKey.getString().equals("sig")) {
                    ByteString caCertBs = (ByteString) map.get(fKey);
                    sig = caCertBs.getBytes();
                } else if (tKey.getString().equals("alg")) {
                    // alg may be a negative integer such as -7, converted with intValueExact, or a
                    // text name. Any other type leaves alg unset.
                    if (map.get(fKey) instanceof NegativeInteger) {
                        NegativeInteger caCertAlg = (NegativeInteger) map.get(fKey);
                        int data = new BigDecimal(caCertAlg.getValue()).intValueExact();
                        alg = Algorithm.decode(data);
                    } else if (map.get(fKey) instanceof UnicodeString) {
                        UnicodeString caCertAlg = (UnicodeString) map.get(fKey);
                        String data = caCertAlg.getString();
                        alg = Algorithm.decode(data);
                    }
                }
            }

            // Checked after every key, so decoding stops as soon as all three fields are set. If
            // any field is still missing at the end, the result is null.
            if (alg != null && sig != null && cert !=null) {
                return new AndroidKeyAttestationStatement(alg, sig, cert);
            }
        }
        return null;
    }

    @Override
    public DataItem encode() {
        Map map = new Map();
        DataItem key;
        DataItem value;

        // x5c is written only when a chain is present; sig and alg are always written.
        if (this.caCert != null) {
            Array array = new Array();
            for (byte[] cert : caCert) {
                ByteString certBs = new ByteString(cert);
                array.add(certBs);
            }

            key = new UnicodeString("x5c");
            value = array;
            map.put(key, value);
        }

        key = new UnicodeString("sig");
        value = new ByteString(this.sig);
        map.put(key, value);

        key = new UnicodeString("alg");
        value = new NegativeInteger(this.alg.encodeToInt());
        map.put(key, value);

        return map;
    }

    @Override
    public String getName() {
        // This format has no display name; callers receive null.
        return null;
    }
}
