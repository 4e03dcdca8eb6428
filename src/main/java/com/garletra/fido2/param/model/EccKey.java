/*
 * Holds an EC2 public key as raw x and y coordinates with an optional algorithm, and converts it
 * either to a COSE CBOR map or to a java.security PublicKey.
 */
package com.garletra.fido2.param.model;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * An EC2 COSE key on P-256, with its 32-byte coordinates.
 */
public class EccKey extends CredentialPublicKey {
    public final Algorithm alg;
    public final byte[] x;
    public final byte[] y;

    public EccKey(Algorithm alg, byte[] x, byte[] y) {
        this.alg = alg;
        this.x = x;
        this.y = y;
    }

    @Override
    public DataItem encode() {
        Map map = new Map();
        map.put(new UnsignedInteger(1), new UnsignedInteger(KTY_EC2));
        // A null alg leaves label 3 out of the map.
        if (alg != null) {
            map.put(new UnsignedInteger(3), new NegativeInteger(alg.encodeToInt()));
        }
        // crv is always written as P-256.
        map.put(new NegativeInteger(-1), new UnsignedInteger(CRV_P256));
        map.put(new NegativeInteger(-2), new ByteString(x));
        map.put(new NegativeInteger(-3), new ByteString(y));
        return map;
    }

    @Override
    public PublicKey convertPubkey() {
        try {
            // The named curve yields the ECParameterSpec that the key spec needs.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            // Signum 1 reads each coordinate as unsigned, so a leading byte of 0x80 or above does
            // not make it negative.
            ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
            return KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
