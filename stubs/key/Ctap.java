package key;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Date;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * What the authenticator stand-ins (the security key, the TEE's FIDO2 authenticators) share:
 * ECDSA P-256 keys and certificates, and the CTAP2 pieces they answer with.
 */
public final class Ctap {
    public static final byte OK = 0x00;
    public static final int ES256 = -7;

    private Ctap() {
    }

    /** A credential kept by an authenticator: its key, relying party, user and counter. */
    public static final class Credential {
        /** which of several authenticators holds it (the TEE's index), 0 where there is one */
        public final int index;
        public final byte[] id;
        public final byte[] rpIdHash;
        public final DataItem user;
        public final KeyPair keyPair;
        public int counter;

        public Credential(int index, byte[] id, byte[] rpIdHash, DataItem user, KeyPair keyPair) {
            this.index = index;
            this.id = id;
            this.rpIdHash = rpIdHash;
            this.user = user;
            this.keyPair = keyPair;
        }
    }

    public static KeyPair newKeyPair(SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        return generator.generateKeyPair();
    }

    /** A certificate of the key, signed by itself. */
    public static byte[] certificate(KeyPair keyPair, String commonName) throws GeneralSecurityException {
        X500Name name = new X500Name("CN=" + commonName);
        Date now = new Date();
        try {
            // The certificate is self-signed, with the current time in milliseconds as its serial
            // number and a validity of 365 days, so it chains to no attestation root.
            return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                    new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The uncompressed point 04 | x | y. */
    public static byte[] publicKey(KeyPair keyPair) {
        ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
        return ByteBuffer.allocate(65).put((byte) 4).put(coordinate(point.getAffineX()))
                .put(coordinate(point.getAffineY())).array();
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        // Keeps the low 32 bytes, left-padded with zeros: a 33-byte value led by BigInteger's sign
        // byte 0x00 drops that byte, and a 31-byte value gets one leading zero.
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    /** The key as a COSE_Key on P-256 for the algorithm. */
    public static Map coseKey(KeyPair keyPair, int algorithm) {
        byte[] publicKey = publicKey(keyPair);
        Map coseKey = new Map();
        // Key type EC2 (kty 2) and curve P-256 (crv 1) are fixed, whatever algorithm is passed.
        coseKey.put(new UnsignedInteger(1), new UnsignedInteger(2));
        coseKey.put(new UnsignedInteger(3), new NegativeInteger(algorithm));
        coseKey.put(new NegativeInteger(-1), new UnsignedInteger(1));
        coseKey.put(new NegativeInteger(-2), new ByteString(Arrays.copyOfRange(publicKey, 1, 33)));
        coseKey.put(new NegativeInteger(-3), new ByteString(Arrays.copyOfRange(publicKey, 33, 65)));
        return coseKey;
    }

    /** Authenticator data up to the counter; attested credential data may follow. */
    public static ByteArrayOutputStream authData(byte[] rpIdHash, byte flags, int counter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rpIdHash, 0, 32);
        out.write(flags);
        out.write(ByteBuffer.allocate(4).putInt(counter).array(), 0, 4);
        return out;
    }

    /** The attested credential data and the key, after the authenticator data's counter. */
    public static void attest(ByteArrayOutputStream authData, byte[] aaguid, byte[] credentialId, KeyPair keyPair)
            throws CborException {
        authData.write(aaguid, 0, 16);
        authData.write(credentialId.length >> 8);
        authData.write(credentialId.length);
        authData.write(credentialId, 0, credentialId.length);
        new CborEncoder(authData).encode(coseKey(keyPair, ES256));
    }

    /** Whether makeCredential's pubKeyCredParams offer ES256. */
    public static boolean offersEs256(Array params) {
        for (DataItem param : params.getDataItems()) {
            DataItem alg = ((Map) param).get(new UnicodeString("alg"));
            if (alg instanceof Number && ((Number) alg).getValue().intValue() == ES256) {
                return true;
            }
        }
        return false;
    }

    public static Map descriptor(byte[] id) {
        Map descriptor = new Map();
        descriptor.put(new UnicodeString("id"), new ByteString(id));
        descriptor.put(new UnicodeString("type"), new UnicodeString("public-key"));
        return descriptor;
    }

    /** A getAssertion answer, signed over the authenticator data and the client data hash. */
    public static byte[] assertion(Credential credential, byte[] authData, byte[] clientDataHash, int count)
            throws GeneralSecurityException, CborException {
        Map assertion = new Map();
        assertion.put(new UnsignedInteger(1), descriptor(credential.id));
        assertion.put(new UnsignedInteger(2), new ByteString(authData));
        assertion.put(new UnsignedInteger(3), new ByteString(sign(credential.keyPair, authData, clientDataHash)));
        if (credential.user != null) {
            assertion.put(new UnsignedInteger(4), credential.user);
        }
        if (count > 1) {
            assertion.put(new UnsignedInteger(5), new UnsignedInteger(count));
        }
        return answer(assertion);
    }

    public static byte[] sign(KeyPair keyPair, byte[]... parts) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        for (byte[] part : parts) {
            signature.update(part);
        }
        return signature.sign();
    }

    public static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] bytes(DataItem item) {
        return ((ByteString) item).getBytes();
    }

    public static String text(DataItem item) {
        return ((UnicodeString) item).getString();
    }

    /** Status OK and the body. */
    public static byte[] answer(DataItem body) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always status OK: a CTAP2 authenticator answers failures with a nonzero status byte, but
        // this helper builds no error answer.
        out.write(OK);
        new CborEncoder(out).encode(body);
        return out.toByteArray();
    }
}
