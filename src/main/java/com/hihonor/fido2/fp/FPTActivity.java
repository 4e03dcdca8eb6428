/*
 * Drives one fingerprint verification. onCreate reads the request parameters, then
 * startVerification shows either an enrollment prompt (no fingerprint enrolled) or a fingerprint
 * dialog, starts the sensor check through FingerprintHelper and arms a 30-second timeout. Results
 * arrive on two paths. FingerprintCallback turns framework callbacks into RESULT values for
 * onResult, which records the outcome and updates the dialog. UvtListener stores the returned user
 * id and token and fills in a result only if none is recorded yet. Success, cancel, lockout expiry
 * and timeout each end in triggerCallback, and the overridden onCallbackSent hook dismisses the
 * dialog and finishes without animation. For an in-screen sensor, the dialog window is placed so
 * the fingerprint icon sits over the sensor, using density ratios from system properties and the
 * sensor position from the fingerprint manager.
 */
package com.hihonor.fido2.fp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garletra.fido2.ak.qsee.matcher.IMatcher.RESULT;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.widget.HwTextView;
import com.hihonor.android.widget.ImageView;
import com.hihonor.fido2.common.BaseActivity;
import com.hihonor.fido2.common.FidoLog;
import com.hihonor.hnasm.MultiWindowConfig;
import com.hihonor.hnasm.R;

import java.lang.ref.WeakReference;

public class FPTActivity extends BaseActivity {
    private static final String TAG = "FPTActivity";

    /**
     * Receives the user id and verification token from the fingerprint module. It holds the
     * activity only weakly, so a callback that arrives after the activity is gone is logged and
     * dropped instead of keeping the activity alive.
     */
    private static class UvtListener implements FingerprintManagerEx.AuthenticatorListener {
        private WeakReference<FPTActivity> activityRef = null;

        public UvtListener(FPTActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onIsUserIDValidResult(boolean isUserIDValid) {
        }


        @Override
        public void onUserVerificationResult(int result, byte[] userId, byte[] uvt) {
            FidoLog.info(TAG, "receive uvt from fp module");
            FPTActivity activity = activityRef.get();
            if (activity == null) {
                FidoLog.error(TAG, "FptAuthListener, get fptActivity error.");
                return;
            }
            if (userId != null) {
                // The id is Base64-encoded before it is handed to the activity.
                activity.resetUserId(Base64.encodeToString(userId, Base64.DEFAULT));
            } else {
                FidoLog.error(TAG, "userId is null.");
            }
            if (uvt != null) {
                activity.setUvt(uvt);
            } else {
                FidoLog.error(TAG, "UVT is null.");
            }
            // Fills in the override result only when none is recorded yet, so an earlier outcome is kept.
            // Code 1 maps to SUCCESS, 0 to MISMATCH, and any other code to ERRORAUTH.
            if (activity.getOverrideResult() == null) {
                if (result == 0) {
                    activity.setOverrideResult(RESULT.MISMATCH);
                } else if (result == 1) {
                    activity.setOverrideResult(RESULT.SUCCESS);
                } else {
                    activity.setOverrideResult(RESULT.ERRORAUTH);
                }
            }
        }
    }

    /**
     * Maps framework authentication callbacks onto RESULT values for onResult. Both the helper and
     * the activity are held weakly, and each callback returns early when a referent it needs has
     * been cleared.
     */
    private static class FingerprintCallback extends FingerprintManager.AuthenticationCallback{
        private WeakReference<FingerprintHelper> matcherRef = null;
        private WeakReference<FPTActivity> activityRef = null;

