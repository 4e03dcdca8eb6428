/*
 * Drives a FIDO2 authenticator over an ITransport and turns its replies into client-side
 * credential responses. process first reads the device info; when that reply has status 0 and an
 * object, it may obtain a PIN token and then dispatches to register, authenticate or reset, and
 * otherwise hands the request to U2FProcessor if that reports a version. Each command goes out as
 * one command byte followed by its CBOR-encoded request, and each reply is decoded and its status
 * byte checked. Calls share state: getAuthenticatorInfo fills authenticatorInfo and
 * supportExtensions, checkPin sets needPin, and convertRequest stores clientDataJson for the
 * matching convertResponse.
 */
package com.garletra.fido2.client.logical;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.NoneAttestationStatement;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.UserVerificationRequirement;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-operation state lives in fields, so an instance handles one operation at a time: a second
 * process call replaces authenticatorInfo, needPin and clientDataJson before the first has
 * converted its reply.
 */
public class Fido2Processor implements ITransport.IConnect {

    private static final String TAG = "Fido2Processor";
    /**
     * Used to build ClientDataProcessor and, for local transports, to reach the credential cache.
     */
    private final Context ctx;
    private final ITransport mTransport;

    /**
     * Holds the PIN exchange state: checkPin calls getSharedSecret then getPinToken on it, and
     * register and authenticate call getPinAuth on it only after that succeeded.
     */
    private ClientPin clientPin = null;
    private ClientDataProcessor clientDataProcessor = null;

    private U2FProcessor u2FProcessor = null;

    /**
     * Device info from the last info reply with status 0; checkPin reads it without a null test,
     * so process fills it through getAuthenticatorInfo first, while checkRk and checkUv treat null
     * as no options.
     */
    private GetInfoObject authenticatorInfo = null;

    /**
     * Extension names the device advertised; while null, no requested extension is forwarded at
     * all.
     */
    private List<String> supportExtensions = null;

    /**
     * Client data bytes whose SHA-256 went into the last request; convertResponse passes these
     * same bytes back, so another convertRequest in between would replace them.
     */
    private byte[] clientDataJson = null;

    /**
     * Supplied by the caller: getPin is asked only when the device enables clientPin without uv,
     * and getCredentialSelect must return an index from 0 to the list size minus one, in the order
     * the device returned the credentials.
     */
    public interface IProcessorCallback {
        String getPin();

        int getCredentialSelect(List<PublicKeyCredentialUserEntity> items);
    }

    private IProcessorCallback mProcessorCallback;

    /**
     * True only after checkPin obtained a PIN token in the current process call; checkPin clears
     * it first.
     */
    private boolean needPin;

    public Fido2Processor(Context ctx, ITransport transport) throws AkException {
        this.ctx = ctx;
        this.mTransport = transport;
        // Registers this object as the transport listener before ClientPin and U2FProcessor are
        // built on the same transport; if init throws, no helper is built.
        transport.init(ctx, this);
        this.clientPin = new ClientPin(mTransport);
        this.clientDataProcessor = new ClientDataProcessor(ctx);
        this.u2FProcessor = new U2FProcessor(mTransport, clientDataProcessor);
    }

    public AuthenticatorAssertionResponse authenticate(PublicKeyCredentialRequestOptions authenticatorInfo) throws AkException {
        Logger.d(TAG, "authenticate operate");

        // Also replaces clientDataJson, which convertResponse below reads back.
        AuthenticatorGetAssertionRequest getAssertionRequest = convertRequest(authenticatorInfo);
        //if specifiy pin
        if (needPin) {
            // pinAuth is computed by ClientPin from the token got in checkPin and this request's
            // clientDataHash, so the hash must already be set by convertRequest.
            getAssertionRequest.pinProtocol = (byte) 0x01;
            getAssertionRequest.pinAuth = clientPin.getPinAuth(getAssertionRequest.clientDataHash);
        }
        // encode
        byte[] reqData;
        try {
            reqData = getAssertionRequest.encode();
        } catch (CborException ex) {
            Logger.d(TAG, "authenticate parameter err", ex);
            throw new AkException((short) 4096);
        }
        // An empty encoding is rejected with the same code as an encoding exception, so command 2
        // is never sent without a payload.
        if (reqData == null || reqData.length == 0) {
            Logger.d(TAG, "authenticate parameter err with data empty");
            throw new AkException((short) 4096);
        }
        //transmit
        byte[] res = sendData((byte) 2, reqData);
        //decode
        AuthenticatorGetAssertionResponse getAssertionResponse = new AuthenticatorGetAssertionResponse();
        try {
            getAssertionResponse.decode(res);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "decode assertion failed", e);
            throw new AkException((short) 16);
        }

