/*
 * Answers CTAP2 and U2F requests over NFC, BLE and USB HID, all working on one in-memory
 * credential list. nfc, ble and hid each gather fragments in their own buffers, then pass the
 * whole message to ctap2 or u2f and split the answer back into frames. User presence is always
 * granted, so no request ever waits for a touch or is refused for lack of one, unlike a physical
 * key.
 */
package key;

import static key.Ctap.answer;
import static key.Ctap.bytes;
import static key.Ctap.sha256;
import static key.Ctap.sign;
import static key.Ctap.text;

import key.Ctap.Credential;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import co.nstant.in.cbor.CborDecoder;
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
 * Stand-in for an external FIDO security key, the device that NFC, BLE and USB reach. It speaks
 * CTAP2 ([command][CBOR] answered [status][CBOR]: getInfo, makeCredential, getAssertion,
 * getNextAssertion, clientPIN getKeyAgreement and getPINToken, reset) unless it is U2F-only, and
 * U2F (version, register, authenticate); over NFC it is an ISO 7816 applet, over BLE the frames of
 * a FIDO GATT service, over USB a CTAPHID device. Each credential is an ECDSA P-256 key made and
 * kept in memory; attestation is fido-u2f by the key's own attestation key. A key given a PIN signs
 * only with the PIN token it hands out for that PIN. The user's presence is the tap or touch that
 * brought the request.
 */
public final class SecurityKey {
    private static final byte CTAP1_ERR_INVALID_COMMAND = 0x01;
    private static final byte CTAP1_ERR_INVALID_LENGTH = 0x03;
    private static final byte CTAP2_ERR_INVALID_CBOR = 0x12;
    private static final byte CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;
    private static final byte CTAP2_ERR_UNSUPPORTED_ALGORITHM = 0x26;
    private static final byte CTAP2_ERR_NO_CREDENTIALS = 0x2E;
    private static final byte CTAP2_ERR_NOT_ALLOWED = 0x30;
    private static final byte CTAP2_ERR_PIN_INVALID = 0x31;
    private static final byte CTAP2_ERR_PIN_AUTH_INVALID = 0x33;
    private static final byte CTAP2_ERR_PIN_NOT_SET = 0x35;
    private static final byte CTAP2_ERR_PIN_REQUIRED = 0x36;

    private static final int SW_OK = 0x9000;
    private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_INS_NOT_SUPPORTED = 0x6D00;

    private static final byte FLAG_UP = 0x01;
    private static final byte FLAG_UV = 0x04;
    private static final byte FLAG_AT = 0x40;
    private static final int ECDH_ES_HKDF_256 = -25;

    private final boolean u2fOnly;
    private String pin;
    private final SecureRandom random = new SecureRandom();
    private final byte[] aaguid = new byte[16];
    private final KeyPair attestationKey;
    private final byte[] attestationCertificate;
    private final KeyPair keyAgreementKey;
    private byte[] pinToken;
    private final List<Credential> credentials = new ArrayList<>();
    private final Deque<Credential> nextAssertions = new ArrayDeque<>();
    private byte[] nextClientDataHash;
    private byte nextFlags;
    private final ByteArrayOutputStream chained = new ByteArrayOutputStream();
    private final ByteArrayOutputStream bleMessage = new ByteArrayOutputStream();
    private int bleLength;
    private final ByteArrayOutputStream hidMessage = new ByteArrayOutputStream();
    private int hidCommand;
    private int hidLength;
    private byte[] pending = new byte[0];
    private int pendingSw;

    /**
     * @param u2fOnly whether it speaks U2F alone
     * @param pin     its client PIN, or null for none
     */
    public SecurityKey(boolean u2fOnly, String pin) throws GeneralSecurityException {
        this.u2fOnly = u2fOnly;
        this.pin = pin;
        random.nextBytes(aaguid);
        attestationKey = Ctap.newKeyPair(random);
        keyAgreementKey = Ctap.newKeyPair(random);
        attestationCertificate = Ctap.certificate(attestationKey, "Security key attestation");
    }