        public FingerprintCallback(FingerprintHelper fpHelper, FPTActivity activity) {
            matcherRef = new WeakReference<>(fpHelper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            FidoLog.info(TAG, "onAuthenticationError: errorCode = " + errMsgId + ", errString = " + errString);
            FPTActivity activity = activityRef.get();
            if(activity == null)
            {
                FidoLog.error(TAG, "FptAuthCallback get acticity failed.");
                return;
            }
            // Only lockout and cancellation end the attempt here: lockout becomes ERRORAUTH, which
            // starts the lock countdown, and cancellation becomes CANCEL. Any other error code is
            // only logged, so the dialog keeps waiting with the timeout still armed.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                activity.onResult(RESULT.ERRORAUTH);
            } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                activity.onResult(RESULT.CANCEL);
            } else {
                FidoLog.warn(TAG, "the errCode no need to deal.");
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {}

        @Override
        public void onAuthenticationFailed() {
            FidoLog.info(TAG, "fingerprint authentication failed");
            FingerprintHelper matcher = matcherRef.get();
            FPTActivity activity = activityRef.get();
            if (matcher == null || activity == null) {
                FidoLog.error(TAG, "on AuthenticationFailed, invalid params.");
                return;
            }
            // A failed touch is reported as MISMATCH only while attempts remain. When the count is
            // 0, nothing is reported here, so the outcome then depends on onAuthenticationError
            // (where a lockout maps to ERRORAUTH) or on the timeout.
            if (matcher.getRemainingCount() != 0) {
                FidoLog.info(TAG, "fingerprint authentication failed, remaining:" + matcher.getRemainingCount());
                activity.onResult(RESULT.MISMATCH);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            FidoLog.info(TAG, "fingerprint authentication succeeded");
            FPTActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onResult(RESULT.SUCCESS);
        }
    }

    /**
     * Counts down the remaining lockout and refreshes the hint on each tick. On finish it stops
     * the matcher and sends the result, so a lockout ends the session once the lock time runs out.
     * It is an inner class because it uses the activity's views and methods.
     */
    private class LockCountDownTimer extends CountDownTimer {

        public LockCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            stopMatcher();
            triggerCallback();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are taken by truncation: 4999 ms left gives 4, and that same number
            // picks the plural form and fills the text.
            int lockTime = (int) (millisUntilFinished / 1000L);
            String errorText = getResources().getQuantityString(
                    R.plurals.applock_fingerprint_error_locked, lockTime, lockTime);
            if (hintText != null) {
                hintText.setText(errorText);
            }
            if (fingerprintIcon != null) {
                fingerprintIcon.setContentDescription(errorText);
            }
            // updateErrorAuthUi sets announcePending, so only the first tick after a lockout is
            // spoken to accessibility services; later ticks change the text silently.
            if (announcePending && hintText != null) {
                hintText.announceForAccessibility(errorText);
                announcePending = false;
            }
        }
    }

    private AlertDialog fpDialog = null;

    private AlertDialog normalDialog = null;

    private FingerprintHelper fingerprintHelper;

    private RelativeLayout fpDialogView;
    private RelativeLayout normalDialogView;
    private boolean announcePending;

    private HwTextView titleText;
    private ImageView fingerprintIcon;
    private HwTextView hintText;
    private HwTextView rpIdText;
    private ImageView closeButton;

    private Bitmap fingerprintBitmap;
    private Bitmap cachedBitmap;
    private LockCountDownTimer lockTimer;

    /**
     * Ratio of logical to physical density, used to scale icon sizes and bar heights. It is set by
     * computeDensityScales and is 0 until then.
     */
    private float uiScale = 0;
    /**
     * Ratio of the realdpi property to physical density, applied to the hardware sensor
     * coordinates.
     */
    private float positionScale = 0;
    /**
     * Decor height and dialog view height from the last layout pass. updateDialogPosition uses
     * them to skip unchanged layouts, and getFingerprintYOffset uses their difference for an
     * upper-part sensor.
     */
    private int lastWindowHeight;
    private int lastViewHeight;
    /**
     * State returned when freeform stacks are hidden; prepareUi passes it back to show them again.
     */
    private int[] freeformState;