        // The status byte, converted by UtilByte, becomes the exception code, so the device's own
        // status reaches the caller.
        if (getAssertionResponse.status != 0) {
            throw new AkException((short) UtilByte.convertByteToInt(getAssertionResponse.status));
        }

        // Worked: a count of 3 makes the loop below run twice, giving rs and items three entries
        // each in device order, at indices 0, 1 and 2.
        if (getAssertionResponse.object.numberOfCredentials > 1) {
            List<PublicKeyCredentialUserEntity> items = new ArrayList<>();
            List<AuthenticatorGetAssertionResponse> rs = new ArrayList<>();
            rs.add(getAssertionResponse);
            items.add(getAssertionResponse.object.user);
            // Only the first reply carries the count.
            int numberOfCredentials = getAssertionResponse.object.numberOfCredentials;
            for (int i = 0; i < numberOfCredentials - 1; i++) {
                // Command 8 takes no parameters.
                byte[] nextResponse = sendData((byte) 8);
                //decode
                getAssertionResponse = new AuthenticatorGetAssertionResponse();
                try {
                    getAssertionResponse.decode(nextResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "decode assertion failed", e);
                    throw new AkException((short) 16);
                }
                if (getAssertionResponse.status != 0) {
                    throw new AkException((short) UtilByte.convertByteToInt(getAssertionResponse.status));
                }
                rs.add(getAssertionResponse);
                items.add(getAssertionResponse.object.user);
            }
            // Without a callback no choice is made and the last reply fetched in the loop is used,
            // not the first.
            if (null != mProcessorCallback) {
                int id = mProcessorCallback.getCredentialSelect(items);
                getAssertionResponse = rs.get(id);
            }
        }
        //convert response
        AuthenticatorAssertionResponse authenticatorAssertionResponse =
                convertResponse(getAssertionRequest, getAssertionResponse);
        Logger.d(TAG, "authenticate end");
        return authenticatorAssertionResponse;
    }

    public void cancel() throws AkException {
        Logger.d(TAG, "cancel operate");
        // Sends the bare command byte 3; the reply is not read, so only an exception from the
        // transport reaches the caller.
        sendData((byte) 3);
        Logger.d(TAG, "cancel end");
    }

    public void checkPin() throws AkException {
        // Cleared first so a device without clientPin leaves no PIN step over from an earlier
        // call.
        needPin = false;
        if (authenticatorInfo.option != null && authenticatorInfo.option.clientPin != null &&  authenticatorInfo.option.clientPin) {
            // When the device also reports uv true, PIN entry is skipped and needPin stays false.
            if (authenticatorInfo.option.uv != null && authenticatorInfo.option.uv)
                return;
            Logger.d(TAG, "verify pin");
            // A PIN is needed but nothing can supply one, so code 51 is thrown before any PIN
            // traffic.
            if ( mProcessorCallback == null )
                throw new AkException((short) 51);
            String pin = mProcessorCallback.getPin();
            // The shared secret must be set up before the PIN token is requested; if either
            // throws, needPin stays false.
            clientPin.getSharedSecret();
            clientPin.getPinToken(pin);
            needPin = true;
        }
    }

    /**
     * Sends a caller-built PIN request as command 6 and returns the decoded reply only on status
     * 0; unlike register and authenticate, a reply that fails to decode is reported as code 4096,
     * not 16.
     */
    public AuthenticatorClientPinResponse clientPin(AuthenticatorClientPinRequest clientPinRequest) throws AkException {
        byte[] req;
        try {
            req = clientPinRequest.encode();
        } catch (CborException ex) {
            Logger.d(TAG, "clientPin parameter err", ex);
            throw new AkException((short) 4096);
        }
        if (req == null || req.length == 0) {
            Logger.d(TAG, "clientPin parameter err with data empty");
            throw new AkException((short) 4096);
        }
        byte[] res = sendData((byte) 6, req);
        AuthenticatorClientPinResponse clientPinResponse = new AuthenticatorClientPinResponse();
        try {
            clientPinResponse.decode(res);
        } catch (CborException ex) {
            ex.printStackTrace();
            throw new AkException((short) 4096);
        }
        if ( clientPinResponse.status != 0)
            throw new AkException((short) UtilByte.convertByteToInt(clientPinResponse.status));
        return clientPinResponse;
    }

    public AuthenticatorGetInfoResponse getInfo() throws AkException {
        Logger.d(TAG, "getinfo operate");
        // decode is called without a try block and the status is not checked here;
        // getAuthenticatorInfo checks it.
        byte[] res = sendData((byte) 4);

        AuthenticatorGetInfoResponse authenticatorInfo = new AuthenticatorGetInfoResponse();
        authenticatorInfo.decode(res);
        Logger.d(TAG, "getinfo end");
        return authenticatorInfo;
    }

    public AuthenticatorResponse process(RequestOptions requestOptions) throws AkException {
        Logger.d(TAG, "process");
        AuthenticatorResponse authenticatorResponse = null;

        // False when the info reply has a nonzero status or no object; the device is then handled
        // by the U2F path.
        boolean isFido2 = getAuthenticatorInfo();
        if (isFido2) {
            Logger.d(TAG, "process fido2");
           // Runs for every FIDO2 request, reset included, so a PIN may be asked for before a
           // reset too.
           checkPin();
            // The three type checks are independent; a type matching none leaves the response
            // null, which is returned as is.
            if (requestOptions instanceof PublicKeyCredentialCreationOptions)
                authenticatorResponse = register((PublicKeyCredentialCreationOptions) requestOptions);
            if (requestOptions instanceof PublicKeyCredentialRequestOptions)
                authenticatorResponse = authenticate((PublicKeyCredentialRequestOptions) requestOptions);
            if (requestOptions instanceof ResetOptions) {
                reset();
                authenticatorResponse = new AuthenticatorResponse();
            }
        } else {
            // Fallback path: U2FProcessor handles the whole request itself; if it reports no
            // version, code 127 is thrown.
            if ( u2FProcessor.getVersion() ) {
                Logger.d(TAG, "process u2f");
                authenticatorResponse = u2FProcessor.process(requestOptions);
            }
            else
                throw new AkException((short) 127);
        }
        // Applied to both paths; it does nothing for a null response or a transport that is not
        // local.
        addNotSupportAk(authenticatorResponse);
        return authenticatorResponse;
    }

    private void addNotSupportAk(AuthenticatorResponse authenticatorResponse) {
        if (authenticatorResponse == null)
            return;
        // Only local transports report unsupported data; a null or empty array leaves the response
        // untouched.
        if (mTransport instanceof AbstractLocalTransport) {
            byte[] nonSupportAk = ((AbstractLocalTransport) mTransport).getNotSupportAk();
            if (nonSupportAk == null || nonSupportAk.length == 0) {
                return;
            }
            Logger.d(TAG, "notSupportAk:" + UtilByte.byte2hex(nonSupportAk));
            authenticatorResponse.setNonSupportAk(nonSupportAk);
        }
    }

    public AuthenticatorAttestationResponse register(PublicKeyCredentialCreationOptions authenticatorInfo) throws AkException {
        Logger.d(TAG, "register operate");

        // May throw code 43 from checkRk or checkUv before anything is sent.
        AuthenticatorMakeCredentialRequest makeCredentialRequest = convertRequest(authenticatorInfo);
        // if pin required, add pin
        if (needPin) {
            // Same PIN steps as in authenticate; pinAuth depends on the clientDataHash just
            // computed.
            makeCredentialRequest.pinProtocol = (byte) 0x01;
            makeCredentialRequest.pinAuth = clientPin.getPinAuth(makeCredentialRequest.clientDataHash);
        }
        byte[] reqData;
        try {
            reqData = makeCredentialRequest.encode();
        } catch (CborException ex) {
            Logger.d(TAG, "register parameter err", ex);
            throw new AkException((short) 4096);
        }
        if (reqData == null || reqData.length == 0) {
            Logger.d(TAG, "register parameter err with data empty");
            throw new AkException((short) 4096);
        }
        // Command byte 1 carries the make-credential request.
        byte[] res = sendData((byte) 1, reqData);
        AuthenticatorMakeCredentialResponse makeCredentialResponse = new AuthenticatorMakeCredentialResponse();
        try {
            makeCredentialResponse.decode(res);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "decode attestationobject failed", e);
            throw new AkException((short) 16);
        }

        if (makeCredentialResponse.status != 0) {
            throw new AkException((short) UtilByte.convertByteToInt(makeCredentialResponse.status));
        }
        // Runs before convertResponse because that encodes the attestation object, so a replaced
        // format and statement end up in the returned response.
        handleAttestationConveyance(makeCredentialResponse, authenticatorInfo.getAttestation());
        //convert response
        AuthenticatorAttestationResponse authenticatorAttestationResponse = convertResponse(makeCredentialResponse);
        // Stores the new credential id only for local transports.
        localCacheSave(authenticatorAttestationResponse);
        Logger.d(TAG, "register end");
        return authenticatorAttestationResponse;
    }

    public void reset() throws AkException {
        Logger.d(TAG, "reset operate");
        // The local cache is cleared only if the command returns without an exception.
        sendData((byte) 7);
        localCacheReset();
        Logger.d(TAG, "reset end");
    }

    public void setmProcessorCallback(IProcessorCallback mProcessorCallback) {
        this.mProcessorCallback = mProcessorCallback;
    }

    private byte[] sendData(byte cmd) throws AkException {
        // A null payload makes the frame a single command byte.
        return sendData(cmd, null);
    }

    private byte[] sendData(byte cmd, byte[] reqData) throws AkException {
        Logger.d(TAG, "sendData operate");
        byte[] reqDataAll;
        // Frames as command byte then payload: command 2 with a 10-byte encoding becomes an
        // 11-byte array starting with 2; a null or empty payload gives a one-byte array.
        if (reqData != null && reqData.length != 0) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(reqData.length + 1);
            byteBuffer.put(cmd);
            byteBuffer.put(reqData);
            reqDataAll = byteBuffer.array();
        } else {
            reqDataAll = new byte[]{cmd};
        }
        byte[] res = sendData(reqDataAll);
        Logger.d(TAG, "sendData end");
        return res;
    }

    //convert request to device format
    private AuthenticatorMakeCredentialRequest convertRequest(PublicKeyCredentialCreationOptions authenticatorInfo) throws AkException {
        // Builds the make-credential request and, as a side effect, replaces clientDataJson; the
        // hash is SHA-256 of the client data string's bytes in the platform default charset, and
        // if SHA-256 is unavailable the method returns null.
        Log.d(TAG, "convertRequest");
        AuthenticatorMakeCredentialRequest makeCredentialRequest = new AuthenticatorMakeCredentialRequest();
        clientDataJson = clientDataProcessor.getClientData(authenticatorInfo).getBytes();
        try {
            makeCredentialRequest.clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            return null;
        }

        // Without selection criteria options stays null, so neither rk nor uv is sent.
        if (authenticatorInfo.getAuthenticatorSelection() != null) {
            makeCredentialRequest.options = new AuthenticatorMakeCredentialRequest.MakeCredentialOption();
            AuthenticatorSelectionCriteria criteria = authenticatorInfo.getAuthenticatorSelection();
            // checkRk sets rk only for a required resident key, and rejects one that the
            // authenticator does not advertise.
            makeCredentialRequest.options.rk = checkRk(criteria.isRequireResidentKey());
            // checkUv maps the requirement to true, false or null, and throws 43 for a required
            // value the device does not report.
            makeCredentialRequest.options.uv = checkUv(criteria.getUserVerification());
        }

        makeCredentialRequest.rp = authenticatorInfo.getRp();

        makeCredentialRequest.user = authenticatorInfo.getUser();
        makeCredentialRequest.pubKeyCredParams = authenticatorInfo.getPubKeyCredParams();
        makeCredentialRequest.excludeList = authenticatorInfo.getExcludeList();

        //convert to another format
        if (supportExtensions != null && authenticatorInfo.getExtensions() != null) {
            // Only supported names with a Boolean, Integer, byte[] or String value are copied.
            // Worked: supported names [x] and requested {x: true, y: 5} give {x: true}; a
            // supported name with a Long or a map value is dropped. The map is created even when
            // nothing gets copied.
            makeCredentialRequest.extensions = new HashMap<>();
            Map<String, Object> extensions = authenticatorInfo.getExtensions();
            Iterator<?> it = extensions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry) it.next();
                String key = entry.getKey();
                Object val = entry.getValue();
                if (supportExtensions.contains(key)) {
                    if (val != null && val instanceof Boolean) {
                        makeCredentialRequest.extensions.put(key, (Boolean) val);
                    }
                    if (val != null && val instanceof Integer) {
                        makeCredentialRequest.extensions.put(key, (Integer) val);
                    }
                    if (val != null && val instanceof byte[]) {
                        makeCredentialRequest.extensions.put(key, (byte[]) val);
                    }
                    if (val != null && val instanceof String) {
                        makeCredentialRequest.extensions.put(key, (String) val);
                    }
                }
            }
        }
        return makeCredentialRequest;
    }

    private byte[] sendData(byte[] reqData) throws AkException {
        Logger.d(TAG, "sendData:" + UtilByte.byte2hex(reqData));
        // The framed bytes go to the transport unchanged and its reply is returned unchanged,
        // after both are logged in hex.
        byte[] res = mTransport.exec("", reqData);
        Logger.d(TAG, "recvData:" + UtilByte.byte2hex(res));
        return res;
    }

    /**
     * Returns true when rk is requested true, else null; throws code 43 when rk is requested true
     * and the authenticator's rk option is absent or false.
     */
    private Boolean checkRk(Boolean rk) throws AkException {
        Boolean res = null;
        if (rk == null)
            return res;
        // A null authenticatorInfo or option counts as rk not supported.
        GetInfoObject.Option option = authenticatorInfo == null ? null : authenticatorInfo.option;
        Boolean authencicatorRk = option == null ? null : option.rk;
        // A request of false also returns null, so rk is left out rather than sent as false.
        if (rk) {
            if (authencicatorRk == null || !authencicatorRk) {
                Logger.d(TAG, "checkRk failed by authencicatorRk not support and request true");
                throw new AkException((short) 43);
            }
            res = true;
        }
        return res;
    }

    private Boolean checkUv(UserVerificationRequirement requirement) throws AkException {
        Boolean res = null;
        // A null requirement gives null, leaving uv out of the request.
        if (requirement == null)
            return res;
        GetInfoObject.Option option = authenticatorInfo == null ? null : authenticatorInfo.option;
        Boolean authencicatorUv = option == null ? null : option.uv;
        // Worked: PREFERRED gives false when the device's uv is absent or false and true when it
        // is true; DISCOURAGED always gives false; REQUIRED gives true or throws 43.
        switch (requirement) {
            case REQUIRED: {
                if (authencicatorUv == null || !authencicatorUv) {
                    Logger.d(TAG, "checkUv failed by authencicatorUv null and request required");
                    throw new AkException((short) 43);
                } else {
                    res = true;
                }
                break;
            }
            case PREFERRED: {
                res = authencicatorUv == null ? false : authencicatorUv;
                break;
            }
            case DISCOURAGED: {
                res = false;
                break;
            }
        }
        return res;
    }


    //convert request to device format
    private AuthenticatorGetAssertionRequest convertRequest(PublicKeyCredentialRequestOptions authenticatorInfo) throws AkException {
        // Assertion counterpart of the make-credential conversion: same hash and clientDataJson
        // side effect, rpId and allowList copied as given, no options set, and extensions filtered
        // the same way.
        Log.d(TAG, "convertRequest");
        AuthenticatorGetAssertionRequest getAssertionRequest = new AuthenticatorGetAssertionRequest();
        clientDataJson = clientDataProcessor.getClientData(authenticatorInfo).getBytes();
        try {
            getAssertionRequest.clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            return null;
        }
        getAssertionRequest.rpId = authenticatorInfo.getRpId();

        getAssertionRequest.allowList = authenticatorInfo.getAllowList();


        //convert to another format
        if (supportExtensions != null && authenticatorInfo.getExtensions() != null) {
            getAssertionRequest.extensions = new HashMap<>();
            Map<String, Object> extensions = authenticatorInfo.getExtensions();
            Iterator<?> it = extensions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry) it.next();
                String key = entry.getKey();
                Object val = entry.getValue();
                if (supportExtensions.contains(key)) {
                    if (val != null && val instanceof Boolean) {
                        getAssertionRequest.extensions.put(key, (Boolean) val);
                    }
                    if (val != null && val instanceof Integer) {
                        getAssertionRequest.extensions.put(key, (Integer) val);
                    }
                    if (val != null && val instanceof byte[]) {
                        getAssertionRequest.extensions.put(key, (byte[]) val);
                    }
                    if (val != null && val instanceof String) {
                        getAssertionRequest.extensions.put(key, (String) val);
                    }
                }
            }
        }
        return getAssertionRequest;
    }

    // convert authenticator response to authenticatorAssertion
    private AuthenticatorAssertionResponse convertResponse(AuthenticatorGetAssertionRequest request, AuthenticatorGetAssertionResponse authenticatorInfo) throws AkException {
        Log.d(TAG, "convertResponse");
        AuthenticatorAssertionResponse authenticatorAssertionResponse;

        // A missing reply object gives a null response rather than an exception.
        if (authenticatorInfo == null || authenticatorInfo.object == null) {
            Log.d(TAG, "convertResponse failed null");
            return null;
        }
        byte[] credentialsid = null;
        // The credential id comes from the reply when present, else from the allow list only if it
        // has exactly one entry; otherwise it stays null and the response is still built.
        if (authenticatorInfo.object.credential != null)
            credentialsid = authenticatorInfo.object.credential.id;
        else if (request.allowList != null && request.allowList.size() == 1)
            credentialsid = request.allowList.get(0).id;
        else {
            Log.d(TAG, "convertResponse failed by credential null");
        }
        try {
            // Uses clientDataJson from the latest convertRequest, which for authenticate is the
            // request built in the same call.
            authenticatorAssertionResponse = new AuthenticatorAssertionResponse(this.clientDataJson, authenticatorInfo.object.authData, authenticatorInfo.object.signature, credentialsid);
        } catch (Exception e) {
            Log.d(TAG, "convertResponse failed by decode!");
            e.printStackTrace();
            throw new AkException((short) 16);
        }
        return authenticatorAssertionResponse;

    }

    // convert authenticator response to authenticatorAttestation
    private AuthenticatorAttestationResponse convertResponse(AuthenticatorMakeCredentialResponse authenticatorInfo) throws AkException {
        Logger.d(TAG, "convertResponse");
        AuthenticatorAttestationResponse authenticatorAttestationResponse;

        if (authenticatorInfo == null || authenticatorInfo.object == null) {
            Log.d(TAG, "convertResponse failed null");
            return null;
        }

        try {
            // A failure while encoding is reported as code 16, the code of a reply that cannot be
            // decoded.
            authenticatorAttestationResponse = new AuthenticatorAttestationResponse(this.clientDataJson, authenticatorInfo.object.encodeServer(), authenticatorInfo.object.authData.getAttData().credentialId);
            // encodeServer is called a second time here only for the log line.
            Logger.d(TAG, "attestationObj:" + Base64.encodeToString(authenticatorInfo.object.encodeServer(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            Logger.d(TAG, "clientDataJson:" + Base64.encodeToString(clientDataJson, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            Logger.d(TAG, "credentialId:" + Base64.encodeToString(authenticatorInfo.object.authData.getAttData().credentialId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            // Sets the separately encoded authenticator data on the response; any exception in
            // this block becomes code 16.
            authenticatorAttestationResponse.setAuthenticatorData(authenticatorInfo.object.authData.encode());
        } catch (Exception e) {
            e.printStackTrace();
            throw new AkException((short) 16);
        }
        return authenticatorAttestationResponse;
    }

    private boolean getAuthenticatorInfo() throws AkException {
        boolean status = false;
        //get authenticator info
        AuthenticatorGetInfoResponse authenticatorInfo = getInfo();
        if (authenticatorInfo == null) {
            Logger.e(TAG, "get authenticator info failed com.garletra.fido2.ak exception");
            throw new AkException((short) 127);
        }
        // On a nonzero status the fields keep whatever a previous call stored and false is
        // returned.
        if (authenticatorInfo != null && authenticatorInfo.status == 0) {
            this.authenticatorInfo = authenticatorInfo.object;
            if (this.authenticatorInfo != null) {
                // Extensions come from the same info object, so requested extensions are filtered
                // against this device.
                supportExtensions = this.authenticatorInfo.extensions;
                status = true;
            } else {
                Logger.e(TAG, "get authenticator info failed by null");
                status = false;
            }
        }
        return status;

    }

    private void handleAttestationConveyance(AuthenticatorMakeCredentialResponse makeCredentialResponse, AttestationConveyancePreference attestationConveyancePreference) {
        Logger.d(TAG, "handleAttestationConveyance");
        if (makeCredentialResponse == null || makeCredentialResponse.status != 0) {
            return;
        }
        if (attestationConveyancePreference == null) {
            return;
        }
        // Only NONE changes the object; every other preference keeps the device's format and
        // statement.
        switch (attestationConveyancePreference) {
            case NONE: {
                Logger.d(TAG, "handleAttestationConveyance none");
                AttestationObject attestationObject = makeCredentialResponse.object;
                if (attestationObject != null) {
                    // The format and statement are replaced in the decoded object itself, so the
                    // encoding done later in convertResponse picks them up.
                    String fmt = "none";
                    attestationObject.fmt = fmt;
                    NoneAttestationStatement attestationStatement = new NoneAttestationStatement();
                    attestationObject.attStmt = attestationStatement;
                }
            }
            break;
        }
    }

    private void localCacheReset() {
        if (mTransport instanceof AbstractLocalTransport) {
            // Removes the cached credential ids for local transports after a device reset.
            Fido2Cache.deleteLocalCache(ctx);
        }
    }

    private void localCacheSave(AuthenticatorAttestationResponse attestationResponse) {
        if (mTransport instanceof AbstractLocalTransport) {
            if (attestationResponse != null && attestationResponse.getCredentialId() != null) {
                // The id is stored as base64 text of its bytes.
                String credentialId = UtilByte.byte2base64(attestationResponse.getCredentialId());
                Fido2Cache.saveLocalCache(ctx, credentialId);
            }
        }
    }

    /**
     * Transport errors and keep-alive messages reported to this listener are ignored; this class
     * acts only on what exec returns or throws.
     */
    @Override
    public void onError(int errorCode, String message) {
        //do nothing
    }

    @Override
    public void onKeeplive(String message) {
        //do nothing
    }

}
