/*
 * Builds little-endian tag-length-value commands for the authenticator kernel and parses its
 * answers. execute encodes an AKRequest with put, passes the bytes to the kernel through process,
 * and decodes the answer. The answer's outer tag must be the command tag plus RESPONSE_OFFSET.
 * getSettings sends GetInfo and walks the nested authenticator-info TLVs with next and parseInfo.
 * find, next and value are the shared readers, and each stops at a length that runs past the data.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore;

import android.util.Base64;

import com.garletra.android.uaf.asm.implementation.asmcore.ASMDatabase;
import com.garletra.android.uaf.asm.sdk.api.AuthenticatorInfo;
import com.garletra.android.uaf.asm.sdk.api.Version;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKCommandEncoder;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticator;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;
import com.garletra.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The UAF authenticator commands (FIDO UAF Authenticator Commands, little-endian TLVs): an
 * AKRequest is encoded, handed to the authenticator kernel, and its answer decoded. A kernel
 * failure becomes an ASMException.
 */
public class AuthenticatorCommands implements IAKCommandEncoder {

    private static final String TAG = "AuthenticatorCommands";

    static final short TAG_UAFV1_GETINFO_CMD = 0x3401;
    static final short TAG_UAFV1_REGISTER_CMD = 0x3402;
    static final short TAG_UAFV1_SIGN_CMD = 0x3403;
    static final short TAG_UAFV1_DEREGISTER_CMD = 0x3404;
    static final short TAG_ADD_AUTHENTICATOR_CMD = 0x3408;
    /** An answer's tag is its command's tag plus this. */
    static final short RESPONSE_OFFSET = 0x200;

    static final short TAG_KEYHANDLE = 0x2801;
    static final short TAG_USERVERIFY_TOKEN = 0x2803;
    static final short TAG_APPID = 0x2804;
    static final short TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805;
    static final short TAG_USERNAME = 0x2806;
    static final short TAG_ATTESTATION_TYPE = 0x2807;
    static final short TAG_STATUS_CODE = 0x2808;
    static final short TAG_AUTHENTICATOR_METADATA = 0x2809;
    static final short TAG_ASSERTION_SCHEME = 0x280A;
    static final short TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
    static final short TAG_AUTHENTICATOR_INDEX = 0x280D;
    static final short TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    static final short TAG_TRANSACTION_CONTENT = 0x2810;
    static final short TAG_USERNAME_AND_KEYHANDLE = 0x3806;
    static final short TAG_AUTHENTICATOR_INFO = 0x3811;
    static final short TAG_ATTESTATION_CERT = 0x2E05;
    static final short TAG_KEYID = 0x2E09;
    static final short TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    static final short TAG_AAID = 0x2E0B;
    static final short TAG_UAFV1_REG_ASSERTION = 0x3E01;
    static final short TAG_UAFV1_KRD = 0x3E03;

    /** AuthenticatorType bits of the metadata */
    static final int TYPE_SECOND_FACTOR = 0x01;
    static final int TYPE_ROAMING = 0x02;
    static final int TYPE_EXPECT_APPID = 0x20;

    /** UAF_CMD_STATUS_ERR_UNKNOWN: what an answer that can't be read counts as */
    static final int STATUS_ERR_UNKNOWN = 1;

    /**
     * URL-safe, unpadded, single-line base64, used for every key ID, key handle and assertion put
     * into a response.
     */
    private static final int B64 = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    /**
     * The only state kept, so an instance carries nothing from one command to the next.
     */
    private final IAuthenticatorKernel kernel;

    /**
     * One command to the authenticator. Fields left null are not sent; keyHandle carries the KeyID
     * of a Deregister.
     */
    public static class AKRequest {
        /**
         * One of the TAG_*_CMD values; encode rejects any other with NOT_SUPPORTED.
         */
        public short command;
        /**
         * Register, Sign and Deregister always send it, as a single byte.
         */
        public byte authenticatorIndex;
        public byte[] appIdBytes;
        public byte[] accessKey;
        public byte[] userVerifyToken;
        public byte[] akConfig;
        public byte[] challenge;
        /**
         * Sign sends one KeyHandle TLV per entry, in list order; a null list sends none.
         */
        public List<byte[]> keyHandles;
        public byte[] keyHandle;
        public byte[] aaid;
        public byte[] transaction;
        /** ready-made TLVs, sent as they are */
        public byte[] tcToken;
        public byte[] usernameBytes;
        /**
         * A primitive, so Register always sends it, as two little-endian bytes.
         */
        public short attestationType;
        /**
         * Used only by the add-authenticator command, which iterates it without a null check, so
         * it must be set for that command.
         */
        public List<byte[]> certificates;
    }