    /**
     * Posted 30 s after the sensor check starts. onResult removes it for any result other than
     * MISMATCH or CANCEL.
     */
    private Runnable timeoutRunnable;

    /**
     * Re-runs window positioning on every global layout of the fingerprint icon. It is registered
     * only for an upper-part sensor, in setupFpDialogLayout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> updateDialogPosition();

    /**
     * Used only when the sensor is in the upper part of the screen. The close button gives way to
     * a dialog Cancel button, the icon's bottom margin is zeroed, and positioning is tied to
     * layout passes, since the offset there needs measured heights. Requires bindViews to have run
     * first.
     */
    private void setupFpDialogLayout(AlertDialog.Builder fpDialogBuilder) {
        fpDialogBuilder.setNegativeButton(
                R.string.fido_asm_button_cancle,
                (dialog, which) -> onCancelButtonClick(dialog, which));
        closeButton.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = fingerprintIcon.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
            marginLayoutParams.bottomMargin = 0;
            fingerprintIcon.setLayoutParams(marginLayoutParams);
        }
        fingerprintIcon.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Returns the dialog's y offset from the bottom of the screen so the icon lands over the
     * sensor, or -1 when the hardware position has four or fewer entries. Example: entries 1 and 3
     * are 2300 and 2500, positionScale is 1, the icon is 200 px and the inset is 100 px. The
     * center is 2400 + 100 = 2500, adding the inset gives 2600, and a 2800 px screen yields 200.
     */
    private int getFingerprintYOffset() {
        int[] startBottom = FingerprintManagerEx.getHardwarePosition();
        int statusBarHeight = getActionBarHeight();
        int fingerprintViewHeight = (int) (getResources().getDimensionPixelSize(
                R.dimen.ud_finger_print_view_height) * uiScale + 0.5F);
        if (startBottom.length <= 1
                || startBottom.length <= 3) {
            FidoLog.error(TAG, "FP_START_POSITION or FP_END_POSITION is out of bound");
            return -1;
        }
        int center;
        if (isSensorInUpperPart()) {
            center = (int) ((startBottom[1]
                    + startBottom[3]) * 0.5F
                    * positionScale + fingerprintViewHeight * 0.5F);
            // For an upper-part sensor, the inset is the window height minus the dialog view
            // height from the last layout pass, not the theme bar height; both are 0 before the
            // first pass.
            statusBarHeight = lastWindowHeight - lastViewHeight;
        } else {
            center = (int) ((startBottom[1]
                    + startBottom[3]) * 0.5F
                    * positionScale + fingerprintViewHeight * 0.5F);
        }

        int centerFromTop = center + statusBarHeight;

        int yOffset = getScreenHeight() - centerFromTop;
        return yOffset;
    }

    /**
     * Reads densities from system properties, each falling back to the one before it, so with only
     * the base value set both ratios are 1. Example: logical 640 and dpi 480 with realdpi unset
     * give uiScale 640/480 ≈ 1.33 and positionScale 1. A physical density of 0 records an error
     * result and leaves both scales unchanged.
     */
    private void computeDensityScales() {
        int defaultLogicalDensity = SystemPropertiesEx.getInt("ro.sf.lcd_density", 640);
        int logicalDensity = SystemPropertiesEx.getInt("ro.sf.real_lcd_density", defaultLogicalDensity);
        int physicalDensity = SystemPropertiesEx.getInt("persist.sys.dpi", logicalDensity);
        if (physicalDensity == 0) {
            setErrorAuthResult();
            return;
        }
        uiScale = logicalDensity * 1.f / physicalDensity;
        positionScale = SystemPropertiesEx.getInt("persist.sys.realdpi", physicalDensity)
                * 1.f / physicalDensity;
    }

