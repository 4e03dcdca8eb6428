/*
 * Plugs face verification into AbstractFidoMatcher. It reports the face auth type, support and
 * enrollment through FaceStatusChecker and names FaceActivity as the UI. showUI launches that
 * activity, blocks in lock() until a result is released, then returns matcherResult.
 */
package com.hihonor.fido2.face;

import android.content.Context;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.hihonor.fido2.common.AbstractFidoMatcher;
import com.hihonor.fido2.common.BiometricType;
import com.hihonor.fido2.common.FidoLog;

/**
 * Face id matcher class.
 */
public class FaceIdMatcher extends AbstractFidoMatcher {
    private FaceStatusChecker faceStatusChecker;

    /**
     * Instantiates a new Face id matcher.
     *
     * @param context the context
     */
    public FaceIdMatcher(Context context) {
        super(context);
        faceStatusChecker = new FaceStatusChecker(context);
    }

    @Override
    protected int getAuthType() {
        // Value depends on FACE_ID's position in the enum.
        return BiometricType.FACE_ID.ordinal();
    }

    @Override
    protected Class getUiActivityClass() {
        return FaceActivity.class;
    }

    @Override
    protected String getLogTag() {
        return "FaceMatcher";
    }

    @Override
    public byte[] getUserVerifyToken() {
        // Returns the inherited challenge field rather than a token produced by the activity.
        return challenge;
    }

    @Override
    protected boolean hasEnroll(Context context) {
        return faceStatusChecker.hasEnrolledFace();
    }

    @Override
    public boolean isSupport(Context context) {
        // True only when recognition is supported with secure level 1.
        return faceStatusChecker.isFaceSupported();
    }

    @Override
    public IMatcher.RESULT showUI(String appId, byte[] challenge, boolean isTransaction,
                                  String transactionText, String title) {
        FidoLog.info("FaceMatcher", "showUI, rpId:" + appId + ", isTransaction:" + isTransaction
            + ", transactionText:" + transactionText + ", title:" + title);
        launchUi(appId, challenge, isTransaction, transactionText, title);
        FidoLog.info("FaceMatcher", "lock to wait activity result.");
        lock();
        FidoLog.info("FaceMatcher", "receive activity result, release lock.");
        return matcherResult;
    }
}
