/*
 * Receives the verify activity's result message on the looper it was built with (the main looper
 * when created by launchUi). It decodes the integer code into an IMatcher.RESULT, stores that
 * result, and on success stores the token on the matcher as its challenge. It then unlocks the
 * matcher. setMatcher must be called before any message arrives, or the message is dropped.
 */
package com.hihonor.fido2.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.ak.qsee.matcher.IMatcherResult;

/**
 * handle the result callback message trigger by activity
 */
public class ResultCallbackHandler<T extends AbstractFidoMatcher> extends Handler {
    /**
     * These codes must agree with the ordinals BaseActivity.triggerCallback sends.
     */
    private static final int MATCHER_RESULT_SUCCESS = 0;

    private static final int MATCHER_RESULT_CANCEL = 1;

    private static final int MATCHER_RESULT_MISMATCH = 2;

    private static final int MATCHER_RESULT_TOOMANYATTEMPTS = 3;

    private static final int MATCHER_RESULT_TIMEOUT = 4;

    private T matcher = null;

    public ResultCallbackHandler(Looper looper) {
        super(looper);
    }

    /**
     * Maps a code to a result: 2 becomes MISMATCH, and an unknown code such as 7 becomes
     * ERRORAUTH. unlock runs after every branch, and on success the uvt is stored as the challenge
     * first.
     */
    private void applyResult(IMatcherResult result) {
        switch (result.result) {
            case MATCHER_RESULT_SUCCESS:
                FidoLog.info("ResultCbHandler", "final verify result success, uvt:" + result.uvt);
                matcher.setMatcherResult(IMatcher.RESULT.SUCCESS);
                matcher.setChallenge(result.uvt);
                break;
            case MATCHER_RESULT_CANCEL:
                matcher.setMatcherResult(IMatcher.RESULT.CANCEL);
                FidoLog.warn("ResultCbHandler", "set matcher result:cancel");
                break;
            case MATCHER_RESULT_MISMATCH:
                matcher.setMatcherResult(IMatcher.RESULT.MISMATCH);
                FidoLog.warn("ResultCbHandler", "set matcher result: mismatch");
                break;
            case MATCHER_RESULT_TOOMANYATTEMPTS:
                matcher.setMatcherResult(IMatcher.RESULT.TOOMANYATTEMPTS);
                FidoLog.warn("ResultCbHandler", "set matcher result: too many attempts");
                break;
            case MATCHER_RESULT_TIMEOUT:
                matcher.setMatcherResult(IMatcher.RESULT.TIMEOUT);
                FidoLog.warn("ResultCbHandler", "set matcher result: timeout");
                break;
            default:
                matcher.setMatcherResult(IMatcher.RESULT.ERRORAUTH);
                FidoLog.warn("ResultCbHandler", "set matcher result errorAuth");
                break;
        }
        matcher.unlock();
    }

    private void handleResultMessage(Message msg) {
        // Without a matcher, the message is logged and discarded.
        if (matcher == null) {
            FidoLog.error("ResultCbHandler", "get matcher is null.");
            return;
        }
        if (msg == null) {
            FidoLog.error("ResultCbHandler", "invalid msg,return directly.");
            matcher.setMatcherResult(IMatcher.RESULT.ERRORAUTH);
            return;
        }
        // Only an IMatcherResult payload is decoded; any other object results in ERRORAUTH.
        if (msg.obj instanceof IMatcherResult) {
            applyResult((IMatcherResult)msg.obj);
        } else {
            FidoLog.error("ResultCbHandler", "invalid msg.obj, return directly");
            matcher.setMatcherResult(IMatcher.RESULT.ERRORAUTH);
        }
    }

    public void setMatcher(T matcher) {
        this.matcher = matcher;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        FidoLog.info("ResultCbHandler", "handle message from activity");
        switch (msg.what) {
            // Code 1 matches BaseActivity.MSG_RESULT; other codes are logged and ignored.
            case 1:
                handleResultMessage(msg);
                break;
            default:
                FidoLog.info("ResultCbHandler", "invalid msg code.");
                break;
        }
    }
}
