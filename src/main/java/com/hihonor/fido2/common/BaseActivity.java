/*
 * Base for the verify screens. It reads the extras written by AbstractFidoMatcher.launchUi, runs
 * background work on its own handler thread, and sends one result back through the callback
 * Messenger. triggerCallback is guarded by the finished flag, so only its first call sends a
 * message. Back presses, a pause while not finishing, and checkResultAndFinish with no result set
 * all report CANCEL. A non-null overrideResult takes precedence over matcherResult. Subclasses
 * supply stopMatcher, prepareUi, onCallbackSent and getLogTag.
 */
package com.hihonor.fido2.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.ak.qsee.matcher.IMatcherResult;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.android.widget.HwTextView;

/**
 * Base activity of the verify UI, returns the result to the matcher through a messenger
 */
public abstract class BaseActivity extends Activity {
    /**
     * Must equal the message code that ResultCallbackHandler.handleMessage accepts (1).
     */
    private static final int MSG_RESULT = 1;

    /**
     * Fixed scroll threshold in shrinkTextToFit, separate from that method's maxLineCount
     * argument.
     */
    private static final int MAX_LINE_COUNT = 3;

    /**
     * Handler for UI thread
     */
    protected Handler mainHandler;

    /**
     * HandlerThread for background task
     */
    protected HandlerThread taskThread;

    /**
     * Handler for background task
     */
    protected Handler taskHandler;

    /**
     * Read and written only through the synchronized getMatcherResult and applyMatcherResult.
     */
    protected IMatcher.RESULT matcherResult = null;

    /**
     * When non-null, triggerCallback returns this instead of matcherResult.
     */
    protected IMatcher.RESULT overrideResult;

    protected String userId = "";

    protected String title = "";

    protected String rpId;

    /**
     * Sent as uvt; ResultCallbackHandler stores it as the matcher's challenge on success.
     */
    protected byte[] verifyToken;

    protected byte[] finalChallenge;

    protected Messenger callbackMessenger;

    /**
     * Set once triggerCallback runs; after that, later callbacks, back presses and pauses send
     * nothing.
     */
    protected boolean finished;

    protected HwTextView transactionView;

    protected boolean isTransaction;

    protected String transactionText;

    /**
     * The matcher's authMode (0 registration, 1 authentication), or -1 when the extra is missing.
     */
    protected int uiType;

    protected abstract void stopMatcher();

    protected abstract void onCallbackSent();

    protected abstract String getLogTag();

    protected abstract void prepareUi();

    protected synchronized IMatcher.RESULT getMatcherResult() {
        return matcherResult;
    }

    protected IMatcher.RESULT getOverrideResult() {
        return overrideResult;
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so this must run on the UI
     * thread for mainHandler to post there.
     */
    protected void initHandlers() {
        // init main thread handler
        mainHandler = new Handler();
        // init handler thread
        taskThread = new HandlerThread("TaskHandlerThread");
        taskThread.start();
        // getLooper returns null only if the thread is not alive; the fallback keeps taskHandler
        // non-null by running tasks on the current thread.
        if (taskThread.getLooper() != null) {
            taskHandler = new Handler(taskThread.getLooper());
        } else {
            taskHandler = new Handler();
        }
    }

    /**
     * Returns false when there is no intent or no extras, leaving every field unchanged. A
     * non-empty title is wrapped in quotes, so Bank becomes "Bank". callbackMessenger and
     * finalChallenge are null when their extras are absent.
     */
    protected boolean initParamsFromIntent() {
        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            FidoLog.error(getLogTag(), "initParamsFromMatcher ERROR, intent params error.");
            return false;
        }
        isTransaction = intent.getExtras().getBoolean("isTransaction", false);
        transactionText = intent.getExtras().getString("transactionText", "");
        rpId = intent.getExtras().getString("rpId", "");
        title = intent.getExtras().getString("title", "");
        if (!TextUtils.isEmpty(title)) {
            title = "\"" + title + "\"";
        }
        finalChallenge = intent.getExtras().getByteArray("finalChallenge");
        callbackMessenger = intent.getParcelableExtra("callback");
        uiType = intent.getExtras().getInt("uiType", -1);
        return true;
    }

    /**
     * Defaults to CANCEL when no result was recorded, and lets prepareUi run before the result is
     * sent.
     */
    protected void checkResultAndFinish() {
        if (getMatcherResult() == null) {
            // as not set result
            applyMatcherResult(IMatcher.RESULT.CANCEL);
        }

        prepareUi();
        triggerCallback();
    }

    protected void adjustTransactionLines() {
        if (transactionView == null) {
            return;
        }
        // The line count is only known after layout, so a one-shot pre-draw listener checks it.
        // Returning false skips that frame, and removing the listener lets the next frame draw
        // with the new gravity.
        transactionView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int lineCount = transactionView.getLineCount();
                        // scroll directly if lineCount greater than one
                        if (lineCount > 1) {
                            transactionView.setGravity(Gravity.START);
                            transactionView.setMovementMethod(ScrollingMovementMethod.getInstance());
                        }
                        transactionView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
    }