    /**
     * The authenticator's answer. A Register fills record (keyID and keyHandle, base64url), a Sign
     * either assertion or usernames.
     */
    public static class AKResponse {
        /**
         * Starts as an error, so an answer decode can't read, or one without a status TLV, counts
         * as a failure.
         */
        public int statusCode = STATUS_ERR_UNKNOWN;
        public byte[] configBytes;
        public String assertion;
        /**
         * Starts empty, so callers can iterate it even when a Sign answer listed no users.
         */
        public List<IAuthenticator.Username> usernames = new ArrayList<>();
        /**
         * Set only for Register answers; stays null for every other command.
         */
        public ASMDatabase.RegistrationRecord record;
    }

    /**
     * One authenticator as its GetInfo describes it.
     */
    public static class AKSettings {
        public AuthenticatorInfo info = new AuthenticatorInfo();
        /**
         * Repeats some of info's values; parseInfo fills both copies together.
         */
        public Authenticator authenticator = new Authenticator();
        public Options options = new Options();

        public static class Authenticator {
            public short authenticatorIndex;
            public boolean isSecondFactorOnly;
            public boolean isRoamingAuthenticator;
            public String assertionScheme;
        }

        public static class Options {
            public boolean includeAppId;
        }
    }

    public AuthenticatorCommands(IAuthenticator authenticator, IAuthenticatorKernel kernel) {
        this.kernel = kernel;
    }

    /**
     * FinalChallengeHash: the kernel's digest of the finalChallenge string.
     */
    public byte[] decodeChallenge(String finalChallenge) throws ASMException {
        // The string is hashed as UTF-8 with the kernel's digest, so the hash length depends on
        // that digest.
        return kernel.getDigestMethod().digest(finalChallenge.getBytes(StandardCharsets.UTF_8));
    }

    public AKResponse execute(AKRequest request) throws ASMException {
        // The answer is decoded against the request's own command tag, so a reply to a different
        // command keeps STATUS_ERR_UNKNOWN.
        return decode(request.command, process(encode(request)));
    }

    /**
     * Sends GetInfo and returns the authenticator whose AAID is aaid or oldAaid.
     */
    public AKSettings getSettings(String aaid, String oldAaid) throws ASMException {
        AKRequest request = new AKRequest();
        request.command = TAG_UAFV1_GETINFO_CMD;
        // The raw answer is kept so that its body can be scanned again after decode has checked
        // its header and status.
        byte[] response = process(encode(request));
        if (decode(request.command, response).statusCode != 0) {
            throw new ASMException(ASMError.Error.FAILURE, "GetInfo failed");
        }
        // decode gave status 0, so response holds at least the 4-byte header with the GetInfo
        // answer tag; the scan starts past it.
        ByteBuffer body = ByteBuffer.wrap(response, 4, response.length - 4).order(ByteOrder.LITTLE_ENDIAN);
        // Each pass reads on from where the last one stopped and skips TLVs with other tags. The
        // first entry matching aaid or oldAaid wins.
        for (byte[] entry = next(body, TAG_AUTHENTICATOR_INFO); entry != null; entry = next(body, TAG_AUTHENTICATOR_INFO)) {
            AKSettings settings = parseInfo(entry);
            if (settings.info.aaid != null && (settings.info.aaid.equals(aaid) || settings.info.aaid.equals(oldAaid))) {
                return settings;
            }
        }
        // Also reached when the answer lists no authenticators at all.
        throw new ASMException(ASMError.Error.FAILURE, "No authenticator with AAID " + aaid);
    }

