/*
 * Holds a fido-u2f statement as raw bytes: the signature, the leaf certificate and the rest of the
 * chain. AttestationObject calls decode() for fmt fido-u2f, and encode() rebuilds the same map.
 */
package com.garletra.fido2.param.authenticator;

import java.util.ArrayList;
import java.util.List;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * The "fido-u2f" attestation: {"sig": signature, "x5c": [attestation certificate, CA
 * certificates...]}.
 */
public class FidoU2fAttestationStatement extends AttestationStatement {
    private final byte[] sig;
    private final byte[] attestationCert;
    private final List<byte[]> caCerts;

    public FidoU2fAttestationStatement(byte[] sig, byte[] attestationCert, List<byte[]> caCerts) {
        this.sig = sig;
        this.attestationCert = attestationCert;
        this.caCerts = caCerts;
    }

    public static FidoU2fAttestationStatement decode(DataItem item) {
        Map map = (Map) item;
        // subList(1, size) yields the CA certificates, empty for a one-certificate chain; an empty
        // x5c throws.
        List<DataItem> chain = ((Array) map.get(new UnicodeString("x5c"))).getDataItems();
        List<byte[]> caCerts = new ArrayList<>();
        for (DataItem cert : chain.subList(1, chain.size())) {
            caCerts.add(((ByteString) cert).getBytes());
        }
        return new FidoU2fAttestationStatement(((ByteString) map.get(new UnicodeString("sig"))).getBytes(),
                ((ByteString) chain.get(0)).getBytes(), caCerts);
    }

    @Override
    public DataItem encode() {
        Array chain = new Array();
        chain.add(new ByteString(attestationCert));
        // A null caCerts, which the constructor accepts, gives a chain with the leaf alone.
        if (caCerts != null) {
            for (byte[] cert : caCerts) {
                chain.add(new ByteString(cert));
            }
        }
        Map map = new Map();
        map.put(new UnicodeString("sig"), new ByteString(sig));
        map.put(new UnicodeString("x5c"), chain);
        return map;
    }

    @Override
    public String getName() {
        return "fido-u2f";
    }
}
