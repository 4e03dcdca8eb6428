/*
 * Wraps the parent TEE matcher's register and authenticate calls with logging and with begin and
 * end statistics events sent through BigDataReporter. Subclasses supply the authenticator type,
 * the verify activity class and the log tag. launchUi starts that activity and passes it a
 * Messenger backed by a ResultCallbackHandler on the main looper. The activity's answer comes back
 * through setMatcherResult and setChallenge, which write the shared matcherResult and challenge
 * fields. authMode is written at the start of each operation and is read later by reportStep and
 * launchUi.
 */
package com.hihonor.fido2.common;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import com.garletra.fido2.ak.qsee.matcher.AbstractTeeMatcher;
import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;

/**
 * Matcher that launches the verify UI and reports each step
 */
public abstract class AbstractFidoMatcher extends AbstractTeeMatcher {
    /**
     * Sent as the business type of each statistics event and as the "uiType" extra of the verify
     * activity.
     */
    private static final int AUTH_MODE_REGISTRATION = 0;

    private static final int AUTH_MODE_AUTHENTICATION = 1;

    /**
     * Stays -1 until the first register or authenticate call, then keeps the mode of the latest
     * call.
     */
    protected int authMode = -1;

    protected IMatcher.RESULT matcherResult = null;

    protected byte[] challenge;

    public AbstractFidoMatcher(Context context) {
        super(context);
    }

    protected abstract int getAuthType();

    protected abstract Class getUiActivityClass();

    protected abstract String getLogTag();

    /**
     * BEGIN events always carry INVALID and ignore result. END events map result to an
     * AuthOutcome, and every value other than SUCCESS, CANCEL and TIMEOUT counts as FAIL (MISMATCH
     * gives FAIL, for example). Enum ordinals are what gets reported, so reordering StepPhase or
     * AuthOutcome changes the reported numbers.
     */
    private void reportStep(StepPhase step, IMatcher.RESULT result) {
        AuthOutcome outcome = AuthOutcome.INVALID;
        if (step == StepPhase.BEGIN) {
            BigDataReporter.reportEvent(mContext, authMode, getAuthType(), step.ordinal(), outcome.ordinal());
            return;
        }

        // For END, result must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (result) {
            case SUCCESS:
                outcome = AuthOutcome.SUCCESS;
                break;
            case CANCEL:
                outcome = AuthOutcome.CANCEL;
                break;
            case TIMEOUT:
                outcome = AuthOutcome.TIMEOUT;
                break;
            default:
                outcome = AuthOutcome.FAIL;
                break;
        }
        BigDataReporter.reportEvent(mContext, authMode, getAuthType(), step.ordinal(), outcome.ordinal());
    }

    @Override
    public IMatcher.RESULT authenticate(Context context, PublicKeyCredentialRequestOptions options, byte[] exts)
            throws AkException {
        FidoLog.info(getLogTag(), "==== authenticate step begin. ====");
        // Set before reportStep and the parent call so that the event and any verify UI launched
        // during the call see the authentication mode.
        authMode = AUTH_MODE_AUTHENTICATION;
        // reportStep ignores the result argument for BEGIN, so SUCCESS here does not affect the
        // event.
        reportStep(StepPhase.BEGIN, IMatcher.RESULT.SUCCESS);
        IMatcher.RESULT result = super.authenticate(context, options, exts);
        reportStep(StepPhase.END, result);
        FidoLog.info(getLogTag(), "==== auth result:" + result + " ====");
        return result;
    }

    @Override
    public IMatcher.RESULT register(Context context, PublicKeyCredentialCreationOptions options, byte[] exts)
            throws AkException {
        FidoLog.info(getLogTag(), "==== register step begin. ====");
        authMode = AUTH_MODE_REGISTRATION;
        reportStep(StepPhase.BEGIN, IMatcher.RESULT.SUCCESS);
        IMatcher.RESULT result = super.register(context, options, exts);
        reportStep(StepPhase.END, result);
        FidoLog.info(getLogTag(), "==== register result:" + result + " ====");
        return result;
    }

    /**
     * Only logs; no matcher state is changed here.
     */
    @Override
    public void cancel() {
        FidoLog.info(getLogTag(), "matcher execute cancel.");
    }

    protected void setMatcherResult(IMatcher.RESULT result) {
        matcherResult = result;
    }

    protected void setChallenge(byte[] chal) {
        challenge = chal;
    }

    /**
     * The challenge parameter hides the challenge field, so the argument is sent rather than the
     * stored value.
     */
    protected void launchUi(String rpId, byte[] challenge, boolean isTransaction, String transactionText,
            String title) {
        Intent intent = new Intent(mContext, getUiActivityClass());

        // NEW_TASK lets startActivity work from mContext even when it is not an Activity;
        // CLEAR_TASK clears any existing task for the activity first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("rpId", rpId);
        intent.putExtra("finalChallenge", challenge);
        intent.putExtra("isTransaction", isTransaction);
        intent.putExtra("transactionText", transactionText);
        intent.putExtra("title", title);
        intent.putExtra("uiType", authMode);
        // Bound to the main looper, so the activity's result is handled on the main thread,
        // whichever thread called launchUi.
        ResultCallbackHandler msgHandler = new ResultCallbackHandler(Looper.getMainLooper());
        msgHandler.setMatcher(this);
        Messenger messenger = new Messenger(msgHandler);
        intent.putExtra("callback", messenger);
        mContext.startActivity(intent);
    }
}
