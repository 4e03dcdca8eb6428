/*
 * Parses one little-endian TLV command per call, collects repeated tags into lists, and dispatches
 * it under the class lock to GetInfo, Register, Sign or Deregister for authenticator index 0 or 1.
 * Register checks the user verification token against the final challenge hash, generates a P-256
 * key kept in a static map under a random 32-byte handle, and signs the registration data with
 * that new key. Sign resolves the handles to keys of the same index and either lists usernames or
 * returns one signed assertion with an incremented counter.
 */
package tee;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FIDO UAF authenticator in the TEE behind libfido_hal (stubs/native/fido_hal.c
 * hands it each honorAsmReq). It answers the UAF authenticator commands GetInfo, Register, Sign
 * and Deregister (little-endian TLVs) for the fingerprint (type 0) and the face (type 1)
 * authenticator. Each Register makes an ECDSA P-256 key, kept in memory under a new key handle;
 * a key is used only with a user verification token for the request's challenge.
 */
public final class UafTa {
    private static final int STATUS_OK = 0x00;
    private static final int STATUS_ACCESS_DENIED = 0x02;
    private static final int STATUS_CMD_NOT_SUPPORTED = 0x06;
    private static final int STATUS_ATTESTATION_NOT_SUPPORTED = 0x07;
    private static final int STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09;

    private static final int GETINFO = 0x3401;
    private static final int REGISTER = 0x3402;
    private static final int SIGN = 0x3403;
    private static final int DEREGISTER = 0x3404;

    private static final int KEYHANDLE = 0x2801;
    private static final int USERVERIFY_TOKEN = 0x2803;
    private static final int USERNAME = 0x2806;
    private static final int ATTESTATION_TYPE = 0x2807;
    private static final int STATUS_CODE = 0x2808;
    private static final int AUTHENTICATOR_METADATA = 0x2809;
    private static final int ASSERTION_SCHEME = 0x280A;
    private static final int TC_DISPLAY_CONTENT_TYPE = 0x280C;
    private static final int AUTHENTICATOR_INDEX = 0x280D;
    private static final int API_VERSION = 0x280E;
    private static final int AUTHENTICATOR_ASSERTION = 0x280F;
    private static final int TRANSACTION_CONTENT = 0x2810;
    private static final int USERNAME_AND_KEYHANDLE = 0x3806;
    private static final int AUTHENTICATOR_INFO = 0x3811;
    private static final int SIGNATURE = 0x2E06;
    private static final int KEYID = 0x2E09;
    private static final int FINAL_CHALLENGE_HASH = 0x2E0A;
    private static final int AAID = 0x2E0B;
    private static final int PUB_KEY = 0x2E0C;
    private static final int COUNTERS = 0x2E0D;
    private static final int ASSERTION_INFO = 0x2E0E;
    private static final int AUTHENTICATOR_NONCE = 0x2E0F;
    private static final int TRANSACTION_CONTENT_HASH = 0x2E10;
    private static final int REG_ASSERTION = 0x3E01;
    private static final int AUTH_ASSERTION = 0x3E02;
    private static final int KRD = 0x3E03;
    private static final int SIGNED_DATA = 0x3E04;
    private static final int ATTESTATION_BASIC_SURROGATE = 0x3E08;

    private static final String[] AAIDS = {"0081#0001", "0081#0002"};
    /** USER_VERIFY_FINGERPRINT, USER_VERIFY_FACEPRINT */
    private static final int[] USER_VERIFICATION = {0x02, 0x10};
    private static final short AUTHENTICATOR_VERSION = 1;
    private static final short SIGN_SECP256R1_ECDSA_SHA256_DER = 0x02;
    private static final short KEY_ECC_X962_DER = 0x101;

    private static final class Key {
        final int index;
        final byte[] keyId;
        final String username;
        final KeyPair keyPair;
        int signCounter;

        Key(int index, byte[] keyId, String username, KeyPair keyPair) {
            this.index = index;
            this.keyId = keyId;
            this.username = username;
            this.keyPair = keyPair;
        }
    }

