/*
 * Contract for a user-verification step in FIDO2 registration and authentication: each call takes
 * the client options plus raw request bytes and returns a RESULT outcome.
 */
package com.garletra.fido2.ak.qsee.matcher;

import android.content.Context;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;

public interface IMatcher {

    /**
     * Outcome of a verification attempt; AbstractTeeMatcher returns ERRORAUTH when nothing is
     * enrolled.
     */
    public enum RESULT {
        SUCCESS,
        CANCEL,
        MISMATCH,
        TOOMANYATTEMPTS,
        TIMEOUT,
        ERRORAUTH,
    }

    boolean isSupport(Context context);

    RESULT register(Context context, PublicKeyCredentialCreationOptions options, byte[] request) throws AkException;

    RESULT authenticate(Context context, PublicKeyCredentialRequestOptions options, byte[] request) throws AkException;

    byte[] getUserVerifyToken();

    void cancel();
}
