/*
 * Implements a CTAP2 authenticator whose credentials are Android keystore keys. process reads the
 * command byte and hands the rest to a handler. Each reply starts with a status byte, with CBOR
 * after it only on success, and decode and keystore failures become error bytes rather than
 * exceptions. makeCredential creates a P-256 key under an alias built from a random credential id
 * and stores a JSON Record under the same alias in SpUtils. getAssertion and getNextAssertion read
 * those records, and every signature first passes the descriptor's matcher. getAssertion queues
 * the extra matching credentials so that later getNextAssertion commands answer them one by one.
 */
package com.garletra.fido2.ak;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.garletra.android.utils.Logger;
import com.garletra.fido2.ak.sdk.IAuthenticatorDescriptor;
import com.garletra.fido2.ak.sdk.KeystoreMatcherResult;
import com.garletra.fido2.param.authenticator.AndroidKeyAttestationStatement;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.GetAssertionObject;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.NoneAttestationStatement;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.utils.JsonAdapter;
import com.garletra.fido2.utils.SpUtils;
import com.garletra.fido2.utils.UtilByte;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import co.nstant.in.cbor.CborException;

/**
 * A CTAP2 authenticator over Android's keystore. It takes [command][CBOR] and answers
 * [status][CBOR] for getInfo, makeCredential, getAssertion, getNextAssertion and reset. Each
 * credential is an EC key in AndroidKeyStore that signs only after the descriptor's matcher has
 * verified the user with it; its relying party, user and counter are kept in SpUtils.
 */
public class KsAkProcessor {
    private static final String TAG = "KsAkProcessor";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Keystore aliases and SpUtils keys are this prefix plus the Base64 credential id, so getRegs
     * can recover the ids from the aliases alone.
     */
    private static final String PREFIX = "fido2_ks_";

    /**
     * Command bytes, read from the first byte of each request.
     */
    private static final byte CMD_MAKE_CREDENTIAL = 0x01;
    private static final byte CMD_GET_ASSERTION = 0x02;
    private static final byte CMD_GET_INFO = 0x04;
    private static final byte CMD_RESET = 0x07;
    private static final byte CMD_GET_NEXT_ASSERTION = 0x08;

    /**
     * Status bytes that start every reply; only CTAP2_OK is followed by CBOR.
     */
    private static final byte CTAP2_OK = 0x00;
    private static final byte CTAP1_ERR_INVALID_COMMAND = 0x01;
    private static final byte CTAP2_ERR_INVALID_CBOR = 0x12;
    private static final byte CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;
    private static final byte CTAP2_ERR_UNSUPPORTED_ALGORITHM = 0x26;
    private static final byte CTAP2_ERR_OPERATION_DENIED = 0x27;
    private static final byte CTAP2_ERR_NO_CREDENTIALS = 0x2E;
    private static final byte CTAP2_ERR_NOT_ALLOWED = 0x30;
    private static final byte CTAP1_ERR_OTHER = 0x7F;

    private final Context context;
    private final IAuthenticatorDescriptor descriptor;
    /** What getNextAssertion answers: the credentials left from the last getAssertion. */
    private final Deque<byte[]> nextCredentials = new ArrayDeque<>();
    /**
     * Client data hash of the getAssertion whose leftover credentials are queued; each
     * getNextAssertion signs with it.
     */
    private byte[] nextClientDataHash;

    /** What is kept of a credential besides its key. */
    private static class Record {
        String rpId;
        PublicKeyCredentialUserEntity user;
        /**
         * Signature counter: assertion raises it by one and stores it only after signing succeeds.
         */
        long counter;
    }

    public KsAkProcessor(Context context, IAuthenticatorDescriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
    }

    public byte[] process(byte[] data) {
        // Empty data makes copyOfRange throw an IllegalArgumentException, which the
        // RuntimeException branch answers with CTAP1_ERR_OTHER.
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        try {
            switch (data[0]) {
                case CMD_GET_INFO:
                    return answer(getInfo().encode());
                case CMD_MAKE_CREDENTIAL:
                    return makeCredential(body);
                case CMD_GET_ASSERTION:
                    return getAssertion(body);
                case CMD_GET_NEXT_ASSERTION:
                    // Only credentials queued by the last getAssertion can be answered here, each
                    // with numberOfCredentials 0. With none left, the reply is
                    // CTAP2_ERR_NOT_ALLOWED.
                    return nextCredentials.isEmpty() ? new byte[] {CTAP2_ERR_NOT_ALLOWED}
                            : assertion(nextCredentials.poll(), nextClientDataHash, 0);
                case CMD_RESET:
                    reset();
                    return new byte[] {CTAP2_OK};
                default:
                    return new byte[] {CTAP1_ERR_INVALID_COMMAND};
            }
        } catch (CborException e) {
            Logger.e(TAG, "bad CBOR", e);
            return new byte[] {CTAP2_ERR_INVALID_CBOR};
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.e(TAG, "keystore failed", e);
            return new byte[] {CTAP1_ERR_OTHER};
        }
    }