    /**
     * The order of steps matters here. Scales are computed before views are sized, views are bound
     * before setupFpDialogLayout touches them, and the dialog is created before applyFpViewSize
     * writes its window attributes.
     */
    private void showFpDialog() {
        FidoLog.info(TAG, "draw dialog according device fp position begin.");

        computeDensityScales();
        prepareFpDialogViews();

        AlertDialog.Builder fpDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setCancelable(true);

        if (isSensorInUpperPart()) {
            setupFpDialogLayout(fpDialogBuilder);
        } else {
            // For a lower-part or non-in-screen sensor, the title announcement is posted with a
            // 300 ms delay, so it runs after this method has shown the dialog.
            mainHandler.postDelayed(()-> announceTitle(), 300L);
        }

        fpDialog = fpDialogBuilder.create();
        Window dialogWindow = fpDialog.getWindow();
        dialogWindow.setDimAmount(0.6f); //背景灰度
        fpDialog.setView(fpDialogView, 0, 0, 0, 0);
        // Icon sizing and the first placement apply only to in-screen sensors; other dialogs keep
        // the default window position.
        if(fingerprintHelper.isInScreenSensor())
        {
            applyFpViewSize();
        }
        updateFreeformState();

        fpDialog.setOnCancelListener(dialog -> {
            onDialogCancel(dialog);
        });

        closeButton.setOnClickListener(view -> onCloseClick(view));

        // Immersive flags are applied only when the platform config reports a navigation bar. A
        // missing resource id (0) counts as no bar.
        int navigationBarId = getResources().getIdentifier(
                "config_showNavigationBar", "bool", "android");
        boolean isNavigationBarShow = navigationBarId != 0 && getResources().getBoolean(navigationBarId);
        if (isNavigationBarShow) {
            final View dialogDecorView = fpDialog.getWindow().getDecorView();
            hideNavigationBar(dialogDecorView);
        }

        fpDialog.show();
    }

    /**
     * Prompts the user to enroll a fingerprint. It is shown only for uiType 0; any other type logs
     * and returns with no dialog, while startVerification still starts the sensor check and the
     * timeout. Back presses and outside touches cannot dismiss it.
     */
    private void showNormalDialog() {
        FidoLog.info(TAG, "draw normal dialog");
        if (uiType != 0) {
            FidoLog.error(TAG, "INVALID uiType.");
            return;
        }

        prepareNormalDialogViews();
        final ImageView fpImage = (ImageView) findViewById(R.id.iv_fingerprint);

        AlertDialog.Builder normalDialogBuilder = new AlertDialog.Builder(
                this, R.style.DialogTheme).setCancelable(false);
        DialogInterface.OnClickListener positiveListenerNormal =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FidoLog.info(TAG, "jump to the setting Activity and enroll the fingerprint");
                checkResultAndFinish();
                final ComponentName componentName = new ComponentName("com.android.settings",
                        "com.android.settings.fingerprint.FingerprintSettingsActivity");
                final Intent fpsIntent = new Intent();
                fpsIntent.setComponent(componentName);
                startActivity(fpsIntent);
            }
        };
        normalDialogBuilder.setPositiveButton(R.string.fido_asm_button_enroll, positiveListenerNormal);

