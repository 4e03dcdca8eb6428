package tee;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Stand-in for the FIDO2 authenticators in the TEE behind libfido_hal (stubs/native/fido_hal.c
 * hands it each asmReqForFido2). A frame [index][command][CBOR] is answered [status][CBOR]; each
 * index is an authenticator of its own. It answers getInfo, makeCredential (an ECDSA P-256
 * credential key made and kept in memory, android-key attestation by that key over the
 * authenticator data and the client data hash), getAssertion (signed with the kept key) and
 * reset. Index 1, the device key, uses its keys without the user; the others only with a user
 * verification token for the request's client data hash, in extension "uvt".
 */
public final class Fido2Ta {
    private static final byte CTAP2_OK = 0x00;
    private static final byte CTAP1_ERR_INVALID_COMMAND = 0x01;
    private static final byte CTAP2_ERR_INVALID_CBOR = 0x12;
    private static final byte CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;
    private static final byte CTAP2_ERR_UNSUPPORTED_ALGORITHM = 0x26;
    private static final byte CTAP2_ERR_OPERATION_DENIED = 0x27;
    private static final byte CTAP2_ERR_NO_CREDENTIALS = 0x2E;

    private static final byte MAKE_CREDENTIAL = 0x01;
    private static final byte GET_ASSERTION = 0x02;
    private static final byte GET_INFO = 0x04;
    private static final byte RESET = 0x07;

    private static final int DEVICE_KEY = 1;
    private static final int ES256 = -7;
    private static final byte FLAG_UP = 0x01;
    private static final byte FLAG_UV = 0x04;
    private static final byte FLAG_AT = 0x40;
    /** by index: 0, 2, 3 fingerprint, 6, 7, 8 face */
    private static final String[] AAGUIDS = {"honor_fp_0000001", null, "honor_fp_0000001", "honor_fp_0000001",
            null, null, "honor_face_00001", "honor_face_00001", "honor_face_00001"};

    private static final class Credential {
        final int index;
        final byte[] id;
        final byte[] rpIdHash;
        final DataItem user;
        final KeyPair keyPair;
        int counter;

        Credential(int index, byte[] id, byte[] rpIdHash, DataItem user, KeyPair keyPair) {
            this.index = index;
            this.id = id;
            this.rpIdHash = rpIdHash;
            this.user = user;
            this.keyPair = keyPair;
        }
    }

    private static final List<Credential> credentials = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private Fido2Ta() {
    }

    /** One CTAP2 frame; type tells the biometric of the caller and is not needed here. */
    public static synchronized byte[] process(byte[] frame, int type) throws GeneralSecurityException {
        int index = frame[0];
        try {
            Map request = frame.length > 2
                    ? (Map) CborDecoder.decode(Arrays.copyOfRange(frame, 2, frame.length)).get(0) : new Map();
            switch (frame[1]) {
                case GET_INFO:
                    return getInfo(index);
                case MAKE_CREDENTIAL:
                    return makeCredential(index, request);
                case GET_ASSERTION:
                    return getAssertion(index, request);
                case RESET:
                    credentials.removeIf(credential -> credential.index == index);
                    return new byte[] {CTAP2_OK};
                default:
                    return new byte[] {CTAP1_ERR_INVALID_COMMAND};
            }
        } catch (CborException | ClassCastException | NullPointerException e) {
            return new byte[] {CTAP2_ERR_INVALID_CBOR};
        }
    }

    private static byte[] getInfo(int index) throws CborException {
        Map options = new Map();
        options.put(new UnicodeString("plat"), SimpleValue.TRUE);
        options.put(new UnicodeString("rk"), SimpleValue.FALSE);
        options.put(new UnicodeString("up"), SimpleValue.TRUE);
        options.put(new UnicodeString("uv"), index == DEVICE_KEY ? SimpleValue.FALSE : SimpleValue.TRUE);
        Map info = new Map();
        info.put(new UnsignedInteger(1), new Array().add(new UnicodeString("FIDO_2_0")));
        info.put(new UnsignedInteger(3), new ByteString(aaguid(index)));
        info.put(new UnsignedInteger(4), options);
        return answer(info);
    }

