/*
 * Turns FIDO2 register and authenticate calls into one user-verification prompt. Each call strips
 * the leading operation byte from the request and CBOR-decodes the rest to get the client data
 * hash. It then pulls prompt details from the options' extensions and hands them to the subclass's
 * showUI, whose RESULT it returns. Authentication first needs hasEnroll to report an enrollment;
 * otherwise it returns ERRORAUTH without decoding anything. lock and unlock form a one-shot
 * handshake on a private monitor, so one thread can wait until another signals, such as a showUI
 * that waits for its prompt to finish.
 */
package com.garletra.fido2.ak.qsee.matcher;

import android.content.Context;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.ak.qsee.utils.CertTrans;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.util.Map;

public abstract class AbstractTeeMatcher implements IMatcher {
    private static final String TAG = "AbstractTeeMatcher";
    public final Context mContext;

    private final Object lockObject = new Object();

    /** Set by unlock and taken by lock, guarded by lockObject. */
    private boolean unlocked = false;

    public AbstractTeeMatcher(Context context) {
        mContext = context;
    }

    protected abstract boolean hasEnroll(Context context);

    /**
     * Drops byte 0 and copies the rest, so 5 bytes in give bytes 1..4 out. A zero-length array
     * makes the new array size -1 and throws NegativeArraySizeException.
     */
    private byte[] removeOperationType(byte[] data) {
        byte[] requestData = new byte[data.length - 1];
        System.arraycopy(data, 1, requestData, 0, requestData.length);
        return requestData;
    }

    @Override
    public RESULT authenticate(Context context, PublicKeyCredentialRequestOptions options, byte[] request) throws AkException {
        Logger.d(TAG, "authenticate start");
        // Uses the stored mContext, not the context argument, for the enrollment check.
        if (!hasEnroll(mContext)) {
            Logger.d(TAG, "No Enrolled Fingerprints");
            return RESULT.ERRORAUTH;
        }

        boolean isTxConfirm = false;
        String transcation = null;
        String rpAlias = null;
        Map<String, Object> extensions = options.getExtensions();
        if (extensions != null) {
            // GMCert holds Base64 CBOR, and CertTrans supplies whether to confirm a transaction,
            // its text and the RP alias. Its parse failures surface as AkException.
            if (extensions.containsKey("GMCert")) {
                String extension = (String) extensions.get("GMCert");
                byte[] extensionBytes = UtilByte.base642byte(extension);
                CertTrans certTrans = CertTrans.getCertTrans(extensionBytes);
                isTxConfirm = certTrans.isTransaction();
                transcation = certTrans.getTransactionText();
                rpAlias = certTrans.getRpAlias();
            }
            // Checked after GMCert, so txAuthSimple forces confirmation and replaces any GMCert
            // transaction text, while a GMCert alias stays.
            if (extensions.containsKey("txAuthSimple")) {
                isTxConfirm = true;
                transcation = (String) extensions.get("txAuthSimple");
            }
        }

        AuthenticatorGetAssertionRequest getAssertionRequest = new AuthenticatorGetAssertionRequest();
        try {
            getAssertionRequest.decode(removeOperationType(request));
        } catch (CborException e) {
            Logger.e(TAG, "decode request error", e);
            // Malformed CBOR is reported as AkException with code 16, the same code CertTrans uses
            // for its parse failures.
            throw new AkException((short) 16);
        }
        RESULT result = showUI(options.getRpId(), getAssertionRequest.clientDataHash, isTxConfirm, transcation, rpAlias);
        return result;
    }

    @Override
    public RESULT register(Context context, PublicKeyCredentialCreationOptions options, byte[] request) throws AkException {
        Logger.d(TAG, "register start");
        AuthenticatorMakeCredentialRequest makeCredentialRequest = new AuthenticatorMakeCredentialRequest();
        try {
            makeCredentialRequest.decode(removeOperationType(request));
        } catch (CborException e) {
            Logger.e(TAG, "decode request error", e);
            throw new AkException((short) 16);
        }
        String rpAlias = null;
        Map<String, Object> extensions = options.getExtensions();
        if (extensions != null) {
            if (extensions.containsKey("GMCert")) {
                String extension = (String) extensions.get("GMCert");
                byte[] extensionBytes = UtilByte.base642byte(extension);
                CertTrans certTrans = CertTrans.getCertTrans(extensionBytes);
                rpAlias = certTrans.getRpAlias();
            }
        }
        // Registration never asks to confirm a transaction; only the RP alias may come from
        // GMCert.
        RESULT result = showUI(options.getRp().id, makeCredentialRequest.clientDataHash, false, null, rpAlias);
        return result;
    }

    public abstract RESULT showUI(String rpId, byte[] clientDataHash, boolean isTxConfirm, String transcation,String rpName);


    /**
     * Blocks the calling thread until {@link #unlock()} is called
     */
    public void lock() {
        // An unlock that came before this call is remembered, and a spurious wakeup waits on.
        Logger.d(TAG, "lock lockObject:" + lockObject);
        synchronized (lockObject) {
            try {
                while (!unlocked) {
                    lockObject.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, yet the flag is still cleared below and lock
                // returns as if unlocked.
                e.printStackTrace();
            }
            // Consumes the signal so the next lock blocks until a fresh unlock.
            unlocked = false;
        }
    }

    /**
     * Wakes up the thread waiting in {@link #lock()}
     */
    public synchronized void unlock() {
        Logger.d(TAG, "unlock lockObject:" + lockObject);
        synchronized (lockObject) {
            unlocked = true;
            // notify wakes a single waiter; with several threads in lock, the one that wakes
            // clears the flag and the rest keep waiting for later unlocks.
            lockObject.notify();
        }
    }

}