    private static final Map<ByteBuffer, Key> keys = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private UafTa() {
    }

    /**
     * One command; type's low four bits select the authenticator (0 fingerprint, 1 face).
     */
    public static synchronized byte[] process(byte[] request, int type) throws GeneralSecurityException {
        int index = type & 0xF;
        ByteBuffer buffer = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getShort() & 0xFFFF;
        int length = buffer.getShort() & 0xFFFF;
        Map<Integer, List<byte[]>> args = new HashMap<>();
        ByteBuffer body = ByteBuffer.wrap(request, 4, length).order(ByteOrder.LITTLE_ENDIAN);
        while (body.remaining() >= 4) {
            int tag = body.getShort() & 0xFFFF;
            byte[] value = new byte[body.getShort() & 0xFFFF];
            body.get(value);
            args.computeIfAbsent(tag, t -> new ArrayList<>()).add(value);
        }
        if (index >= AAIDS.length) {
            return answer(command, STATUS_CMD_NOT_SUPPORTED);
        }
        switch (command) {
            case GETINFO:
                return getInfo(index);
            case REGISTER:
                return register(index, args);
            case SIGN:
                return sign(index, args);
            case DEREGISTER:
                keys.values().removeIf(key -> key.index == index && MessageDigest.isEqual(key.keyId, first(args, KEYID)));
                return answer(command, STATUS_OK);
            default:
                return answer(command, STATUS_CMD_NOT_SUPPORTED);
        }
    }