    private static byte[] makeCredential(int index, Map request) throws CborException, GeneralSecurityException {
        byte[] clientDataHash = bytes(request.get(new UnsignedInteger(1)));
        String rpId = text(((Map) request.get(new UnsignedInteger(2))).get(new UnicodeString("id")));
        boolean es256 = false;
        for (DataItem param : ((Array) request.get(new UnsignedInteger(4))).getDataItems()) {
            DataItem alg = ((Map) param).get(new UnicodeString("alg"));
            es256 |= alg instanceof Number && ((Number) alg).getValue().intValue() == ES256;
        }
        if (!es256) {
            return new byte[] {CTAP2_ERR_UNSUPPORTED_ALGORITHM};
        }
        if (request.get(new UnsignedInteger(5)) instanceof Array
                && find(index, sha256(rpId), (Array) request.get(new UnsignedInteger(5))) != null) {
            return new byte[] {CTAP2_ERR_CREDENTIAL_EXCLUDED};
        }
        Byte flags = userFlags(index, clientDataHash, request.get(new UnsignedInteger(6)));
        if (flags == null) {
            return new byte[] {CTAP2_ERR_OPERATION_DENIED};
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        byte[] id = new byte[32];
        random.nextBytes(id);
        Credential credential = new Credential(index, id, sha256(rpId), request.get(new UnsignedInteger(3)),
                generator.generateKeyPair());
        credentials.add(credential);

        ByteArrayOutputStream authData = authData(credential, (byte) (flags | FLAG_AT));
        authData.write(aaguid(index), 0, 16);
        authData.write(id.length >> 8);
        authData.write(id.length);
        authData.write(id, 0, id.length);
        ECPublicKey publicKey = (ECPublicKey) credential.keyPair.getPublic();
        Map coseKey = new Map();
        coseKey.put(new UnsignedInteger(1), new UnsignedInteger(2));
        coseKey.put(new UnsignedInteger(3), new NegativeInteger(ES256));
        coseKey.put(new NegativeInteger(-1), new UnsignedInteger(1));
        coseKey.put(new NegativeInteger(-2), new ByteString(coordinate(publicKey.getW().getAffineX())));
        coseKey.put(new NegativeInteger(-3), new ByteString(coordinate(publicKey.getW().getAffineY())));
        new CborEncoder(authData).encode(coseKey);

        Map statement = new Map();
        statement.put(new UnicodeString("alg"), new NegativeInteger(ES256));
        statement.put(new UnicodeString("sig"), new ByteString(sign(credential, authData.toByteArray(), clientDataHash)));
        statement.put(new UnicodeString("x5c"), new Array().add(new ByteString(certificate(credential.keyPair))));
        Map attestation = new Map();
        attestation.put(new UnsignedInteger(1), new UnicodeString("android-key"));
        attestation.put(new UnsignedInteger(2), new ByteString(authData.toByteArray()));
        attestation.put(new UnsignedInteger(3), statement);
        return answer(attestation);
    }

    private static byte[] getAssertion(int index, Map request) throws CborException, GeneralSecurityException {
        byte[] rpIdHash = sha256(text(request.get(new UnsignedInteger(1))));
        byte[] clientDataHash = bytes(request.get(new UnsignedInteger(2)));
        Credential credential = find(index, rpIdHash, request.get(new UnsignedInteger(3)) instanceof Array
                ? (Array) request.get(new UnsignedInteger(3)) : null);
        if (credential == null) {
            return new byte[] {CTAP2_ERR_NO_CREDENTIALS};
        }
        Byte flags = userFlags(index, clientDataHash, request.get(new UnsignedInteger(4)));
        if (flags == null) {
            return new byte[] {CTAP2_ERR_OPERATION_DENIED};
        }
        credential.counter++;
        byte[] authData = authData(credential, flags).toByteArray();
        Map descriptor = new Map();
        descriptor.put(new UnicodeString("id"), new ByteString(credential.id));
        descriptor.put(new UnicodeString("type"), new UnicodeString("public-key"));
        Map assertion = new Map();
        assertion.put(new UnsignedInteger(1), descriptor);
        assertion.put(new UnsignedInteger(2), new ByteString(authData));
        assertion.put(new UnsignedInteger(3), new ByteString(sign(credential, authData, clientDataHash)));
        if (credential.user != null) {
            assertion.put(new UnsignedInteger(4), credential.user);
        }
        return answer(assertion);
    }

    /** UP, with UV when the token is right; null when a key of this index needs the user and the token is not right. */
    private static Byte userFlags(int index, byte[] clientDataHash, DataItem extensions) {
        DataItem token = extensions instanceof Map ? ((Map) extensions).get(new UnicodeString("uvt")) : null;
        if (token instanceof ByteString && UserVerification.verify(clientDataHash, ((ByteString) token).getBytes())) {
            return FLAG_UP | FLAG_UV;
        }
        return index == DEVICE_KEY ? FLAG_UP : null;
    }

    /** The newest credential of this index for the relying party, among allowed when a list is given. */
    private static Credential find(int index, byte[] rpIdHash, Array allowed) {
        for (int i = credentials.size() - 1; i >= 0; i--) {
            Credential credential = credentials.get(i);
            if (credential.index != index || !Arrays.equals(credential.rpIdHash, rpIdHash)) {
                continue;
            }
            if (allowed == null) {
                return credential;
            }
            for (DataItem descriptor : allowed.getDataItems()) {
                if (Arrays.equals(credential.id, bytes(((Map) descriptor).get(new UnicodeString("id"))))) {
                    return credential;
                }
            }
        }
        return null;
    }

    private static ByteArrayOutputStream authData(Credential credential, byte flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(credential.rpIdHash, 0, 32);
        out.write(flags);
        out.write(ByteBuffer.allocate(4).putInt(credential.counter).array(), 0, 4);
        return out;
    }

    private static byte[] sign(Credential credential, byte[] authData, byte[] clientDataHash) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(credential.keyPair.getPrivate());
        signature.update(authData);
        signature.update(clientDataHash);
        return signature.sign();
    }

    /** The credential key's certificate, signed by itself. */
    private static byte[] certificate(KeyPair keyPair) throws GeneralSecurityException {
        X500Name name = new X500Name("CN=FIDO2 TEE credential");
        Date now = new Date();
        try {
            return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                    new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        } catch (OperatorCreationException | java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] aaguid(int index) {
        String aaguid = index < AAGUIDS.length ? AAGUIDS[index] : null;
        return aaguid == null ? new byte[16] : aaguid.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bytes(DataItem item) {
        return ((ByteString) item).getBytes();
    }

    private static String text(DataItem item) {
        return ((UnicodeString) item).getString();
    }

    private static byte[] answer(DataItem body) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CTAP2_OK);
        new CborEncoder(out).encode(body);
        return out.toByteArray();
    }
}
