/*
 * Base class for transports that run the FIDO2 authenticator on the device itself. It holds the
 * application context and the request options passed to initRequest. hasLocalAuth reads those
 * options, so initRequest must run before it. Subclasses decide whether local use is forced and
 * how well a matcher type is supported.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;

import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.util.List;

public abstract class AbstractLocalTransport implements ITransport {

    protected final Context mContext;

    private static final String TAG = "AbstractLocalTransport";

    /**
     * getNotSupportAk returns this array as it is; nothing in this class assigns it, so it stays
     * null unless a subclass sets it.
     */
    protected byte[] mNotSupportAk = null;

    protected RequestOptions requestOptions;

    public AbstractLocalTransport(Context ctx) {
        mContext = ctx;
    }

    public final byte[] getNotSupportAk() {
        return mNotSupportAk;
    }


    /**
     * Checks whether the first credential of the allow list is cached locally.
     *
     * @param context activity
     * @return boolean
     */
    public boolean hasLocalAuth(Context context) {
        Logger.i(TAG, "hasLocalAuth");
        boolean result = false;
        // With no options yet, or with options that are not assertion options, there is no allow
        // list to check and the result stays false.
        if (null != requestOptions) {
            if (requestOptions instanceof PublicKeyCredentialRequestOptions) {
                PublicKeyCredentialRequestOptions requestOptions = (PublicKeyCredentialRequestOptions) this.requestOptions;
                List<PublicKeyCredentialDescriptor> allowList = requestOptions.getAllowList();
                if (allowList != null && allowList.size() > 0) {
                    for (PublicKeyCredentialDescriptor credentialDescriptor : allowList) {
                        // The cache is queried with the credential id in Base64 form, not with the
                        // raw id bytes.
                        result = Fido2Cache.isLocalCache(context, UtilByte.byte2base64(credentialDescriptor.id));
                        Logger.i(TAG, "hasLocalAuth result:" + result);
                        // only the first entry of the allow list is checked
                        break;
                    }
                }
            }
        }

        return result;
    }

    protected byte[] notSupportAk() {
        return null;
    }

    @Override
    public void init(Context c, IConnect callback) {
    }

    public void initRequest(RequestOptions r) {
        Logger.i(TAG, "initRequest " + r);
        this.requestOptions = r;
    }

    public abstract boolean forceLocal();

    /**
     * KsLocalTransport returns 0 when biometric authentication is usable and 1 otherwise.
     */
    public abstract int support(MatcherType type);
}