    /** One ISO 7816 command over NFC: select, CTAP2 (80/90 10, chained), GET RESPONSE, or U2F. */
    public synchronized byte[] nfc(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        // Any SELECT gets the version string, whatever AID it names; a real FIDO applet answers an
        // unknown AID with an error status.
        if (ins == 0xA4) {
            return withSw((u2fOnly ? "U2F_V2" : "FIDO_2_0").getBytes(StandardCharsets.US_ASCII), SW_OK);
        }
        if (ins == 0xC0) {
            return nextPart();
        }
        if (ins == 0x10 && (cla == 0x80 || cla == 0x90)) {
            if (u2fOnly) {
                return withSw(new byte[0], SW_INS_NOT_SUPPORTED);
            }
            chained.write(apdu, 5, apdu[4] & 0xFF);
            if (cla == 0x90) {
                return withSw(new byte[0], SW_OK);
            }
            pending = ctap2(chained.toByteArray());
            pendingSw = SW_OK;
            chained.reset();
            return nextPart();
        }
        byte[] answer = u2f(apdu);
        pending = Arrays.copyOf(answer, answer.length - 2);
        pendingSw = (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
        return nextPart();
    }

    /** Up to 255 bytes of what is left to answer, with 61xx while more follows. */
    private byte[] nextPart() {
        int length = Math.min(pending.length, 255);
        byte[] part = Arrays.copyOf(pending, length);
        pending = Arrays.copyOfRange(pending, length, pending.length);
        return withSw(part, pending.length == 0 ? pendingSw : 0x6100 | Math.min(pending.length, 255));
    }

    /**
     * One frame written to the key's BLE control point; once a message is whole, the frames it
     * notifies back: a keep-alive, then the answer as MSG frames of at most frameSize bytes. A
     * message is U2F when it starts with 0, else CTAP2.
     */
    public synchronized List<byte[]> ble(byte[] frame, int frameSize) {
        // The command byte of an initial frame is never read, so PING and CANCEL frames are
        // handled as messages too. A real FIDO BLE key echoes PING data and answers CANCEL with
        // nothing. Continuation sequence numbers are not checked either.
        if ((frame[0] & 0x80) != 0) {
            bleLength = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
            bleMessage.reset();
            bleMessage.write(frame, 3, frame.length - 3);
        } else {
            bleMessage.write(frame, 1, frame.length - 1);
        }
        List<byte[]> frames = new ArrayList<>();
        if (bleMessage.size() < bleLength) {
            return frames;
        }
        byte[] message = bleMessage.toByteArray();
        byte[] answer = message[0] == 0 ? u2f(message) : ctap2(message);
        frames.add(new byte[] {(byte) 0x82, 0, 1, 1});
        ByteBuffer rest = ByteBuffer.wrap(answer);
        byte[] first = new byte[3 + Math.min(answer.length, frameSize - 3)];
        first[0] = (byte) 0x83;
        first[1] = (byte) (answer.length >> 8);
        first[2] = (byte) answer.length;
        rest.get(first, 3, first.length - 3);
        frames.add(first);
        for (int sequence = 0; rest.hasRemaining(); sequence++) {
            byte[] next = new byte[1 + Math.min(rest.remaining(), frameSize - 1)];
            next[0] = (byte) (sequence & 0x7F);
            rest.get(next, 1, next.length - 1);
            frames.add(next);
        }
        return frames;
    }

    /**
     * One 64-byte report written to the key over USB HID (CTAPHID); once a message is whole, the
     * reports it answers with: INIT opens a channel, CBOR carries CTAP2 (unless U2F-only), MSG
     * U2F, each answered after a keep-alive.
     */
    public synchronized List<byte[]> hid(byte[] report) {
        ByteBuffer in = ByteBuffer.wrap(report);
        // The channel is never checked or remembered, so any channel is accepted. INIT hands out a
        // fresh random channel whatever channel it arrived on, while a real CTAPHID device rejects
        // unknown channels with ERR_INVALID_CHANNEL.
        int channel = in.getInt();
        int command = in.get() & 0xFF;
        if ((command & 0x80) != 0) {
            hidCommand = command;
            hidLength = in.getShort() & 0xFFFF;
            hidMessage.reset();
        }
        hidMessage.write(report, in.position(), Math.min(hidLength - hidMessage.size(), in.remaining()));
        List<byte[]> reports = new ArrayList<>();
        if (hidMessage.size() < hidLength) {
            return reports;
        }
        byte[] message = hidMessage.toByteArray();
        if (hidCommand == 0x86) {
            byte[] answer = ByteBuffer.allocate(17).put(message, 0, 8).putInt(random.nextInt() & 0x7FFFFFFF)
                    .put(new byte[] {2, 1, 0, 0, (byte) (u2fOnly ? 0 : 0x04)}).array();
            return hidReports(channel, 0x86, answer);
        }
        // PING, WINK, CANCEL and LOCK all get ERROR INVALID_COMMAND here, although a real CTAPHID
        // device must answer PING by echoing its data.
        if (hidCommand == 0x90 && u2fOnly || hidCommand != 0x90 && hidCommand != 0x83) {
            return hidReports(channel, 0xBF, new byte[] {CTAP1_ERR_INVALID_COMMAND});
        }
        reports.addAll(hidReports(channel, 0xBB, new byte[] {1}));
        reports.addAll(hidReports(channel, hidCommand, hidCommand == 0x90 ? ctap2(message) : u2f(message)));
        return reports;
    }

    private static List<byte[]> hidReports(int channel, int command, byte[] data) {
        List<byte[]> reports = new ArrayList<>();
        ByteBuffer rest = ByteBuffer.wrap(data);
        ByteBuffer first = ByteBuffer.allocate(64).putInt(channel).put((byte) command).putShort((short) data.length);
        first.put(data, 0, Math.min(data.length, 57));
        rest.position(Math.min(data.length, 57));
        reports.add(first.array());
        for (int sequence = 0; rest.hasRemaining(); sequence++) {
            ByteBuffer next = ByteBuffer.allocate(64).putInt(channel).put((byte) sequence);
            byte[] part = new byte[Math.min(rest.remaining(), 59)];
            rest.get(part);
            reports.add(next.put(part).array());
        }
        return reports;
    }

    /** One CTAP2 command, [command][CBOR]. */
    public synchronized byte[] ctap2(byte[] request) {
        if (u2fOnly || request.length == 0) {
            return new byte[] {CTAP1_ERR_INVALID_COMMAND};
        }
        try {
            Map args = request.length > 1
                    ? (Map) CborDecoder.decode(Arrays.copyOfRange(request, 1, request.length)).get(0) : new Map();
            switch (request[0]) {
                case 0x01:
                    return makeCredential(args);
                case 0x02:
                    return getAssertion(args);
                case 0x04:
                    return getInfo();
                case 0x06:
                    return clientPin(args);
                case 0x07:
                    // Reset clears everything at once, with no touch and no check on time since
                    // power-up; a real CTAP2 key answers NOT_ALLOWED in those cases. The key
                    // agreement key stays the same.
                    credentials.clear();
                    nextAssertions.clear();
                    pin = null;
                    return new byte[] {Ctap.OK};
                case 0x08:
                    if (request.length > 1) {
                        // getNextAssertion takes no parameters
                        return new byte[] {CTAP1_ERR_INVALID_LENGTH};
                    }
                    Credential next = nextAssertions.poll();
                    // No timer limits getNextAssertion here, unlike the 30 seconds a real key
                    // allows after getAssertion.
                    return next == null ? new byte[] {CTAP2_ERR_NOT_ALLOWED} : assertion(next, nextClientDataHash, nextFlags, 0);
                default:
                    return new byte[] {CTAP1_ERR_INVALID_COMMAND};
            }
        } catch (CborException | ClassCastException | NullPointerException | IndexOutOfBoundsException e) {
            return new byte[] {CTAP2_ERR_INVALID_CBOR};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] getInfo() throws CborException {
        Map options = new Map();
        options.put(new UnicodeString("rk"), SimpleValue.TRUE);
        options.put(new UnicodeString("up"), SimpleValue.TRUE);
        options.put(new UnicodeString("plat"), SimpleValue.FALSE);
        options.put(new UnicodeString("clientPin"), pin == null ? SimpleValue.FALSE : SimpleValue.TRUE);
        Map info = new Map();
        info.put(new UnsignedInteger(1), new Array().add(new UnicodeString("U2F_V2")).add(new UnicodeString("FIDO_2_0")));
        info.put(new UnsignedInteger(3), new ByteString(aaguid));
        info.put(new UnsignedInteger(4), options);
        info.put(new UnsignedInteger(6), new Array().add(new UnsignedInteger(1)));
        return answer(info);
    }

    private byte[] makeCredential(Map args) throws CborException, GeneralSecurityException {
        byte[] clientDataHash = bytes(args.get(new UnsignedInteger(1)));
        byte[] rpIdHash = sha256(text(((Map) args.get(new UnsignedInteger(2))).get(new UnicodeString("id"))));
        if (!Ctap.offersEs256((Array) args.get(new UnsignedInteger(4)))) {
            return new byte[] {CTAP2_ERR_UNSUPPORTED_ALGORITHM};
        }
        if (args.get(new UnsignedInteger(5)) instanceof Array
                && !find(rpIdHash, (Array) args.get(new UnsignedInteger(5))).isEmpty()) {
            return new byte[] {CTAP2_ERR_CREDENTIAL_EXCLUDED};
        }
        byte flags = userFlags(clientDataHash, args.get(new UnsignedInteger(8)));
        if (flags < 0) {
            return new byte[] {(byte) -flags};
        }
        Credential credential = newCredential(rpIdHash, args.get(new UnsignedInteger(3)));
        ByteArrayOutputStream authData = Ctap.authData(rpIdHash, (byte) (flags | FLAG_AT), 0);
        Ctap.attest(authData, aaguid, credential.id, credential.keyPair);

        Map statement = new Map();
        statement.put(new UnicodeString("sig"), new ByteString(sign(attestationKey,
                new byte[] {0}, rpIdHash, clientDataHash, credential.id, Ctap.publicKey(credential.keyPair))));
        statement.put(new UnicodeString("x5c"), new Array().add(new ByteString(attestationCertificate)));
        Map attestation = new Map();
        attestation.put(new UnsignedInteger(1), new UnicodeString("fido-u2f"));
        attestation.put(new UnsignedInteger(2), new ByteString(authData.toByteArray()));
        attestation.put(new UnsignedInteger(3), statement);
        return answer(attestation);
    }

    private byte[] getAssertion(Map args) throws CborException, GeneralSecurityException {
        byte[] rpIdHash = sha256(text(args.get(new UnsignedInteger(1))));
        byte[] clientDataHash = bytes(args.get(new UnsignedInteger(2)));
        // Without an allow list, every credential for the relying party is returned, including
        // ones made by U2F register. A real key then offers only discoverable credentials.
        List<Credential> found = find(rpIdHash, args.get(new UnsignedInteger(3)) instanceof Array
                ? (Array) args.get(new UnsignedInteger(3)) : null);
        if (found.isEmpty()) {
            return new byte[] {CTAP2_ERR_NO_CREDENTIALS};
        }
        byte flags = userFlags(clientDataHash, args.get(new UnsignedInteger(6)));
        if (flags < 0) {
            return new byte[] {(byte) -flags};
        }
        nextAssertions.clear();
        nextAssertions.addAll(found.subList(1, found.size()));
        nextClientDataHash = clientDataHash;
        nextFlags = flags;
        return assertion(found.get(0), clientDataHash, flags, found.size());
    }

    private byte[] assertion(Credential credential, byte[] clientDataHash, byte flags, int count)
            throws CborException, GeneralSecurityException {
        credential.counter++;
        byte[] authData = Ctap.authData(credential.rpIdHash, flags, credential.counter).toByteArray();
        return Ctap.assertion(credential, authData, clientDataHash, count);
    }

    /** UP, with UV for a right PIN token; without a PIN set, UP alone; else minus the error. */
    private byte userFlags(byte[] clientDataHash, DataItem pinAuth) throws GeneralSecurityException {
        // With no PIN set, any pinAuth is ignored, whereas a CTAP2.0 key answers PIN_NOT_SET when
        // pinAuth is present. The pinProtocol parameter and the up, uv and rk options are never
        // read.
        if (pin == null) {
            return FLAG_UP;
        }
        if (!(pinAuth instanceof ByteString)) {
            return -CTAP2_ERR_PIN_REQUIRED;
        }
        if (pinToken == null || !MessageDigest.isEqual(Arrays.copyOf(hmac(pinToken, clientDataHash), 16),
                ((ByteString) pinAuth).getBytes())) {
            return -CTAP2_ERR_PIN_AUTH_INVALID;
        }
        return FLAG_UP | FLAG_UV;
    }

    private byte[] clientPin(Map args) throws CborException, GeneralSecurityException {
        // Only getKeyAgreement (2) and getPINToken (5) are served; getRetries, setPIN and
        // changePIN get INVALID_COMMAND, so a PIN can only come from the constructor. A wrong PIN
        // neither counts toward blocking nor renews the key agreement key, unlike a real key.
        int subCommand = ((Number) args.get(new UnsignedInteger(2))).getValue().intValue();
        if (subCommand == 2) {
            Map coseKey = Ctap.coseKey(keyAgreementKey, ECDH_ES_HKDF_256);
            Map answer = new Map();
            answer.put(new UnsignedInteger(1), coseKey);
            return answer(answer);
        }
        if (subCommand != 5) {
            return new byte[] {CTAP1_ERR_INVALID_COMMAND};
        }
        if (pin == null) {
            return new byte[] {CTAP2_ERR_PIN_NOT_SET};
        }
        Map platformKey = (Map) args.get(new UnsignedInteger(3));
        ECPublicKey ownKey = (ECPublicKey) keyAgreementKey.getPublic();
        PublicKey platform = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, bytes(platformKey.get(new NegativeInteger(-2)))),
                new BigInteger(1, bytes(platformKey.get(new NegativeInteger(-3))))), ownKey.getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyAgreementKey.getPrivate());
        agreement.doPhase(platform, true);
        byte[] sharedSecret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        byte[] pinHash = aes(Cipher.DECRYPT_MODE, sharedSecret, bytes(args.get(new UnsignedInteger(6))));
        if (!MessageDigest.isEqual(pinHash, Arrays.copyOf(sha256(pin), 16))) {
            return new byte[] {CTAP2_ERR_PIN_INVALID};
        }
        pinToken = new byte[32];
        random.nextBytes(pinToken);
        Map answer = new Map();
        answer.put(new UnsignedInteger(2), new ByteString(aes(Cipher.ENCRYPT_MODE, sharedSecret, pinToken)));
        return answer(answer);
    }

    /** One U2F request APDU, answered with data and status word. */
    public synchronized byte[] u2f(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        boolean extended = apdu.length >= 7 && apdu[4] == 0;
        int offset = extended ? 7 : 5;
        int length = apdu.length <= 4 ? 0 : extended ? (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF : apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(offset, apdu.length), Math.min(offset + length, apdu.length));
        try {
            switch (ins) {
                case 0x01:
                    return u2fRegister(Arrays.copyOfRange(data, 0, 32), Arrays.copyOfRange(data, 32, 64));
                case 0x02:
                    return u2fAuthenticate(apdu[2], Arrays.copyOfRange(data, 0, 32), Arrays.copyOfRange(data, 32, 64),
                            Arrays.copyOfRange(data, 65, 65 + (data[64] & 0xFF)));
                case 0x03:
                    return withSw("U2F_V2".getBytes(StandardCharsets.US_ASCII), SW_OK);
                default:
                    return withSw(new byte[0], SW_INS_NOT_SUPPORTED);
            }
        } catch (IndexOutOfBoundsException e) {
            return withSw(new byte[0], SW_WRONG_DATA);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registration always succeeds at once; a real U2F key answers 6985 until touched.
     */
    private byte[] u2fRegister(byte[] challenge, byte[] application) throws GeneralSecurityException {
        Credential credential = newCredential(application, null);
        byte[] publicKey = Ctap.publicKey(credential.keyPair);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x05);
        out.write(publicKey, 0, publicKey.length);
        out.write(credential.id.length);
        out.write(credential.id, 0, credential.id.length);
        out.write(attestationCertificate, 0, attestationCertificate.length);
        byte[] signature = sign(attestationKey, new byte[] {0}, application, challenge, credential.id, publicKey);
        out.write(signature, 0, signature.length);
        return withSw(out.toByteArray(), SW_OK);
    }

    private byte[] u2fAuthenticate(byte control, byte[] challenge, byte[] application, byte[] keyHandle)
            throws GeneralSecurityException {
        List<Credential> found = find(application, new Array().add(Ctap.descriptor(keyHandle)));
        if (found.isEmpty()) {
            return withSw(new byte[0], SW_WRONG_DATA);
        }
        if (control == 0x07) {
            return withSw(new byte[0], SW_CONDITIONS_NOT_SATISFIED);
        }
        Credential credential = found.get(0);
        credential.counter++;
        byte[] signed = ByteBuffer.allocate(5).put(FLAG_UP).putInt(credential.counter).array();
        byte[] signature = sign(credential.keyPair, application, signed, challenge);
        return withSw(ByteBuffer.allocate(5 + signature.length).put(signed).put(signature).array(), SW_OK);
    }

    private Credential newCredential(byte[] rpIdHash, DataItem user) throws GeneralSecurityException {
        byte[] id = new byte[48];
        random.nextBytes(id);
        Credential credential = new Credential(0, id, rpIdHash, user, Ctap.newKeyPair(random));
        credentials.add(0, credential);
        return credential;
    }

    /** The relying party's credentials, newest first, among the allowed when a list is given. */
    private List<Credential> find(byte[] rpIdHash, Array allowed) {
        List<Credential> found = new ArrayList<>();
        for (Credential credential : credentials) {
            if (!Arrays.equals(credential.rpIdHash, rpIdHash)) {
                continue;
            }
            boolean isAllowed = allowed == null;
            for (DataItem descriptor : allowed == null ? new ArrayList<DataItem>() : allowed.getDataItems()) {
                isAllowed |= Arrays.equals(credential.id, bytes(((Map) descriptor).get(new UnicodeString("id"))));
            }
            if (isAllowed) {
                found.add(credential);
            }
        }
        return found;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] withSw(byte[] data, int sw) {
        return ByteBuffer.allocate(data.length + 2).put(data).putShort((short) sw).array();
    }
}
