/*
 * Runs a face-authentication dialog and reports its outcome through the inherited callback
 * machinery. onCreate reads the parameters and creates the face manager with a weakly held
 * callback. startFaceAuth then shows the dialog, starts pay-info preparation and authentication
 * one second later, and arms a 30-second timeout. Module events are mapped to IMatcher results and
 * posted to the main handler: success fetches a token, mismatch retries and shakes the icon, and
 * error-auth runs a lockout countdown. A successful transaction swaps to a confirm dialog, and
 * stopMatcher dismisses the dialog and restores any freeform stack hidden before showing it.
 */
package com.hihonor.fido2.face;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.android.widget.HwTextView;
import com.hihonor.android.widget.ImageView;
import com.hihonor.fido2.common.BaseActivity;
import com.hihonor.fido2.common.FidoLog;
import com.hihonor.hnasm.MultiWindowConfig;
import com.hihonor.hnasm.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * Unqualified members used here but not declared, such as mainHandler, taskHandler, uiType,
 * isTransaction and verifyToken, come from BaseActivity.
 */
public class FaceActivity extends BaseActivity {
    private FaceRecognizeManager faceManager = null;
    /**
     * Pre-incremented before every authenticate call, so the first request id is 1001 and each
     * retry gets a new one.
     */
    private int requestCounter = 1000;
    private AlertDialog alertDialog;

    private HwTextView hintView;
    private HwTextView titleText;
    private HwTextView rpIdView;
    private ImageView fingerprintView;
    private RelativeLayout dialogView;
    private LockoutTimer lockoutTimer;
    private FaceStatusChecker faceStatusChecker;
    /**
     * Bounds returned when the freeform stack is hidden; stays null otherwise, and restoring only
     * happens when it is non-null and non-empty.
     */
    private int[] freeformBounds;
    /**
     * Set true at each lockout start so only the first countdown tick is read aloud; the tick
     * clears it.
     */
    private boolean hintAnnounced = true;

    /**
     * Shows the remaining attempts in the error colour and restarts authentication at once; the
     * shake runs even when the restart fails and the result is marked as error.
     */
    private void handleMismatch() {
        FidoLog.info("FaceActivity", "deal face auth mismatch result");
        int mismatchCount = faceManager.getRemainingNum();
        // The count is passed twice, once to choose the plural form and once as the format
        // argument, so 2 remaining attempts picks the plural form and inserts 2.
        String text = getResources().getQuantityString(R.plurals.applock_face_error_try_more,
            mismatchCount, mismatchCount);
        hintView.setTextColor(getThemeColor(android.R.attr.colorError));
        hintView.setText(text);
        hintView.announceForAccessibility(text);
        int ret = startAuthenticate();
        if (ret != 0) {
            FidoLog.warn("FaceActivity", "Start authenticate error in mismatchCase, ret = " + ret);
            setErrorAuthResult();
        }
        shakeView();
    }

    private void handleSuccess() {
        FidoLog.info("FaceActivity", "deal face auth success result.");
        int[] uvtLen = new int[1];
        int[] persistData = new int[8];
        byte[] callerTag = new byte[0];
        // getPayResult fills a 4096-byte buffer and writes the real length into uvtLen[0]; only
        // that many bytes are copied into verifyToken, so a length of 300 gives a 300-byte token,
        // and a length of 0 counts as failure.
        byte[] tmpUvt = new byte[4096];
        int ret = faceManager.getPayResult(persistData, tmpUvt, uvtLen, callerTag);
        if (ret != 0 || uvtLen[0] == 0) {
            FidoLog.warn("FaceActivity", "Start get uvt error, ret = " + ret + ", uvtLen = " + uvtLen[0]);
            setErrorAuthResult();
        } else {
            verifyToken = new byte[uvtLen[0]];
            System.arraycopy(tmpUvt, 0, verifyToken, 0, uvtLen[0]);
            // Cancels the 30-second timeout so a late TIMEOUT cannot replace the success.
            mainHandler.removeCallbacks(timeoutRunnable);
            // The callback fires one second later for registration, or for authentication without
            // a transaction; a transaction instead waits for onConfirmClick.
            if (uiType == 0
                || (uiType == 1 && !isTransaction)) {
                taskHandler.postDelayed(callbackRunnable, 1000L);
            }
            updateSuccessUi();
        }
    }

