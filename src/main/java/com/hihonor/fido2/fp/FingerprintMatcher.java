/*
 * Plugs fingerprint verification into the shared matcher base. It names FPTActivity as the UI,
 * reports the fingerprint biometric type and answers support and enrollment checks through
 * FingerprintHelper. showUI starts the activity, blocks in lock() and returns whatever
 * matcherResult holds once that call returns.
 */
package com.hihonor.fido2.fp;

import android.content.Context;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.hihonor.fido2.common.AbstractFidoMatcher;
import com.hihonor.fido2.common.BiometricType;
import com.hihonor.fido2.common.FidoLog;

public class FingerprintMatcher extends AbstractFidoMatcher {

    private final FingerprintHelper fingerprintHelper;

    public FingerprintMatcher(Context context) {
        super(context);
        this.fingerprintHelper = new FingerprintHelper(context);
    }
    @Override
    protected String getLogTag()
    {
        return "FPTMatcher";
    }
    @Override
    protected Class getUiActivityClass() {
        return FPTActivity.class;
    }

    @Override
    protected int getAuthType() {
        return BiometricType.FINGER_PRINT.ordinal();
    }

    @Override
    protected boolean hasEnroll(Context context) {
        return fingerprintHelper.hasEnrolledFingerprint();
    }

    @Override
    public IMatcher.RESULT showUI(String rpId, byte[] finalChallenge, boolean isTransaction, String transactionText,
            String title) {
        FidoLog.info("FPTMatcher","showUI func run, rpId:" + rpId
                + ", isTransaction:" + isTransaction + ", transactionText:" + transactionText + ", title:" + title);
        launchUi(rpId, finalChallenge, isTransaction, transactionText, title);
        this.lock();
        FidoLog.info("FPTMatcher","showUI release lock, result:" + matcherResult);
        return matcherResult;
    }

    @Override
    public boolean isSupport(Context context) {
        return fingerprintHelper.isHardwareDetected();
    }

    @Override
    public byte[] getUserVerifyToken() {
        // Returns the inherited challenge field as the verification token; this class never
        // assigns it.
        FidoLog.info("FPTMatcher","matcher return uvt:" + challenge);
        return challenge;
    }

}
