/*
 * Local transport that passes raw request bytes to a KsAkProcessor built with the fingerprint
 * descriptor and returns its response; exec ignores the url. It keeps its own copy of the request
 * from initRequest. hasLocalAuth compares allow-list ids with the processor's stored registrations
 * instead of using the base class cache. support reports 0 only when biometrics are usable.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.garletra.fido2.ak.KsAkProcessor;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.android.utils.Logger;

import java.util.Arrays;
import java.util.List;

public class KsLocalTransport extends AbstractLocalTransport {

    private final static String TAG = "LocalTransport";
    private ITransport.IConnect callback;
    /**
     * Kept apart from the base requestOptions; this class's initRequest sets only this field.
     */
    private RequestOptions request;
    private final KsAkProcessor processor;


    public KsLocalTransport(Context ctx) {
        super(ctx);
        processor = new KsAkProcessor(ctx, new FingerprintAuthenticatorDescriptor());
    }

    @Override
    public byte[] exec(String url, byte[] data) {
       return processor.process(data);
    }

    /**
     * Checks whether a credential of the allow list is already registered locally.
     */
    @Override
    public boolean hasLocalAuth(Context context) {
        Logger.d(TAG, "hasLocalAuth");
        List<byte[]> regs = processor.getRegs();
        // With no registrations there can be no match, whatever the allow list holds.
        if (regs == null || regs.size() == 0) {
            Logger.d(TAG, "hasLocalAuth size is null");
            return false;
        }
        // Expects initRequest to have been given assertion options. Any allow-list id that equals
        // a registration byte for byte returns true; for example, allow list [A, B] with
        // registrations [B] matches on B.
        PublicKeyCredentialRequestOptions r = (PublicKeyCredentialRequestOptions) request;
        if (null != r.getAllowList()) {
            for (PublicKeyCredentialDescriptor id : r.getAllowList()) {
                byte[] tmp = id.id;
                for (byte[] setReg : regs) {
                    if (Arrays.equals(setReg, tmp)) {
                        Logger.d(TAG, "hasLocalAuth already reged");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void init(Context c, ITransport.IConnect callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
    }

    @Override
    public void initRequest(RequestOptions r) {
        this.request = r;
    }


    @Override
    public int support(MatcherType type) {

        // Requires API above 23. On 23 and below, or when BiometricManager reports anything other
        // than success, the result is 1.
        if (Build.VERSION.SDK_INT > 23) {
            final BiometricManager biometricManager = BiometricManager.from(mContext);
            /**
             * 判断是否可以使用
             */
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                return 0;
            }

        }
        return 1;
    }

    @Override
    public boolean forceLocal() {
        return false;
    }

}