    /** The ids of the credentials registered here. */
    public List<byte[]> getRegs() {
        List<byte[]> ids = new ArrayList<>();
        try {
            for (String alias : Collections.list(keyStore().aliases())) {
                // Aliases without the prefix are skipped; stripping the prefix leaves the Base64
                // credential id.
                if (alias.startsWith(PREFIX)) {
                    ids.add(UtilByte.base642byte(alias.substring(PREFIX.length())));
                }
            }
        } catch (GeneralSecurityException e) {
            // A keystore failure is only logged, and the ids collected before it, possibly none,
            // are returned.
            Logger.e(TAG, "keystore failed", e);
        }
        return ids;
    }

    private GetInfoObject getInfo() {
        // up is always reported as true; the other options come from the descriptor.
        GetInfoObject info = new GetInfoObject();
        info.versions = Collections.singletonList("FIDO_2_0");
        info.aaguid = descriptor.getAAGUID();
        info.option = new GetInfoObject.Option();
        info.option.plat = descriptor.isPlat();
        info.option.rk = descriptor.getRk();
        info.option.up = true;
        info.option.uv = descriptor.getUv();
        return info;
    }

    private byte[] makeCredential(byte[] body) throws CborException, GeneralSecurityException {
        AuthenticatorMakeCredentialRequest request = new AuthenticatorMakeCredentialRequest();
        request.decode(body);
        // The request is accepted when any offered parameter names the descriptor's algorithm.
        boolean algorithmSupported = false;
        for (PublicKeyCredentialParameters parameters : request.pubKeyCredParams) {
            algorithmSupported |= parameters.alg == descriptor.getAlg();
        }
        if (!algorithmSupported) {
            return new byte[] {CTAP2_ERR_UNSUPPORTED_ALGORITHM};
        }
        // An excluded id counts only if a record exists for it and names the same relying party;
        // unknown ids are ignored.
        if (request.excludeList != null) {
            for (PublicKeyCredentialDescriptor excluded : request.excludeList) {
                Record record = record(excluded.id);
                if (record != null && record.rpId.equals(request.rp.id)) {
                    return new byte[] {CTAP2_ERR_CREDENTIAL_EXCLUDED};
                }
            }
        }
        // 32 random bytes serve as the credential id and, Base64-encoded after the prefix, as the
        // key alias.
        byte[] credentialId = new byte[32];
        new SecureRandom().nextBytes(credentialId);
        String alias = PREFIX + UtilByte.byte2base64(credentialId);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        // The key can only sign, with SHA-256 on P-256, and needs user authentication whenever the
        // descriptor claims user verification.
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(descriptor.getUv())
                .build());
        ECPublicKey publicKey = (ECPublicKey) generator.generateKeyPair().getPublic();
        EccKey credentialKey = new EccKey(descriptor.getAlg(), coordinate(publicKey.getW().getAffineX()),
                coordinate(publicKey.getW().getAffineY()));
        // Registration authData holds the RP id hash, UP (and UV) plus AT flags, counter 0, and
        // the AAGUID, id and public key.
        AuthenticatorData authData = new AuthenticatorData(sha256(request.rp.id), (byte) (flags() | AuthenticatorData.FLAG_AT), 0,
                new AttestationData(descriptor.getAAGUID(), credentialId, credentialKey), null);

        // The new key signs authData followed by clientDataHash, which needs the matcher to verify
        // the user first. The same signature goes into the android-key statement.
        byte[] signature = sign(alias, request.rp.id, authData.encode(), request.clientDataHash);
        if (signature == null) {
            // Deleting the key on denial keeps getRegs from listing a key that has no record.
            keyStore().deleteEntry(alias);
            return new byte[] {CTAP2_ERR_OPERATION_DENIED};
        }
        // The record is written only once signing has succeeded, and its counter starts at 0.
        Record record = new Record();
        record.rpId = request.rp.id;
        record.user = request.user;
        SpUtils.putString(context, alias, JsonAdapter.toJson(record));