        DialogInterface.OnClickListener nagetiveListenerNormal = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FidoLog.info(TAG, "dialog negative btn on click");
                checkResultAndFinish();
            }
        };
        normalDialogBuilder.setNegativeButton(R.string.fido_asm_button_cancle, nagetiveListenerNormal);
        updateFreeformState();
        normalDialog = normalDialogBuilder.create();
        normalDialog.setView(normalDialogView);
        Window dialogWindow = normalDialog.getWindow();
        dialogWindow.setDimAmount(0.6f);
        normalDialog.show();
    }

    /**
     * Uses the real display size, which includes the system bar areas, so offsets are measured
     * against the full panel height.
     */
    private int getScreenHeight() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenPoint = new Point();
        display.getRealSize(screenPoint);
        return screenPoint.y;
    }

    /**
     * Resolves a theme attribute by numeric id to a dimension resource, then scales the value by
     * uiScale and rounds half up: 96 px at a scale of 1.33 gives 128.
     */
    private int getActionBarHeight() {
        TypedValue optValue = new TypedValue();
        int attrResId = 33620184;
        getTheme().resolveAttribute(attrResId, optValue, true);
        int optValResId = optValue.resourceId;
        return (int) (getResources().getDimensionPixelSize(optValResId) * uiScale + 0.5F);
    }

    /**
     * When multi-window optimization is on and the window mode is not 102, freeform stacks are
     * hidden and the returned state is kept so that prepareUi can restore it.
     */
    private void updateFreeformState() {
        int windowMode = ActivityManagerEx.getActivityWindowMode(this);
        if(MultiWindowConfig.multiWindowOptimization && windowMode != 102)
        {
            freeformState = ActivityManagerEx.setFreeformStackVisibility(0, new int[]{}, false);
        }
    }

    private void hideNavigationBar(View dialogDecorView) {
        int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        dialogDecorView.setSystemUiVisibility(option);
    }

    /**
     * Upper part means the midpoint of hardware position entries 1 and 3 is at or above 75% of the
     * aps_init_height setting (2880 if unset). With 2880 the threshold is 2160, so a midpoint of
     * 2500 counts as lower and 1200 as upper. Always false without an in-screen sensor.
     */
    private boolean isSensorInUpperPart(){
        if(!fingerprintHelper.isInScreenSensor())
        {
            return false;
        }
        int[] startBottom = FingerprintManagerEx.getHardwarePosition();
        int defaultHeight = 2880;
        int screenHeight = Settings.Global.getInt(getContentResolver(),
                "aps_init_height", defaultHeight);
        if ((startBottom[1]
                + startBottom[3]) * 0.5F >
                screenHeight * 0.75F) {
            return false;
        }
        return true;
    }

    private void onCancelButtonClick(DialogInterface dialog, int whichButton) {
        FidoLog.info(TAG, "fp cancel button on click.");
        checkResultAndFinish();
    }

    private void announceTitle()
    {
        titleText.announceForAccessibility(titleText.getText());
    }
    private void onDialogCancel(DialogInterface dialog) {
        FidoLog.info(TAG, "dialog on cancel.");
        checkResultAndFinish();
    }

    private void onCloseClick(View v) {
        FidoLog.info(TAG, "click dialog close button.");
        checkResultAndFinish();
    }
    /**
     * Passing 0, 0 right after finish removes the exit transition.
     */
    private void finishWithoutAnimation()
    {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns at once when the decor and view heights match the cached pair. The cache is updated
     * before the offset is computed because getFingerprintYOffset reads it for an upper-part
     * sensor.
     */
    private void updateDialogPosition() {
        final int curHeight = fpDialog.getWindow().getDecorView().getHeight();
        final int viewHeight = fpDialogView.getHeight();
        if (lastWindowHeight == curHeight && viewHeight == lastViewHeight) {
            return;
        }
        lastWindowHeight = curHeight;
        lastViewHeight = viewHeight;

        int yOffset = getFingerprintYOffset();
        // -1 means the sensor position could not be used, so the window keeps its current
        // placement.
        if(yOffset == -1)
        {
            return;
        }

        WindowManager.LayoutParams attributes = fpDialog.getWindow().getAttributes();
        attributes.y = yOffset;
        // With bottom gravity, y counts up from the bottom edge, which matches how
        // getFingerprintYOffset measures its result.
        attributes.gravity = Gravity.BOTTOM;
        fpDialog.getWindow().setAttributes(attributes);
    }

    private void triggerSuccessCallback()
    {
        FidoLog.info(TAG, "SUCCESS to triggerCallback.");
        triggerCallback();
    }

    /**
     * Sizes the icon from dimension resources scaled by uiScale, then places the window the same
     * way updateDialogPosition does. It runs once while the dialog is being built, before any
     * layout pass has cached heights.
     */
    private void applyFpViewSize() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fingerprintIcon.getLayoutParams();
        int finalWidth = (int) (getResources().getDimensionPixelSize(R.dimen.ud_finger_print_view_width) * uiScale
                + 0.5F);
        params.width = finalWidth;
        int finalHeight =(int) (getResources().getDimensionPixelSize(R.dimen.ud_finger_print_view_height)
                * uiScale + 0.5F);
        params.height = finalHeight;
        fingerprintIcon.setLayoutParams(params);
        fingerprintIcon.setImageResource(R.drawable.ic_public_fingerprint_ud);

        int yOffset = getFingerprintYOffset();
        if(yOffset == -1)
        {
            return;
        }

        WindowManager.LayoutParams attributes = fpDialog.getWindow().getAttributes();
        attributes.y = yOffset;
        attributes.gravity = Gravity.BOTTOM;
        fpDialog.getWindow().setAttributes(attributes);
    }

    /**
     * Shared by both dialog layouts, so each layout must contain all of these ids. The
     * relying-party id is formatted into the hint string when present; otherwise the unformatted
     * string is shown.
     */
    private void bindViews(RelativeLayout fpDialogView) {
        titleText = fpDialogView.findViewById(R.id.tv_title);
        fingerprintIcon = fpDialogView.findViewById(R.id.iv_fingerprint);
        transactionView = fpDialogView.findViewById(R.id.tv_transaction);
        hintText = fpDialogView.findViewById(R.id.tv_hint);
        rpIdText = fpDialogView.findViewById(R.id.tv_rpid);
        closeButton = fpDialogView.findViewById(R.id.tv_close);
        hintText.setText(R.string.applock_fingerprint_scan_finger_hint);
        hintText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        if (!TextUtils.isEmpty(rpId))
        {
            rpIdText.setText(getString(R.string.fido2_rp_id_hint, rpId));
        } else {
            rpIdText.setText(R.string.fido2_rp_id_hint);
        }
    }
    private void prepareFpDialogViews() {
        FidoLog.info(TAG, "prepareFpDialogViews start");
        fpDialogView = (RelativeLayout) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fido2_fp_image_view, null);

        bindViews(fpDialogView);
        if (uiType == 0) {
            transactionView.setVisibility(View.GONE);
            setDialogTitle(R.string.fido_asm_title_link);
        } else if (uiType == 1){
            setDialogTitle(R.string.fido_asm_title_authenticate);
            if (isTransaction) {
                transactionView.setText(transactionText);
                transactionView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                transactionView.setVisibility(View.GONE);
            }
        } else {
            FidoLog.error(TAG, "initUdFpDialog invalid uiType");
        }
        updateTextStyles();
    }

    /**
     * Builds the enrollment-prompt layout through the same bindViews, then hides the transaction
     * and relying-party lines and swaps in the enroll title and the no-fingerprint hint.
     */
    private void prepareNormalDialogViews() {
        normalDialogView = (RelativeLayout) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fido2_normal_dialog, null);
        if (normalDialogView == null) {
            FidoLog.error(TAG, "LAYOUT IS NULL");
            setErrorAuthResult();
        }
        bindViews(normalDialogView);

        transactionView.setVisibility(View.GONE);
        rpIdText.setVisibility(View.GONE);
        titleText.setText(R.string.fido_asm_title_enroll);
        hintText.setText(R.string.fido_asm_text_noFingerPrint);
        updateTextStyles();
    }

    private void updateTextStyles()
    {
        shrinkTextToFit(titleText, 2);
        adjustTransactionLines();
        shrinkTextToFit(hintText, 3);
    }

    /**
     * The inherited title is placed directly in front of the resource text, with no separator.
     * Nothing is set when the title view is not bound.
     */
    private void setDialogTitle(int msgId) {
        String msg = getResources().getString(msgId);
        if (titleText != null) {
            titleText.setText(title + msg);
        }
    }

    private void resetUserId(String value) {
        userId = value;
    }

    private void setUvt(byte[] value) {
        verifyToken = value;
    }

    /**
     * Unlike UvtListener, this always overwrites the recorded result. The timeout is cancelled
     * only for final outcomes. MISMATCH leaves it running, so retries stay bounded by the 30 s
     * window. CANCEL also leaves it, though updateCancelUi sends the callback right away.
     */
    private void onResult(RESULT result) {
        setOverrideResult(result);
        if(getOverrideResult() != RESULT.MISMATCH && getOverrideResult() != RESULT.CANCEL)
        {
            if(mainHandler != null)
            {
                mainHandler.removeCallbacks(timeoutRunnable);
            }
        }
        FidoLog.info(TAG, "update dialog,result:" + result);
        switch (result) {
            case SUCCESS:
                updateSuccessUi();
                break;
            case MISMATCH:
                updateMismatchUi();
                break;
            case ERRORAUTH:
                updateErrorAuthUi();
                break;
            case CANCEL:
                updateCancelUi();
                break;
            default:
                FidoLog.info(TAG, "update alert dialog, default case");
                break;
        }
    }

    private void updateCancelUi() {
        FidoLog.info(TAG, "update cancel UI.");
        triggerCallback();
    }
    /**
     * For a lockout, the fail icon is shown only for non-in-screen sensors. A countdown then runs
     * over the helper's remaining lock time in 1 s ticks, and its finish ends the session.
     * announcePending makes the first tick speak the lock message.
     */
    private void updateErrorAuthUi() {
        FidoLog.info(TAG, "update error auth UI");
        if(!fingerprintHelper.isInScreenSensor())
        {
            FidoLog.info(TAG, "update bitmapNo");
            fingerprintIcon.setImageResource(R.drawable.ic_public_verify_fail);
        }
        final long remainTime = fingerprintHelper.getRemainingLockTime();
        announcePending = true;
        lockTimer = new  LockCountDownTimer(remainTime, 1000);
        if (normalDialog != null && normalDialog.isShowing()) {
            normalDialog.setView(normalDialogView);
        }
        lockTimer.start();
        updateTextStyles();
    }
    /**
     * Shows the remaining attempts in the error color and announces them; a missing plural
     * resource is logged and the old hint stays. Non-in-screen sensors also get a shake of ±25 px
     * at 50 ms per pass, with 3 repeats in reverse mode, so the icon swings back and forth four
     * times.
     */
    private void updateMismatchUi() {
        FidoLog.info(TAG, "update fp mismatch UI");
        int remainCount = fingerprintHelper.getRemainingCount();
        try {
            String remainTimeText = getResources().getQuantityString(
                    R.plurals.applock_fingerprint_error_try_more, remainCount, remainCount);
            hintText.setTextColor(getThemeColor(android.R.attr.colorError));
            hintText.setText(remainTimeText);
            hintText.announceForAccessibility(remainTimeText);
        } catch (Resources.NotFoundException e) {
            FidoLog.error(TAG, "updateMismatchUI, get remainTimeText error");
        }
        if(!fingerprintHelper.isInScreenSensor()) {
            TranslateAnimation animation = new TranslateAnimation(
                    -25.0F, 25.0F,
                    0.0F, 0.0F);
            animation.setDuration(50L);
            animation.setRepeatCount(3);
            animation.setRepeatMode(2);
            fingerprintIcon.setAnimation(animation);
            animation.start();
            if (normalDialog != null && normalDialog.isShowing()) {
                normalDialog.setView(normalDialogView);
            }
        }
        updateTextStyles();
    }
    /**
     * Shows the success text (the associated wording for uiType 0) and the success icon. The
     * callback is sent 1 s later on taskHandler, leaving the confirmation on screen until then.
     */
    private void updateSuccessUi()
    {
        FidoLog.info(TAG, "update success UI");
        int resString = R.string.fido_asm_text_verified;
        if (uiType == 0) {
            resString = R.string.fido_asm_text_associated;
        }
        hintText.setTextColor(getThemeColor(android.R.attr.textColorSecondary));
        hintText.setText(resString);
        hintText.announceForAccessibility(getResources().getString(resString));
        fingerprintIcon.setImageResource(R.drawable.ic_public_verify_success);
        updateTextStyles();
        taskHandler.postDelayed(()-> triggerSuccessCallback(),1000);
    }

    /**
     * Dismisses the enrollment prompt if it is showing, then restores freeform stacks and cancels
     * the sensor check through prepareUi. The fingerprint dialog is left for onCallbackSent to
     * close.
     */
    @Override
    protected void stopMatcher() {
        if (normalDialog != null && normalDialog.isShowing()) {
            normalDialog.dismiss();
        }
        prepareUi();
    }

    @Override
    protected void onCallbackSent()
    {
        if (fpDialog != null && fpDialog.isShowing()) {
            fpDialog.dismiss();
        }
        mainHandler.post(()-> finishWithoutAnimation());
    }

    @Override
    protected String getLogTag()
    {
        return "FPTActivity";
    }
    /**
     * Creates the helper and the timeout task before any parameters are read, because
     * startVerification and the callbacks rely on both. On timeout, the task records TIMEOUT,
     * cancels the sensor check and sends the callback.
     */
    @Override
    protected void initHandlers()
    {
        super.initHandlers();
        fingerprintHelper = new FingerprintHelper(this);
        finished = false;

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                FidoLog.info(TAG, "waiting user fingerprint timeout.");
                applyMatcherResult(RESULT.TIMEOUT);
                stopMatcher();
                triggerCallback();
            }
        };
    }

    /**
     * Restores any freeform stacks hidden by updateFreeformState and cancels the sensor check.
     * NoSuchMethodError is caught, so a framework without cancelVerify only logs.
     */
    @Override
    protected void prepareUi()
    {
        if(MultiWindowConfig.multiWindowOptimization && freeformState!= null && freeformState.length > 0)
        {
            ActivityManagerEx.setFreeformStackVisibility(0, freeformState, true);
        }
        try
        {
            if(fingerprintHelper != null)
            {
                fingerprintHelper.cancelVerify();
            }
        } catch (NoSuchMethodError e){
            FidoLog.error(TAG,"method not found exception");
        }
    }

    /**
     * Whichever dialog is shown, the sensor check starts with the final challenge and the timeout
     * is armed. Both listeners are created on each call and hold this activity only weakly.
     */
    protected void startVerification()
    {
        if (!fingerprintHelper.hasEnrolledFingerprint()) {
            showNormalDialog();
        } else {
            showFpDialog();
        }

        FingerprintCallback authenticationCallback = new FingerprintCallback(
                fingerprintHelper, this);
        UvtListener authListener = new UvtListener(this);
        fingerprintHelper.startVerify(authenticationCallback,
                finalChallenge, "0081#0001", authListener);
        mainHandler.postDelayed(timeoutRunnable,30000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLog.info(TAG, "onCreate");
        setWindowSideMode();

        initHandlers();

        // When parameters cannot be read, an error result is recorded and neither a dialog nor a
        // sensor check starts.
        if (!initParamsFromIntent()) {
            FidoLog.error(TAG, "initParamsFromMatcher error.");
            setErrorAuthResult();
            return;
        }

        startVerification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FidoLog.info(TAG, "activity onDestroy.");

        // Each bitmap is recycled only if it is still live, and the field is nulled so a later
        // pass skips it.
        if (fingerprintBitmap != null && !fingerprintBitmap.isRecycled()) {
            fingerprintBitmap.recycle();
            fingerprintBitmap = null;
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        fingerprintHelper.resetCallback();
    }

}
