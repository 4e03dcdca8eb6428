/*
 * Packs and unpacks the Intent extras shared by Fido2Service and the activity it starts. Requests
 * carry the operation name, a JSON message, a request id and the reply Messenger; responses carry
 * status, request id, version and a JSON response.
 */
package com.garletra.fido2.client;

import android.content.Intent;
import android.os.Messenger;

import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.DelOptions;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.utils.JsonAdapter;
import com.garletra.android.utils.Logger;

/**
 * Intent utility
 */

public class Fido2Intent {
    private static final String TAG = "Fido2Intent";
    /**
     * Extra keys used on both request and response Intents; EXTRA_MESSENGER is also written by
     * Fido2Service.
     */
    protected static final String EXTRA_MSG="message";
    protected static final String EXTRA_MESSENGER="messenge";
    protected static final String EXTRA_OPERATION="operation";
    protected static final String EXTRA_STATUS="status";
    protected static final String EXTRA_REQUEST_ID="requestid";
    protected static final String EXTRA_VERSION_CODE="versionCode";

    /**
     * Values of EXTRA_OPERATION that parseRequest recognises.
     */
    protected static final String OPERATION_REG="reg";
    protected static final String OPERATION_SIGN="sign";
    protected static final String OPERATION_RESET="reset";
    protected static final String OPERATION_DEL="del";
    protected static final String OPERATION_PLATFORM_SUPPORT="platform_support";

    public static Intent makeResponse(int code, AuthenticatorResponse msg,int requestId){
        Intent intent=new Intent();
        // A null response leaves EXTRA_MSG absent, so readers get only status and ids.
        if(msg!=null)
            intent.putExtra(EXTRA_MSG,JsonAdapter.toJson(msg));
        intent.putExtra(EXTRA_REQUEST_ID,requestId);
        intent.putExtra(EXTRA_STATUS,code);
        intent.putExtra(EXTRA_VERSION_CODE,1);
        return intent;
    }

    public static Messenger parseMessenger(Intent intent) {
        // Returns the Messenger that Fido2Service attached, or null when the extra is absent.
        return intent.getParcelableExtra(EXTRA_MESSENGER);
    }

    public static RequestOptions parseRequest(Intent intent) {
        String request=intent.getStringExtra(EXTRA_MSG);
        String operation=intent.getStringExtra(EXTRA_OPERATION);
        try {
            Logger.i(TAG,"message:"+request+" operation:"+operation);
        // A missing operation makes the switch on a null String throw NullPointerException. The
        // catch below turns that into a null return, as it does for JSON parse errors.
        switch(operation){
            // Register and sign parse the JSON message, while reset, delete and platform-support
            // checks ignore it.
            case OPERATION_REG:{
                Logger.d(TAG,"process reg now!");
                return (RequestOptions) JsonAdapter.fromJson(request,PublicKeyCredentialCreationOptions.class);
            }
            case OPERATION_SIGN:{
                Logger.d(TAG,"process sign now!");
                return (RequestOptions) JsonAdapter.fromJson(request,PublicKeyCredentialRequestOptions.class);
            }
            case OPERATION_RESET:{
                Logger.d(TAG,"process reset!");
                return new ResetOptions();
            }
            case OPERATION_DEL:{
                Logger.d(TAG,"process del!");
                return new DelOptions();
            }
            case OPERATION_PLATFORM_SUPPORT:{
                Logger.d(TAG, "process platform check!");
                return new PlatformSupportOptions();
            }
        }
            // Reached only for an operation that matched no case; the method then returns null.
            Logger.d(TAG,"process failed by unknown operation:"+operation);
        }catch(Exception e){
            Logger.e(TAG,"parseRequest failed message:"+request+" operation:"+operation);
        }

        return null;
    }

    public static int parseRequestId(Intent intent){
        // A missing request id reads as 0.
        int requestId=intent.getIntExtra(EXTRA_REQUEST_ID,0);
        test(-1);
        return requestId;
    }

    private static void test(long callingPid) {
    }
}