    /**
     * Holds the activity weakly so the face module cannot keep it alive; once it is collected,
     * events are dropped with an error log.
     */
    private static class FaceCallback implements FaceRecognizeManager.FaceRecognizeCallback {
        private WeakReference<FaceActivity> activityRef;

        public FaceCallback(FaceActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void handleAuthCode(int code) {
            FaceActivity activity;
            if (activityRef.get() == null) {
                FidoLog.error("FaceActivity", "FaceRecognizeCb get activity failed.");
                return;
            }
            activity = activityRef.get();
            // Maps 0 to SUCCESS, 3 to MISMATCH and 8 to ERRORAUTH through postResult; 4, 5 and 30
            // restart authentication without posting a result, and any other code is only logged.
            switch (code) {
                case 0:
                    activity.postResult(IMatcher.RESULT.SUCCESS);
                    break;
                case 3:
                    activity.postResult(IMatcher.RESULT.MISMATCH);
                    break;
                case 8:
                    activity.postResult(IMatcher.RESULT.ERRORAUTH);
                    break;
                case 4:
                case 5:
                case 30:
                    FidoLog.info("FaceActivity", "receive face acquire info code:" + code);
                    activity.startAuthenticate();
                    break;
                default:
                    FidoLog.warn("FaceActivity", "receive face other errCode:" + code);
                    break;
            }
        }

        @Override
        public void onCallbackEvent(int deviceId, int type, int code, int errCode) {
            if (activityRef.get() == null) {
                FidoLog.error("FaceActivity", "FaceRecognizeCb get activity failed.");
                return;
            }
            FaceActivity activity = activityRef.get();
            switch (type) {
                case 2:
                    if (code == 1) {
                        FidoLog.info("FaceActivity", "FaceRecognizeCb receive face auth callback result.");
                        handleAuthCode(errCode);
                    }
                    break;
                case 3:
                    FidoLog.warn("FaceActivity", "FaceRecognizeCb receive TYPE_CALLBACK_REMOVE.");
                    activity.postResult(IMatcher.RESULT.CANCEL);
                    break;
                default:
                    FidoLog.info("FaceActivity", "TYPE:" + type + ",CODE:" + code + ",errCode:" + errCode);
                    break;
            }
        }
    }

