/*
 * Turns WebAuthn-style registration and assertion options into raw U2F request frames, sends them
 * over an ITransport, and turns the authenticator's replies back into attestation or assertion
 * responses. process dispatches by the options type to register or authenticate. Both hash the
 * client data JSON and the relying party id with SHA-256, and both use checkAuthPolicy to ask the
 * authenticator whether it knows a key handle before acting. Every exchange goes through sendData,
 * the only place the transport is called. The object holds no mutable state, so each call builds
 * its own requests from the options passed in.
 */
package com.garletra.fido2.client.logical;

import android.util.Log;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.usb.HidTransport;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.FidoU2fAttestationStatement;
import com.garletra.fido2.param.authenticator.U2FAuthRequest;
import com.garletra.fido2.param.authenticator.U2FAuthResponse;
import com.garletra.fido2.param.authenticator.U2FRegRequest;
import com.garletra.fido2.param.authenticator.U2FRegResponse;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.UserVerificationRequirement;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class U2FProcessor {
    private static final String TAG = "U2FProcessor";
    private static final String VERSION_U2F = "U2F_V2";
    /**
     * Request headers: the version header is sent alone as a whole frame, the registration header
     * is followed directly by the length field and body, and the auth header gets a control byte
     * and a zero appended at send time.
     */
    private static final byte[] REQUEST_U2F_REG = new byte[]{0, 1, 0, 0};
    private static final byte[] REQUEST_U2F_AUTH = new byte[]{0, 2};
    private static final byte[] REQUEST_U2F_VERSION = new byte[]{0, 3, 0, 0, 0};
    /**
     * Builds the client data JSON whose bytes are hashed into the challenge and also returned
     * unhashed in the responses.
     */
    private final ClientDataProcessor mClientDataProcessor;
    private final ITransport mTransport;

    public U2FProcessor(ITransport transport, ClientDataProcessor clientDataProcessor) {
        this.mTransport = transport;
        this.mClientDataProcessor = clientDataProcessor;
    }

    /**
     * Sends a check-only sign request for one key handle and returns only the raw status word of
     * the decoded reply; callers treat 0x9000 or 0x6985 as meaning the handle is known. It is used
     * both to filter the allow list and to enforce the exclude list, and it lets transport or
     * decoding exceptions propagate.
     */
    private short checkAuthPolicy(byte[] id, byte[] clientData, byte[] rpId) throws AkException {
        Logger.d(TAG, "checkAuthPolicy operate");
        U2FAuthRequest u2FAuthRequest = new U2FAuthRequest();
        // control byte 7: check-only, the key handle is tested without signing
        u2FAuthRequest.control = 7;
        u2FAuthRequest.challenge = clientData;
        u2FAuthRequest.application = rpId;
        u2FAuthRequest.keyHandle = id;
        // encode() runs twice, once for the length and once for the body. The length field is
        // three bytes, a zero then the high and low byte, so a 260-byte body gives 00 01 04; an
        // empty body sends no length field at all.
        int signRequestLen = u2FAuthRequest.encode().length;
        byte[] reqAuthLen = signRequestLen != 0 ? new byte[]{0, (byte) (signRequestLen >> 8), (byte) signRequestLen} : new byte[0];
        byte[] p1 = new byte[]{u2FAuthRequest.control, 0};
        // Frame order is header, control byte and zero, length field, body.
        byte[] send = UtilByte.concat(REQUEST_U2F_AUTH, p1, reqAuthLen, u2FAuthRequest.encode());
        byte[] res = sendData(send);
        U2FAuthResponse response = new U2FAuthResponse();
        response.decode(res);
        Logger.d(TAG, "checkAuthPolicy end");
        return response.status;
    }

    /**
     * Logs request and reply as hex around the single transport call; any AkException from exec
     * reaches the caller unchanged.
     */
    private byte[] sendData(byte[] inData) throws AkException {
        Logger.d(TAG, "sendData:" + UtilByte.byte2hex(inData));
        byte[] outData = this.mTransport.exec("", inData);
        Logger.d(TAG, "recvData:" + UtilByte.byte2hex(outData));
        return outData;
    }

    /**
     * Tries each allow-list credential in order and builds an assertion from a successful
     * signature. The loop does not stop at a success, so when several credentials succeed the
     * response from the last one is returned; if none succeeds AkException 127 is thrown. A null
     * or empty allow list throws 43 before any I/O.
     */
    public AuthenticatorAssertionResponse authenticate(PublicKeyCredentialRequestOptions pkcOptions) throws AkException {
        byte[] clientDataHash;
        Logger.d(TAG, "authenticate operate");
        List<PublicKeyCredentialDescriptor> allowList = pkcOptions.getAllowList();
        if (allowList == null || allowList.size() == 0) {
            Logger.e(TAG, "authenticate failed , allow list is empty");
            throw new AkException((short) 43);
        }
        String clientDatajson = this.mClientDataProcessor.getClientData(pkcOptions);
        // These bytes, in the platform default charset, are both hashed into the challenge and
        // returned as the client data, so the two stay consistent.
        byte[] clientDataArray = clientDatajson.getBytes();
        AuthenticatorAssertionResponse authenticatorAssertionResponse = null;
        try {
            clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataArray);
            Logger.d(TAG, "authenticate clientDataHash finish");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            // Unlike register, a missing SHA-256 here returns null rather than throwing.
            return null;
        }
        byte[] rpIdHash = null;
        try {
            rpIdHash = MessageDigest.getInstance("SHA-256").digest(UtilByte.str2byte(pkcOptions.getRpId()));
            Logger.d(TAG, "authenticate rpIdHash finish");
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            return null;
        }
        for (PublicKeyCredentialDescriptor allow : allowList) {
            Logger.d(TAG, "authenticate credential");
            // Only HidTransport and BleTransport are probed first; with any other transport every
            // credential goes straight to the signing request.
            if ((this.mTransport instanceof HidTransport) || (this.mTransport instanceof BleTransport)) {
                Logger.d(TAG, "authenticate usb,checkpolicy first");
                short checkStatus = checkAuthPolicy(allow.id, clientDataHash, rpIdHash);
                Logger.d(TAG, "authenticate usb,checkpolicy status:" + checkStatus);
                // 0x9000 = success, 0x6985 = user presence required; both mean the key handle is known
                if (checkStatus == (short) 0x9000 || checkStatus == 0x6985) {
                    Logger.d(TAG, "check success , go on this");
                } else {
                    Logger.d(TAG, "check failed , go on next");
                    continue;
                }
            }
            Logger.d(TAG, "begin authenticate");
            U2FAuthRequest u2FAuthRequest = new U2FAuthRequest();
            // Control byte 8 is the real signing attempt; a 0x6B00 reply triggers the fallback
            // below with the same body and length field.
            u2FAuthRequest.control = 8;
            u2FAuthRequest.challenge = clientDataHash;
            u2FAuthRequest.application = rpIdHash;
            u2FAuthRequest.keyHandle = allow.id;
            int signRequestLen = u2FAuthRequest.encode().length;
            byte[] reqAuthLen = signRequestLen == 0 ? new byte[0] : new byte[]{0, (byte) (signRequestLen >> 8), (byte) signRequestLen};
            byte[] p1 = new byte[]{u2FAuthRequest.control, 0};
            byte[] send = UtilByte.concat(REQUEST_U2F_AUTH, p1, reqAuthLen, u2FAuthRequest.encode());
            U2FAuthResponse response = new U2FAuthResponse();
            response.decode(sendData(send));
            Logger.d(TAG, "authenticate result:" + response.status);
            // 0x6B00: retry with control byte 3
            if (response.status == 0x6B00) {
                u2FAuthRequest.control = 3;
                byte[] send2 = UtilByte.concat(REQUEST_U2F_AUTH, new byte[]{3, 0}, reqAuthLen, u2FAuthRequest.encode());
                response = new U2FAuthResponse();
                response.decode(sendData(send2));
                Logger.d(TAG, "authenticate2 result:" + response.status);
                // Resends the identical frame for as long as that status comes back, with no retry
                // limit, so the call blocks until the authenticator answers differently.
                while (response.status == 0x6985) {
                    Logger.d(TAG, "6985 , need process again");
                    response.decode(sendData(send2));
                    Logger.d(TAG, "authenticate2 result again:" + response.toString());
                }
            }
            // A failed status only skips this credential; a result built from an earlier
            // credential is kept.
            if (response.status != (short) 0x9000) {
                Logger.d(TAG, "authenticate failed , go on");
            } else {
                byte up = response.up;
                // Since & binds tighter than |, this equals up & 3: only the two low flag bits of
                // the reply survive, e.g. up = 0x05 gives 0x01. No attested data or extensions go
                // into an assertion.
                AuthenticatorData authenticatorData = new AuthenticatorData(rpIdHash, (byte) (up & 2 | up & 1), response.counter, null, null);
                byte[] authenticatorDataArray;
                try {
                    authenticatorDataArray = authenticatorData.encode();
                } catch (CborException e3) {
                    e3.printStackTrace();
                    Logger.d(TAG, "authenticate failed by cbor");
                    throw new AkException((short) 16);
                }
                // Returns the unhashed client data bytes and echoes the key handle as the
                // credential id.
                authenticatorAssertionResponse = new AuthenticatorAssertionResponse(clientDataArray, authenticatorDataArray, response.signature, allow.id);
            }
        }
        if (authenticatorAssertionResponse == null) {
            Logger.e(TAG, "authenticate failed by all");
            throw new AkException((short) 127);
        }
        Logger.d(TAG, "authenticate end");
        return authenticatorAssertionResponse;
    }

    /**
     * Sends the version frame and returns true only if the reply ends in status 0x9000 and the
     * bytes before it decode as UTF-8 to exactly "U2F_V2"; e.g. "U2F_V2" followed by 90 00 gives
     * true, while a reply under two bytes or with any other ending gives false.
     */
    public boolean getVersion() throws AkException {
        Logger.d(TAG, "getVersion operate");
        byte[] send = REQUEST_U2F_VERSION;
        byte[] res = sendData(send);
        if (res != null && res.length >= 2 && UtilByte.getShortBigEndian(res, res.length - 2) == (short) 0x9000) {
            String version = new String(Arrays.copyOfRange(res, 0, res.length - 2), StandardCharsets.UTF_8);
            Logger.d(TAG, "version:" + version);
            return VERSION_U2F.equals(version);
        }
        Logger.d(TAG, "getVersion end failed");
        return false;
    }

    /**
     * Dispatches on the runtime type of the options; options of neither type yield null.
     */
    public AuthenticatorResponse process(RequestOptions options) throws AkException {
        AuthenticatorResponse response = null;
        if (options instanceof PublicKeyCredentialCreationOptions) {
            response = register((PublicKeyCredentialCreationOptions) options);
        }
        if (options instanceof PublicKeyCredentialRequestOptions) {
            return authenticate((PublicKeyCredentialRequestOptions) options);
        }
        return response;
    }

    /**
     * Checks the creation options against what U2F can do, rejects credentials already on the
     * authenticator, registers a new key pair and packages the reply as a "fido-u2f" attestation
     * object. Requests needing a resident key, requiring user verification, or listing parameters
     * without ES256 throw AkException 43 before any I/O.
     */
    public AuthenticatorAttestationResponse register(PublicKeyCredentialCreationOptions pkcOptions) throws AkException {
        Logger.d(TAG, "register operate");
        if (pkcOptions.getAuthenticatorSelection() != null) {
            Logger.d(TAG, "register operate check selection");
            AuthenticatorSelectionCriteria selectionCriteria = pkcOptions.getAuthenticatorSelection();
            if (selectionCriteria.isRequireResidentKey() != null && selectionCriteria.isRequireResidentKey().booleanValue()) {
                Logger.d(TAG, "register operate check selection failed by resident key");
                throw new AkException((short) 43);
            } else if (selectionCriteria.getUserVerification() != null && selectionCriteria.getUserVerification() == UserVerificationRequirement.REQUIRED) {
                Logger.d(TAG, "register operate check selection failed by uv");
                throw new AkException((short) 43);
            }
        }
        // A null parameter list skips the algorithm check entirely, and registration goes ahead
        // without it.
        if (pkcOptions.getPubKeyCredParams() != null) {
            Logger.d(TAG, "register operate check options");
            List<PublicKeyCredentialParameters> pubKeyCredParams = pkcOptions.getPubKeyCredParams();
            if (pubKeyCredParams != null) {
                Logger.d(TAG, "register operate alg check");
                boolean matchAlg = false;
                for (PublicKeyCredentialParameters algorithm : pubKeyCredParams) {
                    if (algorithm.alg == Algorithm.ES256) {
                        Logger.d(TAG, "register operate alg fit");
                        matchAlg = true;
                        break;
                    }
                }
                if (!matchAlg) {
                    Logger.d(TAG, "register operate alg failed");
                    throw new AkException((short) 43);
                }
            }
        }
        U2FRegRequest u2FRegRequest = new U2FRegRequest();
        String clientDatajson = this.mClientDataProcessor.getClientData(pkcOptions);
        byte[] clientDataArray = clientDatajson.getBytes();
        byte[] clientDataHash = null;
        try {
            // The same hash is kept in clientDataHash for the exclude check, which sends it as the
            // challenge of each check-only request.
            u2FRegRequest.challenge = MessageDigest.getInstance("SHA-256").digest(clientDataArray);
            clientDataHash = u2FRegRequest.challenge;
            Logger.d(TAG, "clientData finish");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            throw new AkException((short) 127);
        }
        byte[] rpIdHash = null;
        try {
            u2FRegRequest.application = MessageDigest.getInstance("SHA-256").digest(UtilByte.str2byte(pkcOptions.getRp().id));
            rpIdHash = u2FRegRequest.application;
            Logger.d(TAG, "rpIdHash finish");
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            throw new AkException((short) 127);
        }
        // Each excluded handle is probed with this registration's own hashes; one known handle
        // aborts with AkException 25 before the registration frame is sent.
        if (pkcOptions.getExcludeList() != null) {
            Logger.d(TAG, "exclude list check");
            List<PublicKeyCredentialDescriptor> excludeList = pkcOptions.getExcludeList();
            if (excludeList != null) {
                for (PublicKeyCredentialDescriptor pkc : excludeList) {
                    Logger.d(TAG, "exclude check");
                    short checkStatus = checkAuthPolicy(pkc.id, clientDataHash, rpIdHash);
                    // the authenticator already knows one of the excluded credentials
                    if (checkStatus == (short) 0x9000 || checkStatus == 0x6985) {
                        Logger.e(TAG, "exclude check failed");
                        throw new AkException((short) 25);
                    }
                }
            }
            Logger.d(TAG, "exclude check finish");
        }
        int regRequestLen = u2FRegRequest.encode().length;
        byte[] reqAuthLen = regRequestLen == 0 ? new byte[0] : new byte[]{0, (byte) (regRequestLen >> 8), (byte) regRequestLen};
        // Unlike the auth frame, no control bytes sit between header and length field.
        byte[] send = UtilByte.concat(REQUEST_U2F_REG, reqAuthLen, u2FRegRequest.encode());
        U2FRegResponse akResponse = new U2FRegResponse();
        akResponse.decode(sendData(send));
        Logger.d(TAG, "recv:" + akResponse.toString());
        // Same unbounded polling as in authenticate: the identical registration frame is resent
        // until user presence is no longer reported as required.
        while (akResponse.status == 0x6985) {
            Logger.d(TAG, "6985 , need process again");
            akResponse.decode(sendData(send));
            Logger.d(TAG, "recv again:" + akResponse.toString());
        }
        if (akResponse.status != (short) 0x9000) {
            Logger.e(TAG, "akResponse is success,status:" + akResponse.status);
            throw new AkException((short) 127);
        }
        byte[] credentialIdArray = akResponse.keyHandle;
        Logger.d(TAG, "credentialId:" + UtilByte.byte2hex(credentialIdArray));
        byte[] userPublicKeyArray = akResponse.userPublicKey;
        // The key must be an uncompressed point: a 0x04 marker, then 32 bytes of x from offset 1
        // and 32 bytes of y from offset 33.
        if (userPublicKeyArray[0] != (byte) 4) {
            Logger.e(TAG, "parse userPublicKey failed,not uncompressed");
            throw new AkException((short) 16);
        }
        byte[] x = new byte[32];
        System.arraycopy(userPublicKeyArray, 1, x, 0, 32);
        byte[] y = new byte[32];
        System.arraycopy(userPublicKeyArray, 33, y, 0, 32);
        EccKey userPublicKey = new EccKey(Algorithm.ES256, x, y);
        // Sixteen zero bytes go in the first argument, ahead of the key handle as credential id
        // and the ES256 key.
        AttestationData attestationData = new AttestationData(new byte[16], credentialIdArray, userPublicKey);
        // Flags 0x41 are user present (0x01) plus attested credential data included (0x40). The
        // counter is 0 because a U2F registration response carries none.
        AuthenticatorData authenticatorData = new AuthenticatorData(rpIdHash, (byte) 0x41, 0, attestationData, null);
        FidoU2fAttestationStatement statement = new FidoU2fAttestationStatement(akResponse.signature, akResponse.attestationCertificate, null);
        AttestationObject attestationObject = new AttestationObject();
        attestationObject.attStmt = statement;
        attestationObject.authData = authenticatorData;
        attestationObject.fmt = "fido-u2f";
        byte[] attestationObjectArray;
        try {
            // encodeServer serialises with CBOR; a CborException becomes AkException 16, the same
            // code used for a bad public key.
            attestationObjectArray = attestationObject.encodeServer();
        } catch (CborException e3) {
            e3.printStackTrace();
            Logger.e(TAG, "attestationObject failed", e3);
            throw new AkException((short) 16);
        }
        // The credential id returned to the caller is the U2F key handle unchanged.
        AuthenticatorAttestationResponse attestationResponse = new AuthenticatorAttestationResponse(clientDataArray, attestationObjectArray, credentialIdArray);
        Logger.d(TAG, "register end");
        return attestationResponse;
    }
}