    private static byte[] getInfo(int index) {
        ByteBuffer metadata = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0)                     // AuthenticatorType: first factor, bound
                .put((byte) 8)                           // MaxKeyHandles
                .putInt(USER_VERIFICATION[index])
                .putShort((short) 0x06)                  // KeyProtection: hardware, TEE
                .putShort((short) 0x02)                  // MatcherProtection: TEE
                .putShort((short) 0x01)                  // TransactionConfirmationDisplay: any
                .putShort(SIGN_SECP256R1_ECDSA_SHA256_DER);
        return answer(GETINFO, STATUS_OK, tlv(API_VERSION, le16(1)),
                tlv(AUTHENTICATOR_INFO, tlv(AUTHENTICATOR_INDEX, new byte[] {(byte) index}),
                        tlv(AAID, AAIDS[index].getBytes(StandardCharsets.UTF_8)),
                        tlv(AUTHENTICATOR_METADATA, metadata.array()),
                        tlv(TC_DISPLAY_CONTENT_TYPE, "text/plain".getBytes(StandardCharsets.UTF_8)),
                        tlv(ASSERTION_SCHEME, "UAFV1TLV".getBytes(StandardCharsets.UTF_8)),
                        tlv(ATTESTATION_TYPE, le16(ATTESTATION_BASIC_SURROGATE))));
    }

    private static byte[] register(int index, Map<Integer, List<byte[]>> args) throws GeneralSecurityException {
        byte[] challenge = first(args, FINAL_CHALLENGE_HASH);
        if (!UserVerification.verify(challenge, first(args, USERVERIFY_TOKEN))) {
            return answer(REGISTER, STATUS_ACCESS_DENIED);
        }
        byte[] attestationType = first(args, ATTESTATION_TYPE);
        if (attestationType == null || ByteBuffer.wrap(attestationType).order(ByteOrder.LITTLE_ENDIAN).getShort() != ATTESTATION_BASIC_SURROGATE) {
            return answer(REGISTER, STATUS_ATTESTATION_NOT_SUPPORTED);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        Key key = new Key(index, randomBytes(32), new String(first(args, USERNAME), StandardCharsets.UTF_8), generator.generateKeyPair());
        byte[] keyHandle = randomBytes(32);
        keys.put(ByteBuffer.wrap(keyHandle), key);

        byte[] krd = tlv(KRD, tlv(AAID, AAIDS[index].getBytes(StandardCharsets.UTF_8)),
                tlv(ASSERTION_INFO, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort(AUTHENTICATOR_VERSION)
                        .put((byte) 1).putShort(SIGN_SECP256R1_ECDSA_SHA256_DER).putShort(KEY_ECC_X962_DER).array()),
                tlv(FINAL_CHALLENGE_HASH, challenge),
                tlv(KEYID, key.keyId),
                tlv(COUNTERS, new byte[8]),
                tlv(PUB_KEY, key.keyPair.getPublic().getEncoded()));
        byte[] assertion = tlv(REG_ASSERTION, krd, tlv(ATTESTATION_BASIC_SURROGATE, tlv(SIGNATURE, sign(key, krd))));
        return answer(REGISTER, STATUS_OK, tlv(AUTHENTICATOR_ASSERTION, assertion), tlv(KEYHANDLE, keyHandle));
    }

    private static byte[] sign(int index, Map<Integer, List<byte[]>> args) throws GeneralSecurityException {
        byte[] challenge = first(args, FINAL_CHALLENGE_HASH);
        if (!UserVerification.verify(challenge, first(args, USERVERIFY_TOKEN))) {
            return answer(SIGN, STATUS_ACCESS_DENIED);
        }
        List<byte[]> handles = new ArrayList<>();
        for (byte[] handle : args.getOrDefault(KEYHANDLE, new ArrayList<>())) {
            Key key = keys.get(ByteBuffer.wrap(handle));
            if (key != null && key.index == index) {
                handles.add(handle);
            }
        }
        if (handles.isEmpty()) {
            return answer(SIGN, STATUS_KEY_DISAPPEARED_PERMANENTLY);
        }
        if (handles.size() > 1) {
            byte[][] usernames = new byte[handles.size()][];
            for (int i = 0; i < handles.size(); i++) {
                usernames[i] = tlv(USERNAME_AND_KEYHANDLE, tlv(USERNAME, keys.get(ByteBuffer.wrap(handles.get(i))).username
                        .getBytes(StandardCharsets.UTF_8)), tlv(KEYHANDLE, handles.get(i)));
            }
            return answer(SIGN, STATUS_OK, usernames);
        }
        Key key = keys.get(ByteBuffer.wrap(handles.get(0)));
        key.signCounter++;
        byte[] transaction = first(args, TRANSACTION_CONTENT);
        byte[] signedData = tlv(SIGNED_DATA, tlv(AAID, AAIDS[index].getBytes(StandardCharsets.UTF_8)),
                tlv(ASSERTION_INFO, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putShort(AUTHENTICATOR_VERSION)
                        .put((byte) (transaction == null ? 1 : 2)).putShort(SIGN_SECP256R1_ECDSA_SHA256_DER).array()),
                tlv(AUTHENTICATOR_NONCE, randomBytes(8)),
                tlv(FINAL_CHALLENGE_HASH, challenge),
                tlv(TRANSACTION_CONTENT_HASH, transaction == null ? new byte[0] : MessageDigest.getInstance("SHA-256").digest(transaction)),
                tlv(KEYID, key.keyId),
                tlv(COUNTERS, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(key.signCounter).array()));
        return answer(SIGN, STATUS_OK, tlv(AUTHENTICATOR_ASSERTION, tlv(AUTH_ASSERTION, signedData, tlv(SIGNATURE, sign(key, signedData)))));
    }

    private static byte[] sign(Key key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.keyPair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static byte[] first(Map<Integer, List<byte[]>> args, int tag) {
        List<byte[]> values = args.get(tag);
        return values == null ? null : values.get(0);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] le16(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    private static byte[] answer(int command, int status, byte[]... items) {
        byte[][] all = new byte[items.length + 1][];
        all[0] = tlv(STATUS_CODE, le16(status));
        System.arraycopy(items, 0, all, 1, items.length);
        return tlv(command + 0x200, all);
    }

    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        out.write(tag);
        out.write(tag >> 8);
        out.write(length);
        out.write(length >> 8);
        for (byte[] value : values) {
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }
}