    /**
     * Each pre-draw pass shrinks the text by 1sp (9sp divided by 9) while it has at least
     * maxLineCount lines and is larger than 9sp, then re-registers itself through the recursive
     * call. With a scaled density of 3, the floor is 27px and the step is 3px, so a 48px text goes
     * 45, 42 and so on. Once shrinking stops, text with 3 or more lines is made scrollable.
     */
    protected void shrinkTextToFit(HwTextView textView, final int maxLineCount) {
        if (textView == null) {
            return;
        }
        textView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int lineCount = textView.getLineCount();
                        float size = textView.getTextSize();
                        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f,
                                getResources().getDisplayMetrics());
                        float step = max / 9f;
                        FidoLog.debug(getLogTag(), "onPreDraw: " + textView.getId() + ", lineCount: "
                                + lineCount + ", size: " + size);
                        if (lineCount >= maxLineCount && size > max) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - step);
                            textView.setGravity(Gravity.START);
                            shrinkTextToFit(textView, maxLineCount);
                        } else if (lineCount >= MAX_LINE_COUNT) {
                            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                        } else {
                            FidoLog.debug(getLogTag(), "lineCount is not bigger than MAX_LINE_COUNT");
                        }
                        textView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
    }

    /**
     * The attribute must resolve to a color resource reference, because only tv.resourceId is
     * passed to getColor.
     */
    protected int getThemeColor(int color) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(color, tv, true);
        return getColor(tv.resourceId);
    }

    protected void setWindowSideMode() {
        if (getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        WindowManagerEx.LayoutParamsEx lpe = new WindowManagerEx.LayoutParamsEx(params);
        lpe.setDisplaySideMode(1);
    }

    protected synchronized void applyMatcherResult(IMatcher.RESULT result) {
        matcherResult = result;
    }

    protected void setOverrideResult(IMatcher.RESULT result) {
        overrideResult = result;
    }

    @Override
    public void onBackPressed() {
        // Runs super first; if no result was sent yet, the matcher is stopped and CANCEL is
        // reported.
        super.onBackPressed();
        if (!finished) {
            stopMatcher();
            FidoLog.info(getLogTag(), "Back pressed");
            applyMatcherResult(IMatcher.RESULT.CANCEL);
            triggerCallback();
        } else {
            FidoLog.info(getLogTag(), "UNUSED!!!Back clicked!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (taskHandler != null) {
            // Pending work is dropped before the thread quits, so no queued task runs against the
            // destroyed activity.
            taskHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (taskThread != null) {
            taskThread.quitSafely();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FidoLog.info(getLogTag(), "onPause called");
        // A pause that is not a finish, such as another app coming to the front, counts as a
        // cancel. A pause during finish is left to the path that finished the activity.
        if (!isFinishing() && !finished) {
            stopMatcher();
            FidoLog.info(getLogTag(), "not finishing");
            applyMatcherResult(IMatcher.RESULT.CANCEL);
            triggerCallback();
        }
    }

    protected void setErrorAuthResult() {
        applyMatcherResult(IMatcher.RESULT.ERRORAUTH);
        triggerCallback();
    }

    /**
     * onCallbackSent runs after every attempt, including when the messenger is null or send throws
     * RemoteException.
     */
    private void sendResult(IMatcherResult result) {
        Message msg = Message.obtain();
        msg.what = MSG_RESULT;
        msg.obj = result;
        try {
            if (callbackMessenger != null) {
                callbackMessenger.send(msg);
            } else {
                FidoLog.error(getLogTag(), "messenger is null");
            }
            FidoLog.info(getLogTag(), "triggerCallback ok");
        } catch (RemoteException re) {
            FidoLog.error(getLogTag(), "triggerCallback failed");
        }

        onCallbackSent();
    }

    /**
     * Synchronized together with the finished check, so concurrent callers from the UI and task
     * threads send only one message.
     */
    protected synchronized void triggerCallback() {
        if (finished) {
            FidoLog.info(getLogTag(), "triggerCallback already return");
            return;
        }
        finished = true;

        IMatcher.RESULT resultToReturn = overrideResult != null ? overrideResult : getMatcherResult();
        FidoLog.info(getLogTag(), "trigger callback, result:" + resultToReturn);

        IMatcherResult result = new IMatcherResult();
        // deal with null result, avoid never waiting
        if (resultToReturn == null) {
            // Falling back to ERRORAUTH means a result message is still sent, so the matcher side
            // gets an answer.
            FidoLog.error(getLogTag(), "triggerCallback, mResult is null");
            resultToReturn = IMatcher.RESULT.ERRORAUTH;
        }
        // ResultCallbackHandler decodes this int with its own constants 0 to 4, and any other
        // value becomes ERRORAUTH there.
        result.result = resultToReturn.ordinal();
        result.userId = userId;
        result.uvt = verifyToken;
        sendResult(result);
    }
}