        AttestationObject attestation = new AttestationObject();
        attestation.authData = authData;
        if (descriptor.supportAttestation()) {
            attestation.fmt = "android-key";
            // encoded returns null when the keystore holds no chain for the alias.
            attestation.attStmt = new AndroidKeyAttestationStatement(descriptor.getAlg(), signature,
                    encoded(keyStore().getCertificateChain(alias)));
        } else {
            attestation.fmt = "none";
            attestation.attStmt = new NoneAttestationStatement();
        }
        return answer(attestation.encode());
    }

    private byte[] getAssertion(byte[] body) throws CborException, GeneralSecurityException {
        AuthenticatorGetAssertionRequest request = new AuthenticatorGetAssertionRequest();
        request.decode(body);
        List<byte[]> credentials = new ArrayList<>();
        // With an allowList, only ids that have a record for this RP are used, in list order.
        // Without one, resident credentials are found by scanning the keystore, and only when the
        // descriptor supports resident keys.
        if (request.allowList != null && !request.allowList.isEmpty()) {
            for (PublicKeyCredentialDescriptor allowed : request.allowList) {
                Record record = record(allowed.id);
                if (record != null && record.rpId.equals(request.rpId)) {
                    credentials.add(allowed.id);
                }
            }
        } else if (descriptor.getRk()) {
            for (byte[] id : getRegs()) {
                if (request.rpId.equals(record(id).rpId)) {
                    credentials.add(id);
                }
            }
        }
        if (credentials.isEmpty()) {
            return new byte[] {CTAP2_ERR_NO_CREDENTIALS};
        }
        // A queue left by an earlier getAssertion is dropped first.
        nextCredentials.clear();
        // With no allowList and three matching credentials, count is 3: the first is answered now
        // with numberOfCredentials 3 and two are queued. With an allowList, count is 1, nothing is
        // queued and numberOfCredentials is 0.
        int count = request.allowList == null || request.allowList.isEmpty() ? credentials.size() : 1;
        nextCredentials.addAll(credentials.subList(1, count));
        nextClientDataHash = request.clientDataHash;
        return assertion(credentials.get(0), request.clientDataHash, count > 1 ? count : 0);
    }

    /** Signs an assertion with the credential once the user is verified. */
    private byte[] assertion(byte[] credentialId, byte[] clientDataHash, int numberOfCredentials)
            throws CborException, GeneralSecurityException {
        String alias = PREFIX + UtilByte.byte2base64(credentialId);
        // The record is reloaded for every call, so the counter rises from the stored value. For
        // example, with 5 stored, authData carries 6, and 6 is saved only if signing succeeds.
        Record record = record(credentialId);
        record.counter++;
        byte[] authData = new AuthenticatorData(sha256(record.rpId), flags(), record.counter, null, null).encode();
        byte[] signature = sign(alias, record.rpId, authData, clientDataHash);
        if (signature == null) {
            // A denial also empties the queue, so a following getNextAssertion gets
            // CTAP2_ERR_NOT_ALLOWED.
            nextCredentials.clear();
            return new byte[] {CTAP2_ERR_OPERATION_DENIED};
        }
        SpUtils.putString(context, alias, JsonAdapter.toJson(record));
        GetAssertionObject assertion = new GetAssertionObject();
        assertion.credential = new PublicKeyCredentialDescriptor();
        assertion.credential.id = credentialId;
        assertion.authData = authData;
        assertion.signature = signature;
        assertion.user = record.user;
        assertion.numberOfCredentials = numberOfCredentials;
        return answer(assertion.encode());
    }

    /** authData ‖ clientDataHash signed with the key, or null when the user is not verified. */
    private byte[] sign(String alias, String tip, byte[] authData, byte[] clientDataHash) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // initSign comes before the matcher because the matcher verifies the user with this
        // initialized Signature. tip is the RP id at both call sites.
        signature.initSign((PrivateKey) keyStore().getKey(alias, null));
        KeystoreMatcherResult verified = descriptor.getMatcher().verify(context, signature, tip);
        // Any result other than 0 counts as not verified.
        if (verified.result != 0) {
            Logger.d(TAG, "user not verified: " + verified.result);
            return null;
        }
        signature.update(authData);
        signature.update(clientDataHash);
        return signature.sign();
    }

    private void reset() throws GeneralSecurityException {
        // Removes the key and the record of every registered credential.
        for (byte[] id : getRegs()) {
            String alias = PREFIX + UtilByte.byte2base64(id);
            keyStore().deleteEntry(alias);
            SpUtils.delete(context, alias);
        }
        nextCredentials.clear();
    }

    private Record record(byte[] credentialId) {
        String json = SpUtils.getString(context, PREFIX + UtilByte.byte2base64(credentialId), null);
        return json == null ? null : (Record) JsonAdapter.fromJson(json, Record.class);
    }

    private byte flags() {
        return (byte) (AuthenticatorData.FLAG_UP | (descriptor.getUv() ? AuthenticatorData.FLAG_UV : 0));
    }

    private static KeyStore keyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        try {
            // AndroidKeyStore must be loaded before use. Its IOException is rethrown as
            // GeneralSecurityException so that callers handle a single type.
            keyStore.load(null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        return keyStore;
    }

    private static byte[] answer(byte[] cbor) {
        return UtilByte.concat(new byte[] {CTAP2_OK}, cbor);
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        // RP id hash: SHA-256 over the UTF-8 bytes of the id.
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** 32 bytes, big-endian. */
    private static byte[] coordinate(BigInteger value) {
        // toByteArray is two's complement, so a coordinate with its top bit set gives 33 bytes
        // with a leading 0, and a small one gives fewer than 32. Right-aligning the last min(32,
        // length) bytes handles both cases: 33 bytes lose the first byte, and 31 bytes land at
        // offset 1 behind a zero.
        byte[] bytes = value.toByteArray();
        byte[] coordinate = new byte[32];
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, coordinate, 32 - length, length);
        return coordinate;
    }

    private static List<byte[]> encoded(Certificate[] chain) throws GeneralSecurityException {
        if (chain == null) {
            return null;
        }
        List<byte[]> encoded = new ArrayList<>();
        for (Certificate certificate : chain) {
            encoded.add(certificate.getEncoded());
        }
        return encoded;
    }
}
