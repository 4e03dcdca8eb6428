/*
 * Keeps the credentials of every index in one static list for the life of the JVM, matched by
 * index and relying party. Unlike a CTAP2 authenticator, it serves neither getNextAssertion nor
 * clientPIN, and reset needs no user presence. getInfo reports rk false, yet getAssertion with no
 * allow list still returns the newest credential.
 */
package tee;

import static key.Ctap.answer;
import static key.Ctap.bytes;
import static key.Ctap.sha256;
import static key.Ctap.sign;
import static key.Ctap.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import key.Ctap;
import key.Ctap.Credential;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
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
    private static final byte FLAG_UP = 0x01;
    private static final byte FLAG_UV = 0x04;
    private static final byte FLAG_AT = 0x40;
    /** by index: 0, 2, 3 fingerprint, 6, 7, 8 face */
    private static final String[] AAGUIDS = {"honor_fp_0000001", null, "honor_fp_0000001", "honor_fp_0000001",
            null, null, "honor_face_00001", "honor_face_00001", "honor_face_00001"};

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
                    return new byte[] {Ctap.OK};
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
        if (!Ctap.offersEs256((Array) request.get(new UnsignedInteger(4)))) {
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
        byte[] id = new byte[32];
        random.nextBytes(id);
        Credential credential = new Credential(index, id, sha256(rpId), request.get(new UnsignedInteger(3)),
                Ctap.newKeyPair(random));
        credentials.add(credential);
        ByteArrayOutputStream authData = Ctap.authData(credential.rpIdHash, (byte) (flags | FLAG_AT), 0);
        Ctap.attest(authData, aaguid(index), id, credential.keyPair);

        Map statement = new Map();
        statement.put(new UnicodeString("alg"), new NegativeInteger(Ctap.ES256));
        statement.put(new UnicodeString("sig"),
                new ByteString(sign(credential.keyPair, authData.toByteArray(), clientDataHash)));
        statement.put(new UnicodeString("x5c"),
                new Array().add(new ByteString(Ctap.certificate(credential.keyPair, "FIDO2 TEE credential"))));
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
        byte[] authData = Ctap.authData(credential.rpIdHash, flags, credential.counter).toByteArray();
        // numberOfCredentials is always 1, so only the newest match is ever offered.
        return Ctap.assertion(credential, authData, clientDataHash, 1);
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

    private static byte[] aaguid(int index) {
        String aaguid = index < AAGUIDS.length ? AAGUIDS[index] : null;
        return aaguid == null ? new byte[16] : aaguid.getBytes(StandardCharsets.US_ASCII);
    }
}