    /**
     * Views are built first because the builder takes dialogView. The dialog is not cancelable, so
     * only its buttons close it, and the enroll button appears only for registration (uiType 0)
     * when no face is enrolled.
     */
    private void showAuthDialog() {
        initViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(FaceActivity.this, R.style.DialogTheme)
            .setCancelable(false).setView(dialogView);
        builder.setNegativeButton(R.string.fido_asm_button_cancle,
            (DialogInterface dialog, int num) -> onCancelClick(dialog, num));
        if (uiType == 0 && !faceStatusChecker.hasEnrolledFace()) {
            builder.setPositiveButton(R.string.fido_asm_button_enroll,
                (DialogInterface dialog, int id) -> onEnrollClick(dialog, id));
        }
        saveFreeformStack();
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void saveFreeformStack() {
        int windowMode = ActivityManagerEx.getActivityWindowMode(this);
        // The stack is hidden only when the optimisation flag is on and the window mode is not
        // 102; the returned bounds are kept for restoring.
        if (MultiWindowConfig.multiWindowOptimization && windowMode != 102) {
            freeformBounds = ActivityManagerEx.setFreeformStackVisibility(0,
                new int[0], false);
        }
    }

    /**
     * Runs on the main thread and records the result before branching, so results without a
     * branch, such as CANCEL, are still recorded.
     */
    private void dealFaceAuthResult(final IMatcher.RESULT result) {
        FidoLog.info("FaceActivity", "dealFaceAuthResult begin, result:" + result);
        setOverrideResult(result);
        switch (result) {
            case SUCCESS:
                handleSuccess();
                break;
            case MISMATCH:
                handleMismatch();
                break;
            case ERRORAUTH:
                handleErrorAuth();
                break;
            default:
                FidoLog.info("FaceActivity", "dealFaceAuthResult other situation");
                break;
        }
    }

    private void onCancelClick(DialogInterface dialogInterface, int num) {
        FidoLog.info("FaceActivity", "execute cancel the dialog.");
        checkResultAndFinish();
    }

    /**
     * The current request is finished before the system face-unlock settings screen is opened.
     */
    private void onEnrollClick(DialogInterface dialogInterface, int id) {
        FidoLog.info("FaceActivity", "go and enrolled faceId");
        checkResultAndFinish();
        ComponentName component = new ComponentName("com.android.settings",
            "com.android.settings.facechecker.unlock.FaceUnLockSettingsActivity");
        Intent faceSettingsIntent = new Intent();
        faceSettingsIntent.setComponent(component);
        startActivity(faceSettingsIntent);
    }

    private void finishWithoutAnimation() {
        finish();
        // Passing 0 for both animations after finish suppresses the closing transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Runs on taskHandler one second after startFaceAuth. Pay info with finalChallenge must be
     * prepared before authenticate, and either failing marks the result as error; aaid stays empty
     * if encoding throws.
     */
    private void startAuthTask() {
        FidoLog.info("FaceActivity", "start to run auth task.");
        // prepare pay info
        byte[] aaid = new byte[0];
        try {
            aaid = "0081#0002".getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            FidoLog.error("FaceActivity", "get aaid bytes error");
        }

        byte[] extraInfo = new byte[4];
        // A four-byte extra-info block whose first byte is 1 and whose other bytes are 0.
        extraInfo[0] = 1;
        if (faceManager == null) {
            FidoLog.error("FaceActivity", "start authenticate failed, cause mFaceMgr is null");
            setErrorAuthResult();
            return;
        }
        int ret = faceManager.preparePayInfo(aaid, finalChallenge, extraInfo);
        if (ret != 0) {
            FidoLog.error("FaceActivity", "auth failed, cause prepare pay info failed, ret:" + ret);
            setErrorAuthResult();
            return;
        }

        // invoke auth method
        FidoLog.info("FaceActivity", "invoke authenticate method.");
        ret = faceManager.authenticate(++requestCounter, 3, null);
        if (ret != 0) {
            FidoLog.error("FaceActivity", "invoke face module authenticate method failed, ret:" + ret);
            setErrorAuthResult();
        }
    }

    /**
     * Fires 30 seconds after start unless success, lockout or confirmation removed it; it records
     * TIMEOUT, closes the dialog and triggers the callback.
     */
    private void onAuthTimeout() {
        FidoLog.info("FaceActivity", "auth face timeout.");
        applyMatcherResult(IMatcher.RESULT.TIMEOUT);
        stopMatcher();
        triggerCallback();
    }

    private void onCallbackRunnable() {
        FidoLog.info("FaceActivity", "trigger callback runnable");
        triggerCallback();
    }

    /**
     * Only place a transaction records SUCCESS; the timeout is cancelled and the callback follows
     * one second later.
     */
    private void onConfirmClick(DialogInterface dialogInterface, int id) {
        applyMatcherResult(IMatcher.RESULT.SUCCESS);
        mainHandler.removeCallbacks(timeoutRunnable);
        taskHandler.postDelayed(callbackRunnable, 1000L);
    }

    private void onTransCancelClick(DialogInterface dialogInterface, int num) {
        FidoLog.info("FaceActivity", "showTransConfirmDialog onClick negative btn");
        checkResultAndFinish();
    }

    /**
     * Inflates a fresh layout on each call. The rpId hint is formatted with rpId, or set as the
     * bare string when rpId is empty. Registration without an enrolled face shows the enroll title
     * and hides rpId.
     */
    private void initViews() {
        dialogView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.fido2_normal_dialog, null);
        titleText = dialogView.findViewById(R.id.tv_title);
        hintView = dialogView.findViewById(R.id.tv_hint);
        transactionView = dialogView.findViewById(R.id.tv_transaction);
        hintView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        fingerprintView = dialogView.findViewById(R.id.iv_fingerprint);
        rpIdView = dialogView.findViewById(R.id.tv_rpid);
        fingerprintView.setImageResource(R.drawable.ic_public_face);
        if (!TextUtils.isEmpty(rpId)) {
            CharSequence rpIdText = getString(R.string.fido2_rp_id_hint, rpId);
            rpIdView.setText(rpIdText);
        } else {
            rpIdView.setText(R.string.fido2_rp_id_hint);
        }
        if (uiType == 0) {
            transactionView.setVisibility(View.GONE);
            if (faceStatusChecker.hasEnrolledFace()) {
                setDialogTitle(R.string.fido_asm_title_link_face);
                hintView.setText(R.string.applock_face_camera_hint);
            } else {
                titleText.setText(R.string.fido_asm_title_enroll_face);
                hintView.setText(R.string.fido_asm_text_noFace);
                rpIdView.setVisibility(View.GONE);
            }
        } else if (uiType == 1) {
            hintView.setText(R.string.applock_face_camera_hint);
            setDialogTitle(R.string.fido_asm_title_authenticate_face);
            transactionView.setVisibility(View.GONE);
        } else {
            FidoLog.error("FaceActivity", "invalid mUiType:" + uiType);
        }
    }

    /**
     * Appends the resource string to the inherited title, so a title of "A" and a suffix of "B"
     * give "AB"; nothing happens before titleText is set.
     */
    private void setDialogTitle(int id) {
        String titleSuffix = getResources().getString(id);
        if (titleText != null) {
            titleText.setText(title + titleSuffix);
        }
    }

    /**
     * Reuses the dialogView already shown in the first dialog. A view can have only one parent, so
     * after stopMatcher closes that dialog, the parent's views are removed before the new dialog
     * hosts it.
     */
    private void showTransactionDialog() {
        FidoLog.info("FaceActivity", "show transaction confirm dialog");
        transactionView.setText(transactionText);
        transactionView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        transactionView.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(FaceActivity.this, R.style.DialogTheme)
            .setView(dialogView).setCancelable(false)
            .setPositiveButton(R.string.fido_face_confirm_transaction_button,
                (DialogInterface dialog, int num) -> onConfirmClick(dialog, num))
            .setNegativeButton(R.string.fido_face_cancel_transaction_button,
                (DialogInterface dialog, int num) -> onTransCancelClick(dialog, num));
        saveFreeformStack();
        stopMatcher();
        ((ViewGroup) dialogView.getParent()).removeAllViews();
        AlertDialog alertDlg = builder.create();
        adjustTransactionLines();
        alertDlg.show();
    }

    /**
     * Returns -1 when there is no manager, with the error already recorded; otherwise returns the
     * module's code and leaves handling of non-zero values to the caller.
     */
    private int startAuthenticate() {
        if (faceManager == null) {
            FidoLog.error("FaceActivity", "Start authenticate error, mFAceMgr is null");
            setErrorAuthResult();
            return -1;
        }
        int ret = faceManager.authenticate(++requestCounter, 3, null);
        if (ret != 0) {
            FidoLog.warn("FaceActivity", "Start authenticate error, ret = " + ret);
        }
        return ret;
    }

    /**
     * Moves the icon 25 px either side, 50 ms per pass; 3 repeats in reverse mode give 4 passes,
     * about 200 ms.
     */
    private void shakeView() {
        TranslateAnimation animation = new TranslateAnimation(-25, 25, 0, 0);
        animation.setDuration(50);
        animation.setRepeatCount(3);
        animation.setRepeatMode(Animation.REVERSE);
        fingerprintView.setAnimation(animation);
        animation.start();
    }

    /**
     * Chooses "associated" for registration and "verified" for authentication; any other uiType
     * records an error and leaves the UI unchanged.
     */
    private void updateSuccessUi() {
        FidoLog.info("FaceActivity", "updateSuccessUI begin.");
        int id = R.string.fido_asm_text_associated;
        if (uiType == 0) {
            id = R.string.fido_asm_text_associated;
        } else if (uiType == 1) {
            id = R.string.fido_asm_text_verified;
        } else {
            FidoLog.error("FaceActivity", "updateSuccessUI INVALID uiType");
            setErrorAuthResult();
            return;
        }
        hintView.setTextColor(getThemeColor(android.R.attr.textColorSecondary));
        hintView.setText(id);
        String text = getResources().getString(id);
        hintView.announceForAccessibility(text);
        fingerprintView.setImageResource(R.drawable.ic_public_verify_success);
        // For a transaction, the matcher and override results are cleared so success is not
        // reported before the user confirms; otherwise the negative button (-2) is disabled so
        // cancel cannot race the pending callback.
        if (uiType == 1 && isTransaction) {
            applyMatcherResult(null);
            overrideResult = null;
            showTransactionDialog();
        } else {
            FidoLog.info("FaceActivity", "show register/auth success dialog");
            alertDialog.getButton(-2).setEnabled(false);
        }
    }

    /**
     * Cancels the timeout and counts down the module's remaining lockout time in one-second ticks;
     * when it finishes, the dialog closes and the callback is triggered.
     */
    private void handleErrorAuth() {
        FidoLog.info("FaceActivity", "deal face auth errorAuth result.");
        fingerprintView.setImageResource(R.drawable.ic_public_verify_fail);
        mainHandler.removeCallbacks(timeoutRunnable);
        long lockdownTime = faceManager.getRemainingTime();
        hintAnnounced = true;
        lockoutTimer = new LockoutTimer(lockdownTime, 1000);
        lockoutTimer.start();
    }

    private void postResult(final IMatcher.RESULT result) {
        // Handing results to the main handler keeps every UI update from module callbacks on the
        // main thread.
        mainHandler.post(() -> dealFaceAuthResult(result));
    }

    /**
     * Start face auth.
     */
    protected void startFaceAuth() {
        // The dialog is shown before the module is initialised; authentication starts one second
        // later on taskHandler, and the timeout is armed for 30 seconds on mainHandler.
        FidoLog.info("FaceActivity", "start to auth from face module");
        showAuthDialog();
        int ret = faceManager.init();
        if (ret != 0) {
            FidoLog.error("FaceActivity", "init face module error, ret:" + ret);
            setErrorAuthResult();
        }
        taskHandler.postDelayed(startAuthRunnable, 1000L);
        mainHandler.postDelayed(timeoutRunnable, 30000L);
    }

    @Override
    protected void stopMatcher() {
        // Restores the stack with the saved bounds; the null and isShowing checks let this run
        // when no dialog exists or it is already closed.
        if (MultiWindowConfig.multiWindowOptimization && freeformBounds != null && freeformBounds.length > 0) {
            ActivityManagerEx.setFreeformStackVisibility(0, freeformBounds, true);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onCallbackSent() {
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
        mainHandler.post(() -> finishWithoutAnimation());
    }

    @Override
    protected void initHandlers() {
        // The manager reports to a FaceCallback for this activity, while enrollment checks use a
        // separate FaceStatusChecker.
        super.initHandlers();
        faceManager = new FaceRecognizeManager(FaceActivity.this,
            new FaceCallback(FaceActivity.this));
        faceStatusChecker = new FaceStatusChecker(FaceActivity.this);
    }

    @Override
    protected void prepareUi() {
        if (MultiWindowConfig.multiWindowOptimization && freeformBounds != null && freeformBounds.length > 0) {
            ActivityManagerEx.setFreeformStackVisibility(0, freeformBounds, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager and checker are created before the parameters are read; if reading fails, an
        // error is recorded and no authentication starts.
        super.onCreate(savedInstanceState);
        FidoLog.info("FaceActivity", "onCreate run.");
        setWindowSideMode();
        initHandlers();
        if (!initParamsFromIntent()) {
            FidoLog.error("FaceActivity", "initParamsFromMatcher error.");
            setErrorAuthResult();
            return;
        }
        startFaceAuth();
    }

    @Override
    protected String getLogTag() {
        return "FaceActivity";
    }

    /**
     * Non-static so that ticks can update hintView and the finish can call stopMatcher and
     * triggerCallback.
     */
    private class LockoutTimer extends android.os.CountDownTimer {
        LockoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            stopMatcher();
            triggerCallback();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Truncates to whole seconds, so 29500 ms shows 29.
            int secondCount = (int) (millisUntilFinished / 1000);
            String text = getResources().getQuantityString(R.plurals.applock_face_error_locked,
                secondCount, secondCount);
            if (hintView != null) {
                hintView.setText(text);
            }
            if (hintAnnounced && hintView != null) {
                hintView.announceForAccessibility(text);
                hintAnnounced = false;
            }
        }
    }

    /**
     * Kept as fields so removeCallbacks can cancel the exact instance that was posted.
     */
    private Runnable startAuthRunnable = () -> startAuthTask();

    private Runnable timeoutRunnable = () -> onAuthTimeout();

    private Runnable callbackRunnable = () -> onCallbackRunnable();
}