    @Override
    public byte[] encode(AKRequest request) throws ASMException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        switch (request.command) {
            // GetInfo has no body: the whole command is 01 34 00 00, tag 0x3401 and then length 0,
            // low byte first.
            case TAG_UAFV1_GETINFO_CMD:
                break;
            case TAG_UAFV1_REGISTER_CMD:
                put(body, TAG_AUTHENTICATOR_INDEX, new byte[]{request.authenticatorIndex});
                put(body, TAG_APPID, request.appIdBytes);
                put(body, TAG_FINAL_CHALLENGE_HASH, request.challenge);
                put(body, TAG_USERNAME, request.usernameBytes);
                put(body, TAG_ATTESTATION_TYPE, shortBytes(request.attestationType));
                put(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.accessKey);
                put(body, TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                break;
            case TAG_UAFV1_SIGN_CMD:
                put(body, TAG_AUTHENTICATOR_INDEX, new byte[]{request.authenticatorIndex});
                put(body, TAG_APPID, request.appIdBytes);
                put(body, TAG_FINAL_CHALLENGE_HASH, request.challenge);
                put(body, TAG_TRANSACTION_CONTENT, request.transaction);
                put(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.accessKey);
                put(body, TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                if (request.keyHandles != null) {
                    for (byte[] keyHandle : request.keyHandles) {
                        put(body, TAG_KEYHANDLE, keyHandle);
                    }
                }
                put(body, TAG_AAID, request.aaid);
                // The token goes last, after the AAID. This direct write bypasses put's null
                // check, so the test is made here.
                if (request.tcToken != null) {
                    body.write(request.tcToken, 0, request.tcToken.length);
                }
                break;
            case TAG_UAFV1_DEREGISTER_CMD:
                put(body, TAG_AUTHENTICATOR_INDEX, new byte[]{request.authenticatorIndex});
                put(body, TAG_APPID, request.appIdBytes);
                put(body, TAG_KEYID, request.keyHandle);
                put(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.accessKey);
                break;
            case TAG_ADD_AUTHENTICATOR_CMD:
                put(body, TAG_AAID, request.aaid);
                for (byte[] certificate : request.certificates) {
                    put(body, TAG_ATTESTATION_CERT, certificate);
                }
                break;
            default:
                throw new ASMException(ASMError.Error.NOT_SUPPORTED, "AK command " + request.command);
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        // The whole body becomes the value of one outer TLV tagged with the command, so its length
        // must fit the 16-bit length field.
        put(command, request.command, body.toByteArray());
        return command.toByteArray();
    }

    /**
     * An answer that is not one TLV tagged for cmd keeps STATUS_ERR_UNKNOWN.
     */
    @Override
    public AKResponse decode(short cmd, byte[] response) {
        AKResponse akResponse = new AKResponse();
        // Fewer than 4 bytes can't hold the outer tag and length.
        if (response == null || response.length < 4) {
            Logger.e(TAG, "No answer from the authenticator");
            return akResponse;
        }
        ByteBuffer buffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
        short tag = buffer.getShort();
        int length = buffer.getShort() & 0xFFFF;
        // For Sign, 0x3403 + 0x200 means the answer tag must be 0x3603. A declared length longer
        // than the bytes left also rejects the answer.
        if (tag != cmd + RESPONSE_OFFSET || length > buffer.remaining()) {
            Logger.e(TAG, "Unexpected answer to command " + Integer.toHexString(cmd));
            return akResponse;
        }
        // From here on, bytes after the outer TLV are ignored.
        buffer.limit(4 + length);
        if (cmd == TAG_UAFV1_REGISTER_CMD) {
            // Made up front so the assertion and key handle cases below know to fill it.
            akResponse.record = new ASMDatabase.RegistrationRecord();
        }
        // Four bytes are needed for an item's tag and length. A truncated item ends the loop and
        // keeps what was read so far.
        while (buffer.remaining() >= 4) {
            short itemTag = buffer.getShort();
            byte[] value = value(buffer);
            if (value == null) {
                break;
            }
            switch (itemTag) {
                case TAG_STATUS_CODE:
                    // A one-byte status is read unsigned. Otherwise the first two bytes form a
                    // little-endian short, so 01 00 gives 1.
                    akResponse.statusCode = value.length == 1 ? value[0] & 0xFF : ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                    break;
                case TAG_AUTHENTICATOR_ASSERTION:
                    akResponse.assertion = Base64.encodeToString(value, B64);
                    if (akResponse.record != null) {
                        // The KeyID lies three TLV levels deep: registration assertion, then its
                        // key registration data, then KeyID. find passes null through, so a
                        // missing level gives a null keyID.
                        byte[] keyId = find(find(find(value, TAG_UAFV1_REG_ASSERTION), TAG_UAFV1_KRD), TAG_KEYID);
                        akResponse.record.keyID = keyId == null ? null : Base64.encodeToString(keyId, B64);
                    }
                    break;
                case TAG_KEYHANDLE:
                    if (akResponse.record != null) {
                        // Only a Register answer stores the key handle; in other answers the TLV
                        // is skipped.
                        akResponse.record.keyHandle = Base64.encodeToString(value, B64);
                    }
                    break;
                case TAG_USERNAME_AND_KEYHANDLE:
                    byte[] username = find(value, TAG_USERNAME);
                    byte[] keyHandle = find(value, TAG_KEYHANDLE);
                    // An entry lacking either part is dropped instead of being added half filled.
                    if (username != null && keyHandle != null) {
                        akResponse.usernames.add(new IAuthenticator.Username(new String(username, StandardCharsets.UTF_8),
                                Base64.encodeToString(keyHandle, B64), 0));
                    }
                    break;
                default:
                    break;
            }
        }
        return akResponse;
    }

    private byte[] process(byte[] command) throws ASMException {
        // An AuthenticatorException from the kernel is logged and becomes an ASMException; its
        // message is not passed on.
        try {
            return kernel.processRequest(command);
        } catch (AuthenticatorException e) {
            Logger.e(TAG, e);
            throw new ASMException(ASMError.Error.FAILURE, "Authenticator kernel failed");
        }
    }

    private static AKSettings parseInfo(byte[] info) {
        AKSettings settings = new AKSettings();
        // Every authenticator is listed as supporting ASM versions 1.0 and 1.1, whatever its
        // GetInfo says.
        settings.info.asmVersions.add(new Version((short) 1, (short) 0));
        settings.info.asmVersions.add(new Version((short) 1, (short) 1));
        ByteBuffer buffer = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            short tag = buffer.getShort();
            byte[] value = value(buffer);
            if (value == null) {
                break;
            }
            // A second little-endian view of the value, for the fixed-layout fields read below.
            ByteBuffer item = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (tag) {
                case TAG_AUTHENTICATOR_INDEX:
                    settings.info.authenticatorIndex = (short) (value[0] & 0xFF);
                    settings.authenticator.authenticatorIndex = settings.info.authenticatorIndex;
                    break;
                case TAG_AAID:
                    settings.info.aaid = new String(value, StandardCharsets.UTF_8);
                    break;
                case TAG_AUTHENTICATOR_METADATA:
                    // AuthenticatorType, MaxKeyHandles, UserVerification, KeyProtection,
                    // MatcherProtection, TransactionConfirmationDisplay, AuthenticationAlg
                    int type = item.getShort() & 0xFFFF;
                    // Skips the one-byte MaxKeyHandles field. The metadata read here is 2 + 1 + 4
                    // + 2 + 2 + 2 + 2 = 15 bytes, in the listed order.
                    item.get();
                    settings.info.userVerification = item.getInt();
                    settings.info.keyProtection = item.getShort();
                    settings.info.matcherProtection = item.getShort();
                    settings.info.tcDisplay = item.getShort();
                    settings.info.authenticationAlgorithm = item.getShort();
                    // For type 0x21, isSecondFactorOnly and includeAppId are set and
                    // isRoamingAuthenticator is not.
                    settings.info.isSecondFactorOnly = (type & TYPE_SECOND_FACTOR) != 0;
                    settings.info.isRoamingAuthenticator = (type & TYPE_ROAMING) != 0;
                    settings.authenticator.isSecondFactorOnly = settings.info.isSecondFactorOnly;
                    settings.authenticator.isRoamingAuthenticator = settings.info.isRoamingAuthenticator;
                    settings.options.includeAppId = (type & TYPE_EXPECT_APPID) != 0;
                    break;
                case TAG_ASSERTION_SCHEME:
                    settings.info.assertionScheme = new String(value, StandardCharsets.UTF_8);
                    settings.authenticator.assertionScheme = settings.info.assertionScheme;
                    break;
                case TAG_TC_DISPLAY_CONTENT_TYPE:
                    settings.info.tcDisplayContentType = new String(value, StandardCharsets.UTF_8);
                    break;
                case TAG_ATTESTATION_TYPE:
                    // The tag may repeat; each occurrence adds one attestation type, in order.
                    settings.info.attestationTypes.add(item.getShort());
                    break;
                default:
                    break;
            }
        }
        return settings;
    }

    /**
     * The value of the first TLV tagged tag among data's TLVs, or null.
     */
    static byte[] find(byte[] data, short tag) {
        // Searches from the start of data every time. Null data gives null, which lets calls be
        // nested.
        return data == null ? null : next(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), tag);
    }

