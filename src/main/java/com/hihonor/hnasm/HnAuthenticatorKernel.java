package com.hihonor.hnasm;

import android.content.Context;
import android.util.Base64;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.AKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.fido.ca.HnFidoCaJni;

/**
 * @see IAuthenticatorKernel
 */
public class HnAuthenticatorKernel implements IAuthenticatorKernel {
    private Context mContext;
    private final AKDigestMethod digestMethod;
    /**
     * Cache for getFingerTaIndex: Loaded is 0 until the first request, then 1, and Value keeps the
     * index for the life of this kernel.
     */
    private int fingerTaIndexLoaded = 0;
    private int fingerTaIndexValue = 0;

    /**
     * This constructor to init parameters
     *
     * @param context param
     */
    public HnAuthenticatorKernel(Context context) {
        this.mContext = context;
        this.digestMethod = new AKDigestMethod();
    }

    /**
     * Builds the authenticator response from the request and the TA response data
     *
     * @param request request
     * @param rspData rspData
     * @return the response
     */
    protected byte[] buildResponse(byte[] request, byte[] rspData) {
        return FidoUtils.buildResponse(request, rspData);
    }

    @Override
    public IAKDigestMethod getDigestMethod() {
        return this.digestMethod;
    }

    /**
     * Gets the fingerprint TA index: 1 for an in-screen sensor without dual fingerprint support, else 0
     *
     * @return int
     */
    public int getFingerTaIndex() {
        FingerprintManagerEx fingerprintManager = new FingerprintManagerEx(mContext);
        boolean hasFingerprintInScreen = FingerprintManagerEx.hasFingerprintInScreen();
        boolean isSupportDualFingerprint = FingerprintManagerEx.isSupportDualFingerprint();
        return (hasFingerprintInScreen && !isSupportDualFingerprint) ? 1 : 0;
    }

    @Override
    public byte[] processRequest(byte[] request) throws AuthenticatorException {
        HnLogger.i(HnLogger.TAG, "processRequest begin.");
        // buildResponse reads the first two bytes as the version, so a shorter request is rejected
        // here.
        if (request == null || request.length < 2) {
            HnLogger.e(HnLogger.TAG, "request is not valid");
            throw new AuthenticatorException();
        }
        HnFidoCaJni hnfido = new HnFidoCaJni(this.mContext);
        hnfido.setBioAuthType(0);

        // the TA index is looked up once and cached
        if (fingerTaIndexLoaded == 0) {
            fingerTaIndexValue = getFingerTaIndex();
            fingerTaIndexLoaded = 1;
        }

        hnfido.setFingerTaIndex(fingerTaIndexValue);

        byte[] rspData = hnfido.process(request);
        // The first two bytes are the TA status read by buildResponse; a nonzero status also needs
        // the length field at bytes 2 and 3.
        if (rspData.length < 2) {
            HnLogger.e(HnLogger.TAG, "rspData is not valid");
            throw new AuthenticatorException();
        }
        byte[] response = buildResponse(request, rspData);
        // The dump only appears when DEBUG is loggable for the tag.
        HnLogger.d(HnLogger.TAG, "The response: " + new String(Base64.encode(response,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        HnLogger.i(HnLogger.TAG, "call fido ta finished");
        return response;
    }
}
