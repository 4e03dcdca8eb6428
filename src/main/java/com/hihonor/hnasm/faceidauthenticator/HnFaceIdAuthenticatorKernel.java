package com.hihonor.hnasm.faceidauthenticator;

import android.content.Context;
import android.util.Base64;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.AKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.fido.ca.HnFidoCaJni;
import com.hihonor.hnasm.FidoUtils;
import com.hihonor.hnasm.HnLogger;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

/**
 * Receives request from ASM Core, enforces any internal authenticator rules and forwards messages to the authenticator
 * ta. The return request will be signed by the authenticator ta.
 */
public class HnFaceIdAuthenticatorKernel implements IAuthenticatorKernel {
    private final AKDigestMethod digestMethod;
    private Context context;

    /**
     * Stores the digest method and context of the activity being used.
     *
     * @param context The context of the activity being used
     */
    public HnFaceIdAuthenticatorKernel(Context context) {
        this.context = context;
        this.digestMethod = new AKDigestMethod();
    }

    /**
     * Builds the response from {@code Ta}.
     *
     * @param uafReq  The request from ASM Core.
     * @param uafResp The response from the authenticator.
     * @return Well-formed FIDO message to be passed back to ASM Core.
     */
    protected byte[] buildResponse(byte[] uafReq, byte[] uafResp) {
        return FidoUtils.buildResponse(uafReq, uafResp);
    }

    /**
     * Retrieves the Digest pointer, a third party authentication object that provides cryptographic digest methods to
     * the ASM Core process.
     *
     * @return The Digest pointer in the AuthenticatorKernel class
     */
    @Override
    public IAKDigestMethod getDigestMethod() {
        return digestMethod;
    }

    /**
     * Calls authenticator ta with the appropriate request messages.
     *
     * @param msg The byte array sent from the FIDO protocol engine
     * @return The byte array response sent from the authenticator ta
     */
    @Override
    @SneakyThrows
    public byte[] processRequest(byte[] msg) {
        // AuthenticatorException is a checked exception; @SneakyThrows lets it leave this method
        // even though the signature declares none.
        HnLogger.i(HnLogger.TAG, "face processRequest begin");
        // A request shorter than 2 bytes is rejected with an exception before any face or TA call
        // is made.
        if (msg == null || msg.length < 2) {
            HnLogger.e(HnLogger.TAG, "request is not valid");
            throw new AuthenticatorException();
        }

        // The callback ignores every event; this manager is only used to query the recognition
        // ability.
        FaceRecognizeManager faceRecognizeManager =
                new FaceRecognizeManager(context, new FaceRecognizeManager.FaceRecognizeCallback() {
                    @Override
                    public void onCallbackEvent(int event, int errMsgId, int faceId, int step) {
                    }
                });
        try {
            FaceRecognizeManager.FaceRecognitionAbility faceRecognitionAbility =
                    faceRecognizeManager.getFaceRecognitionAbility();
            // A missing ability, no face support or a secure level other than 1 does not throw;
            // the caller gets a zero-length array instead.
            if (faceRecognitionAbility == null) {
                HnLogger.e(HnLogger.TAG, "Get face recognition ability failed");
                return new byte[0];
            }

            // secure level 1 is required for payment-grade face recognition
            if ((!faceRecognitionAbility.isFaceRecognitionSupport) ||
                    (faceRecognitionAbility.secureLevel != 1)) {
                HnLogger.e(HnLogger.TAG, "face recognition ability not support pay");
                return new byte[0];
            }
        } catch (NoSuchMethodError e) {
            // A framework without getFaceRecognitionAbility raises NoSuchMethodError; it is turned
            // into AuthenticatorException.
            throw new AuthenticatorException();
        }

        // A new JNI object is made per request, so the bio auth type must be set on it before
        // process is called.
        HnFidoCaJni hnFidoCaJni = new HnFidoCaJni(context);
        // bio auth type 1 selects face authentication
        hnFidoCaJni.setBioAuthType(1);

        byte[] rspData = hnFidoCaJni.process(msg);
        // A TA reply shorter than 2 bytes is treated as a failure and throws.
        if (rspData.length < 2) {
            HnLogger.e(HnLogger.TAG, "rspData is not valid");
            throw new AuthenticatorException();
        }

        // The response is assembled from both the original request and the TA reply.
        byte[] rspMsg = buildResponse(msg, rspData);
        // A failure to encode the log text is only logged; the response is still returned.
        try {
            HnLogger.d(HnLogger.TAG,
                    "the response is: " + new String(Base64.encode(rspMsg,
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            HnLogger.e(HnLogger.TAG, "the response data error");
        }

        HnLogger.i(HnLogger.TAG, "call fido ta finished");
        return rspMsg;
    }
}