    /**
     * Reads on to the next TLV tagged tag and returns its value, or null at the end.
     */
    private static byte[] next(ByteBuffer buffer, short tag) {
        // Advances buffer past every TLV it reads, matching or not, so repeated calls walk the
        // data only once.
        while (buffer.remaining() >= 4) {
            short itemTag = buffer.getShort();
            byte[] value = value(buffer);
            if (value == null) {
                return null;
            }
            if (itemTag == tag) {
                return value;
            }
        }
        return null;
    }

    /**
     * Reads a length and that many bytes; null when they run past the end.
     */
    private static byte[] value(ByteBuffer buffer) {
        // The length is two bytes read unsigned, so 0xFFFF means 65535, not -1.
        int length = buffer.getShort() & 0xFFFF;
        if (length > buffer.remaining()) {
            return null;
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    private static void put(ByteArrayOutputStream out, short tag, byte[] value) {
        // Null means the field is not set and writes nothing; an empty array still writes a 4-byte
        // header.
        if (value == null) {
            return;
        }
        // Tag, then length, each low byte first: tag 0x2806 with 5 bytes becomes 06 28 05 00
        // followed by the 5 bytes.
        out.write(tag & 0xFF);
        out.write((tag >> 8) & 0xFF);
        out.write(value.length & 0xFF);
        out.write((value.length >> 8) & 0xFF);
        out.write(value, 0, value.length);
    }

    private static byte[] shortBytes(short value) {
        // Low byte first: 0x0102 becomes 02 01.
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }
}
