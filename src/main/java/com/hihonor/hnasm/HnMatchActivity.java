/*
 * Runs the fingerprint prompt for a matcher request and reports the outcome through the shared
 * result in ActivityCommunication. onCreate clears that result. It then starts verification at
 * once, or, when the FidoUtils device check and its bio-auth flag are both set, asks for the
 * device credential first. startVerification reads the "uiType" and "uiParameters" extras and
 * shows either a dialog placed over an under-display sensor or a plain alert dialog. It then calls
 * verifyUser with the decoded challenge and arms a 30 s timeout. AuthCallback sends each outcome
 * to updateDialogResult, which stores the result, updates texts and icon, and shakes the icon or
 * starts a lockout countdown.
 */
package com.hihonor.hnasm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIIn;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.android.widget.HwTextView;
import com.hihonor.android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HnMatchActivity extends Activity {
    /**
     * Event ids passed to HiViewReporter.reportAuthenticate. This one is reported when an
     * authentication dialog opens with no transaction content.
     */
    private static final int FPID = 992271200;

    /**
     * Reported when a registration dialog (type 0) opens, on both dialog paths.
     */
    private static final int FPID_REQ_ENROL = 992271100;

    /**
     * Reported when a registration is cancelled, or when its result is CANCEL.
     */
    private static final int FPID_CANCEL_REG = 992271104;

    /**
     * Reported when a registration attempt ends in lockout (ERRORAUTH).
     */
    private static final int FPID_LOCKOUT_BROADCAST = 992271103;

    /**
     * Reported on a registration mismatch, not on success.
     */
    private static final int FPID_MATCH_BROADCAST = 992271101;

    /**
     * Reported when a registration match succeeds.
     */
    private static final int FPID_REG_BROADCAST = 992271102;

    /**
     * Reported only by mCancelTask when the 30 s timeout fires.
     */
    private static final int FPID_TIMEOUT_BROADCAST = 992272215;

    /**
     * Reported on each failed attempt, but only when the sensor type index is above zero.
     */
    private static final int FPID_UD_MISMATCH = 992272213;

    /**
     * Reported when the user cancels while the stored result is already ERRORAUTH; that result is
     * kept.
     */
    private static final int FPID_CANCEL_AUTH = 992272212;

    /**
     * For plain authentication (mode 1001): this id is used on a mismatch, the next on success,
     * the one after on lockout.
     */
    private static final int FPID_AUTH_MATCH = 992271201;

    private static final int FPID_AUTH_REG = 992271202;

    private static final int FPID_AUTH_LOCKOUT = 992271203;

    /**
     * Reported when a dialog opens with transaction content (mode 1002).
     */
    private static final int FPID_TRANSACTION = 992271300;

    /**
     * Transaction counterparts of the three ids above and of the cancel id; reportEvent picks them
     * whenever the mode is not 1001.
     */
    private static final int FPID_CANCEL_TRANSACTION = 992271304;

    private static final int FPID_TRANS_MATCH = 992271301;

    private static final int FPID_TRANS_REG = 992271302;

    private static final int FPID_TRANS_LOCKOUT = 992271303;

    /**
     * Cancel id for mode 1001.
     */
    private static final int FPID_CANCEL_AUTHENTICATION = 992271204;

    /**
     * Request code for the credential screen; onActivityResult restarts verification only for this
     * code with RESULT_OK.
     */
    private static final int CONFIRM_CREDENTIALS_REQUEST_CODE = 3;

    /**
     * 30 000 ms, posted as mCancelTask right after verifyUser starts.
     */
    private static final long MAX_DURATION = 30*1000;

    /**
     * Delay before mRestartTask runs after a confirmed credential.
     */
    private static final long RESTART_MAX_DURATION = 1000;

    /**
     * Tick period of the lockout countdown, so the text refreshes once per second.
     */
    private static final long DURATION_COUNTDOWN_INTERVAL = 1000;

    /**
     * Used both as the 9 sp minimum text size and as its divisor, so one shrink step equals 1 sp
     * in pixels.
     */
    private static final int DP_9 = 9;

    private static final String TAG = "FIDO_ASM";

    /**
     * Added to the alert dialog window only when the keyguard is locked on the device-check
     * branch.
     */
    private static final int DISPLAY_MODE_OVER_KEYGUARD = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    /**
     * saveFreeformState hides freeform stacks only when the current window mode differs from this
     * value.
     */
    private static final int ACTIVITY_STACK_ID_MAX_DISPLAY_MODE = 102;

    /**
     * Line limit for the transaction and description texts; at or above it, fitTextToLines also
     * turns on scrolling.
     */
    private static final int MAX_LINE_COUNT = 3;

    /**
     * Line limit for the title text.
     */
    private static final int MIN_LINE_COUNT = 2;

    /**
     * System broadcast watched by HomeKeyReceiver; only the two reasons below cancel the prompt.
     */
    private static final String CLOSE_SYSTEM_DIALOGS_ACTION = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    private static final String KEY_REASON_STRING = "reason";

    private static final String KEY_REASON_HOME_KEY = "homekey";

    private static final String KEY_REASON_RECENT_APPS = "recentapps";

    /**
     * ConfirmPasswordReceiver acts only when the intent's package resolves to an app with this
     * uid.
     */
    private static final int UID_SYSTEM = Process.SYSTEM_UID;

    /**
     * Version string passed to verifyUser alongside the challenge.
     */
    private static final String HWASM_VERSION = "0081#0001";

    /**
     * Density properties read in startVerification. The first falls back to the second, then to
     * 640. The display dpi falls back to that result, and the real dpi falls back to the display
     * dpi.
     */
    private static final String SYS_PROP_LCD_DENSITY = "ro.sf.real_lcd_density";

    private static final String SYS_PROP_LCD_DENSITY_KEY = "ro.sf.lcd_density";

    private static final String SYS_PROP_LCD_DENSITY_DEF = "640";

    private static final String SYS_PROP_DPI = "persist.sys.dpi";

    private static final String SYS_PROP_REAL_DPI = "persist.sys.realdpi";

    // radius of shake animation
    private static final int SHAKE_RADIUS = 25;

    // period of shake animation
    private static final int SHAKE_TIME = 50;

    /**
     * Repeats after the first pass, so the icon moves four times in all.
     */
    private static final int REPEAT_COUNT = 3;

    /**
     * Flags for every Base64.decode here: the challenge and the text/plain transaction content.
     */
    private static final int BASE64_FLAGS = 11;

    /**
     * Stacks hidden by saveFreeformState; stopVerification makes them visible again if the array
     * is non-empty.
     */
    private int[] mSavedStacks;

    /**
     * Created in onCreate, before any call that uses it.
     */
    private FingerprintManagerEx mFingerprintManager;

    /**
     * Receives the user id and token from verifyUser; recycleResource sets it to null.
     */
    private VerificationListener mAuthListener = new VerificationListener();

    /**
     * Built anew on each startVerification and handed to verifyUser.
     */
    private AuthCallback mAuthCallback = null;

    private ImageView mFingerprintIcon = null;

    private ImageView mSpaceIcon = null;

    /**
     * Created by showFailureAndLockout on lockout and started by updateDialogResult; cancelled in
     * recycleResource.
     */
    private LockoutTimer mLockoutTimer = null;

    /**
     * Dialog for the under-display path; mDialog is the plain alert dialog. Only one of them is
     * built per verification.
     */
    private AlertDialog mUdDialog = null;

    private AlertDialog mDialog = null;

    /**
     * Created in startVerification, or in onActivityResult if still null; carries the timeout,
     * dismiss and restart tasks.
     */
    private Handler mHandler = null;

    private View mDialogView = null;

    private RelativeLayout mUdFingerView = null;

    private HwTextView mTitleTextView = null;

    private ImageView mCloseTextView = null;

    private HwTextView mDescriptionTextView = null;

    private HwTextView mTransTextView = null;

    private HwTextView mImageWrapTextView = null;

    private ImageView mImageView = null;

    private Bitmap mFPBitmap = null;

    private Bitmap mCloseBitmap = null;

    private Bitmap mBitMapInfo = null;

    /**
     * Read from the "uiType" extra. 0 selects registration handling; any other value selects
     * authentication.
     */
    private int mUiType = 0;

    /**
     * 1001 for authentication without transaction content, 1002 with it; stays 0 for registration.
     */
    private int mDisplayMode = 0;

    /**
     * Set in showFailureAndLockout so the first countdown tick is announced to accessibility once.
     */
    private boolean mIsRequiresAnnounceForAccessibility = true;

    private ConfirmPasswordReceiver mConfirmReceiver = new ConfirmPasswordReceiver();

    private HomeKeyReceiver mHomeReceiver = new HomeKeyReceiver();

    /**
     * Sensor type index from HnAuthenticatorKernel; above zero selects the under-display dialog
     * when a fingerprint is enrolled.
     */
    private int mFingerprintSensorType = 0;

    /**
     * When true, showUdFingerprintDialog returns without building anything.
     */
    private boolean mIsDescriptionShow = false;

    /**
     * Base density divided by display dpi, e.g. 640 / 480 = 1.333; it scales view sizes and
     * padding.
     */
    private float mUdDisplayDensity = 0.0f;

    /**
     * Real dpi divided by display dpi, e.g. 480 / 480 = 1.0; it scales the sensor coordinates.
     */
    private float mRealImageDensity = 0.0f;

    /**
     * Timeout: sets TIMEOUT, reports it and closes; success and lockout remove it first.
     */
    private Runnable mCancelTask = new Runnable() {
        @Override
        public void run() {
            ActivityCommunication.setResult(IMatcher.RESULT.TIMEOUT);
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_TIMEOUT_BROADCAST, 0);
            dismissAndFinish();
        }
    };

    /**
     * Posted 1 s after a match so the success text shows before the dialog closes.
     */
    private Runnable mDismissTask = new Runnable() {
        @Override
        public void run() {
            dismissAndFinish();
        }
    };

    /**
     * Runs a full startVerification again, re-reading the intent, after a confirmed credential.
     */
    private Runnable mRestartTask = new Runnable() {
        @Override
        public void run() {
            startVerification();
        }
    };

    /**
     * Used for a missing or bad intent, a zero display dpi or a missing fingerprint manager. The
     * result is ERRORAUTH and the activity closes with no transition animation.
     */
    private void finishWithAuthError() {
        ActivityCommunication.setResult(IMatcher.RESULT.ERRORAUTH);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The dialog cannot be cancelled by touching outside or pressing back. Only for registration
     * (type 0) with no enrolled fingerprint does it add an Enroll button that opens the system
     * fingerprint settings.
     */
    private AlertDialog.Builder createDialogBuilder(final int type,
                                                  View dialogView, ContextThemeWrapper theme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(theme);
        builder.setCancelable(false)
                .setView(dialogView);
        if (type == 0) {
            if (!ActivityCommunication.isFingerprintEnrolled()) {
                builder.setPositiveButton(R.string.fido_asm_button_enroll, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HnLogger.i(TAG, "go and enrolled fingerprint");
                        // CANCEL is stored before the settings screen opens, so the caller sees a
                        // cancel rather than a timeout.
                        ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                        cancelAuthentication(type);
                        if (!FidoUtils.isDocomoDevice()) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                        Intent intent = new Intent();
                        ComponentName componentName =
                                new ComponentName("com.android.settings",
                                        "com.android.settings.fingerprint.FingerprintSettingsActivity");
                        intent.setComponent(componentName);
                        startActivity(intent);
                        if (FidoUtils.isDocomoDevice()) {
                            // On the device-check branch, a system setting flag is raised as the
                            // settings screen opens.
                            Settings.System.putInt(getApplicationContext().getContentResolver(), "fido_req_enroll", 1);
                        }
                    }
                });
            }
        }
        return  builder;
    }

    /**
     * Uses the real display size, system bars included, because the under-display dialog is offset
     * from the physical bottom edge.
     */
    private int getScreenHeight() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        return outPoint.y;
    }

    /**
     * Maps an authentication result to UI and event ids. On SUCCESS the cancel button is disabled,
     * so the 1 s dismiss task cannot be pre-empted by a cancel. ERRORAUTH must go through
     * showFailureAndLockout here before updateDialogResult starts mLockoutTimer.
     */
    private void handleAuthResult(IMatcher.RESULT result) {
        HnLogger.i(TAG, "handleAuthOrTrans start");
        switch (result) {
            case SUCCESS:
                reportEvent(FPID_AUTH_REG, FPID_TRANS_REG);
                mDescriptionTextView.setText(R.string.fido_asm_text_verified);
                if (mImageWrapTextView != null) {
                    mImageWrapTextView.setText(R.string.fido_asm_text_verified);
                }
                mDescriptionTextView.announceForAccessibility(getResources()
                        .getString(R.string.fido_asm_text_verified));
                mFingerprintIcon.setImageResource(R.drawable.ic_public_verify_success);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                }
                break;
            case MISMATCH:
                reportEvent(FPID_AUTH_MATCH, FPID_TRANS_MATCH);
                showRemainingAttempts();
                break;
            case ERRORAUTH:
                showFailureAndLockout();
                reportEvent(FPID_AUTH_LOCKOUT, FPID_TRANS_LOCKOUT);
                break;
            case CANCEL:
                reportEvent(FPID_CANCEL_AUTHENTICATION, FPID_CANCEL_TRANSACTION);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1001 reports the authentication id. Any other mode, 1002 or an unset 0, reports the
     * transaction id.
     */
    private void reportEvent(int authId, int transId) {
        if (mDisplayMode == 1001) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), authId, 0);
        } else {
            HiViewReporter.reportAuthenticate(getApplicationContext(), transId, 0);
        }
    }

    /**
     * Creates and shows mDialog with a 0.6 dim. On the device-check branch it may also show over
     * the keyguard, and a back-key release cancels and finishes. The key listener returns false,
     * so the dialog's own key handling still runs.
     */
    private void showAlertDialog(AlertDialog.Builder builder) {
        HnLogger.i(TAG, "handleMAlertDialog start");
        mDialog = builder.create();
        mDialog.getWindow().setDimAmount(0.6f);
        // show dialog over keyguard
        if (FidoUtils.isDocomoDevice()) {
            if (((KeyguardManager) getSystemService(
                    Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                mDialog.getWindow().addFlags(DISPLAY_MODE_OVER_KEYGUARD);
            }
        }
        mDialog.show();
        if (FidoUtils.isDocomoDevice()) {
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (mDialog != null && mDialog.isShowing()) {
                            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                            mDialog.dismiss();
                            stopVerification();
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Registration counterpart of handleAuthResult with its own event ids. ERRORAUTH likewise
     * creates the lockout timer before updateDialogResult starts it.
     */
    private void handleRegisterResult(IMatcher.RESULT result) {
        HnLogger.i(TAG, "handleRegister start");
        switch (result) {
            case SUCCESS:
                HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_REG_BROADCAST, 0);
                mDescriptionTextView.setText(R.string.fido_asm_text_associated);
                if (mImageWrapTextView != null) {
                    mImageWrapTextView.setText(R.string.fido_asm_text_associated);
                }
                mDescriptionTextView.announceForAccessibility(getResources()
                        .getString(R.string.fido_asm_text_associated));
                mFingerprintIcon.setImageResource(R.drawable.ic_public_verify_success);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                }
                break;
            case MISMATCH:
                HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_MATCH_BROADCAST, 0);
                showRemainingAttempts();
                break;
            case ERRORAUTH:
                showFailureAndLockout();
                HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_LOCKOUT_BROADCAST, 0);
                break;
            case CANCEL:
                HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_CANCEL_REG, 0);
                break;
            default:
                break;
        }
    }

    /**
     * With no enrolled fingerprint, the title and hint ask the user to enroll; otherwise only the
     * title changes.
     */
    private void showNoFingerprintHint() {
        if (!ActivityCommunication.isFingerprintEnrolled()) {
            mTitleTextView.setText(R.string.fido_asm_title_enroll);
            mDescriptionTextView.setText(R.string.fido_asm_text_noFingerPrint);
            if (mImageWrapTextView != null) {
                mImageWrapTextView.setText(R.string.fido_asm_text_noFingerPrint);
            }
        } else {
            mTitleTextView.setText(R.string.fido_asm_title_link);
        }
    }

    /**
     * The mode is read before the flag check. When the optimization is on and the window is not in
     * mode 102, all freeform stacks are hidden and the returned array is kept for
     * stopVerification.
     */
    private void saveFreeformState() {
        int activityWindowMode = ActivityManagerEx.getActivityWindowMode(this);
        // save display state when in freeform mode
        if (MultiWindowConfig.multiWindowOptimization) {
            if (activityWindowMode != ACTIVITY_STACK_ID_MAX_DISPLAY_MODE) {
                mSavedStacks =
                        ActivityManagerEx.setFreeformStackVisibility(0,
                                new int[] {}, false);
            }
        }
    }

    // hide notification bar and navigation bar
    private void hideNavigationBar(View dialogView) {
        // Stable and fullscreen layout flags keep the content size fixed while bars hide.
        // Immersive sticky lets a swipe show the bars briefly without clearing the flags.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        dialogView.setSystemUiVisibility(uiFlags);
    }

    /**
     * Builds the plain dialog. Type 0 shows the registration hints. Null transaction content
     * selects mode 1001. Otherwise mode 1002 decodes text/plain content as UTF-8; image/png and
     * other types leave the transaction view empty. Text fitting is queued after showDialog, since
     * its listeners act on the next draw.
     */
    private void initAlertDialogView(int type, JsonUIIn uiIn) {
        HnLogger.i(TAG, "initAlertDialog start");
        mDialogView = LayoutInflater.from(this).inflate(R.layout.fp_dialog, null);
        mTitleTextView = mDialogView.findViewById(R.id.tv_title);
        mFingerprintIcon = mDialogView.findViewById(R.id.iv_fingerprint);
        mImageWrapTextView = (HwTextView) mDialogView.findViewById(R.id.tv_image_wrap);
        mImageWrapTextView.setText(R.string.applock_fingerprint_scan_finger_hint);
        HwTextView transText = (HwTextView) mDialogView.findViewById(R.id.tv_transaction);
        mDescriptionTextView = mDialogView.findViewById(R.id.tv_hint);
        mDescriptionTextView.setText(R.string.applock_fingerprint_scan_finger_hint);
        mDescriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        if (type == 0) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_REQ_ENROL, 0);
            transText.setVisibility(View.GONE);
            showNoFingerprintHint();
        } else if (uiIn.getTransContent() == null) {
            mDisplayMode = 1001;
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID, 0);
            transText.setVisibility(View.GONE);
            mTitleTextView.setText(R.string.fido_asm_title_authenticate);
        } else {
            mDisplayMode = 1002;
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_TRANSACTION, 0);
            mTitleTextView.setText(R.string.fido_asm_title_authenticate);
            String transType = uiIn.getTCDisplay_type();
            if ("text/plain".equals(transType)) {
                String s = new String(Base64.decode(uiIn.getTransContent(),
                        BASE64_FLAGS), StandardCharsets.UTF_8);
                transText.setText(s);
                transText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if ("image/png".equals(transType)) {
                HnLogger.e(TAG, "transaction transType error");
            } else {
                HnLogger.i(TAG, "transType is not text or image");
            }
        }
        showDialog(type, mDialogView, uiIn);
        fitTextToLines(mTitleTextView, MIN_LINE_COUNT);
        fitTextToLines(transText, MAX_LINE_COUNT);
        fitTextToLines(mDescriptionTextView, MAX_LINE_COUNT);
    }

    /**
     * Same mode selection as initAlertDialogView, applied to the under-display layout, which also
     * has a spacer icon to hide. If the UTF-8 conversion throws, the transaction view is set to
     * null text.
     */
    private void initUdFpDialog(View udFpDialogView, int type, JsonUIIn uiIn) {
        HnLogger.i(TAG, "initUdFpDialog start");
        initUdFpDialogParams(udFpDialogView);
        if (type == 0) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_REQ_ENROL, 0);
            mSpaceIcon.setVisibility(View.GONE);
            mTransTextView.setVisibility(View.GONE);
            showNoFingerprintHint();
        } else if (uiIn.getTransContent() == null) {
            mDisplayMode = 1001;
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID, 0);
            mSpaceIcon.setVisibility(View.GONE);
            mTransTextView.setVisibility(View.GONE);
            mTitleTextView.setText(R.string.fido_asm_title_authenticate);
        } else {
            mDisplayMode = 1002;
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_TRANSACTION, 0);
            mTitleTextView.setText(R.string.fido_asm_title_authenticate);
            if ("text/plain".equals(uiIn.getTCDisplay_type())) {
                String s = null;
                try {
                    s = new String(Base64.decode(uiIn.getTransContent(),
                            BASE64_FLAGS), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    HnLogger.e(TAG, "byte to string failed: " + e.getMessage());
                }
                mTransTextView.setText(s);
                mTransTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }
        fitTextToLines(mTitleTextView, MIN_LINE_COUNT);
        fitTextToLines(mTransTextView, MAX_LINE_COUNT);
        fitTextToLines(mDescriptionTextView, MAX_LINE_COUNT);
    }

    /**
     * Looks up the under-display views; mCloseTextView exists only in this layout and is wired by
     * setCloseListener.
     */
    private void initUdFpDialogParams(View udFpDialogView) {
        HnLogger.i(TAG, "initUdFpDialogParams start");
        mTitleTextView = udFpDialogView.findViewById(R.id.tv_title);
        mCloseTextView = udFpDialogView.findViewById(R.id.tv_close);
        mFingerprintIcon = udFpDialogView.findViewById(R.id.iv_fingerprint);
        mSpaceIcon = udFpDialogView.findViewById(R.id.iv_space);
        mTransTextView = udFpDialogView.findViewById(R.id.tv_transaction);
        mDescriptionTextView = udFpDialogView.findViewById(R.id.tv_hint);
        mDescriptionTextView.setText(R.string.applock_fingerprint_scan_finger_hint);
        // mImageWrapTextView is assigned only by initAlertDialogView, so it is normally null here.
        if (mImageWrapTextView != null) {
            mImageWrapTextView.setText(R.string.applock_fingerprint_scan_finger_hint);
        }
        mDescriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * The plural form follows the count: a remaining count of 2 selects the form for 2 and inserts
     * 2.
     */
    private void showRemainingAttempts() {
        int remaining = mFingerprintManager.getRemainingNum();
        String text = getResources().getQuantityString(
                R.plurals.applock_fingerprint_error_try_more, remaining, remaining);
        mDescriptionTextView.setText(text);
        mDescriptionTextView.announceForAccessibility(text);
    }

    /**
     * Every failure path finishes with ERRORAUTH and returns null, so callers must stop on null. A
     * uiType of -1 means the extra was missing; null, empty or unparsable JSON is rejected the
     * same way.
     */
    private JsonUIIn parseUiParameters() {
        if (getIntent() == null) {
            finishWithAuthError();
            return null;
        }
        mUiType = getIntent().getIntExtra("uiType", -1);
        String uiParameters = getIntent().getStringExtra("uiParameters");
        if (mUiType == -1 || uiParameters == null || uiParameters.length() == 0) {
            finishWithAuthError();
            return null;
        }
        JsonUIIn uiIn;
        try {
            uiIn = new Gson().fromJson(uiParameters, JsonUIIn.class);
        } catch (JsonSyntaxException e) {
            HnLogger.e(TAG, "JsonSyntaxException: " + e.getMessage());
            finishWithAuthError();
            return null;
        }
        if (uiIn == null) {
            finishWithAuthError();
            return null;
        }
        return uiIn;
    }

    /**
     * Called from onDestroy. It dismisses mUdDialog, cancels the lockout timer and clears view and
     * callback fields. The home receiver was registered in onCreate and is always unregistered.
     * The confirm receiver is registered only by startPasswordConfirm, so its unregister is
     * wrapped for the case it never was.
     */
    private void recycleResource() {
        HnLogger.i(TAG, "recycleResource");
        if (mHandler != null) {
            // Pending timeout, dismiss and restart callbacks are removed so they cannot run against
            // the cleared fields below.
            mHandler.removeCallbacks(mCancelTask);
            mHandler.removeCallbacks(mDismissTask);
            mHandler.removeCallbacks(mRestartTask);
        }

        if (mCloseBitmap != null) {
            mCloseBitmap.recycle();
            mCloseBitmap = null;
        }
        if (mFPBitmap != null) {
            mFPBitmap.recycle();
            mFPBitmap = null;
        }
        if (mBitMapInfo != null) {
            mBitMapInfo.recycle();
            mBitMapInfo = null;
        }

        if (mFingerprintManager != null) {
            // Detaches the callbacks from the fingerprint manager before the fields holding them
            // are cleared.
            mFingerprintManager.resetAuthenticationCallback();
        }
        if (mUdDialog != null && mUdDialog.isShowing()) {
            mUdDialog.dismiss();
            mUdDialog = null;
        }
        mAuthListener = null;
        mAuthCallback = null;
        mHandler = null;
        mDialog = null;
        mDialogView = null;
        mFingerprintIcon = null;
        mImageWrapTextView = null;
        if (mLockoutTimer != null) {
            mLockoutTimer.cancel();
        }
        mLockoutTimer = null;
        mTitleTextView = null;
        mUdFingerView = null;
        unregisterReceiver(mHomeReceiver);
        if (FidoUtils.isDocomoDevice()) {
            if (mConfirmReceiver != null) {
                try {
                    unregisterReceiver(mConfirmReceiver);
                    mConfirmReceiver = null;
                } catch (IllegalArgumentException e) {
                    HnLogger.w(TAG, "Receiver is already unregistered illegal argument exception");
                } catch (Exception e) {
                    HnLogger.w(TAG, "Receiver is already unregistered");
                }
            }
        }
    }

    /**
     * Shrinks text one step per draw until it fits. Example at 9 sp = 27 px: step 3 px. A 48 px
     * title on 3 lines with a limit of 2 becomes 45 px and is re-queued. This repeats until it has
     * fewer than 2 lines or reaches 27 px. Text still at 3 or more lines at that point becomes
     * scrollable.
     */
    private void fitTextToLines(final HwTextView textView, final int maxLines) {
        if (textView == null) {
            return;
        }
        textView.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                int currentLines = textView.getLineCount();
                                float currentSize = textView.getTextSize();
                                DisplayMetrics metrics =
                                        getResources().getDisplayMetrics();
                                final float minTextSize =
                                        TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_SP, DP_9,
                                                metrics);
                                HnLogger.d(TAG, "onPreDraw: " + textView.getId()
                                        + ", lineCount: " + currentLines
                                        + ", size: " + currentSize);
                                // minTextSize is 9 sp in pixels, so dividing by 9 gives one sp in
                                // pixels, e.g. 27 / 9 = 3.
                                float step = minTextSize / DP_9;
                                if (currentLines < maxLines
                                        || currentSize <= minTextSize) {
                                    if (currentLines >= MAX_LINE_COUNT) {
                                        textView.setMovementMethod(
                                                ScrollingMovementMethod.getInstance());
                                    } else {
                                        HnLogger.d(TAG, "lineCount is not bigger than MAX_LINE_COUNT");
                                    }
                                    textView.getViewTreeObserver()
                                            .removeOnPreDrawListener(this);
                                    // Returning false skips this draw pass. The listener is
                                    // removed first so it does not fire again.
                                    return false;
                                }
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        currentSize - step);
                                textView.setGravity(Gravity.START);
                                // A fresh listener measures the line count after the size change
                                // takes effect.
                                fitTextToLines(textView, maxLines);
                                textView.getViewTreeObserver()
                                        .removeOnPreDrawListener(this);
                                return false;
                            }
                        });
    }

    /**
     * Undoes saveFreeformState and cancels the running verify. If cancelVerify is absent at
     * runtime, the NoSuchMethodError is logged and ignored.
     */
    private void stopVerification() {
        if (MultiWindowConfig.multiWindowOptimization && mSavedStacks != null && mSavedStacks.length > 0) {
            ActivityManagerEx.setFreeformStackVisibility(0, mSavedStacks,
                    true);
        }
        try {
            if (mFingerprintManager != null) {
                mFingerprintManager.cancelVerify();
            }
        } catch (NoSuchMethodError e) {
            HnLogger.e(TAG, "method not found exception");
        }
    }

    /**
     * Only for the under-display dialog; the close icon goes through cancelAuthentication like the
     * other cancel paths.
     */
    private void setCloseListener(final int type) {
        mCloseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HnLogger.i(TAG, "setCloseListener");
                HnMatchActivity.this.cancelAuthentication(type);
            }
        });
    }

    /**
     * Sets display side mode 1 through a LayoutParamsEx built on the window attributes; it does
     * nothing without a window.
     */
    private void setWindowSideMode() {
        if (null != getWindow()) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            WindowManagerEx.LayoutParamsEx layoutParamsEx =
                    new WindowManagerEx.LayoutParamsEx(attrs);
            layoutParamsEx.setDisplaySideMode(1);
        }
    }

    /**
     * Adds the cancel button and cancel listener, then hides freeform stacks and shows the dialog.
     * Both paths report a cancel event. A stored ERRORAUTH is kept and reported as a cancel during
     * lockout; otherwise the result becomes CANCEL.
     */
    private void showDialog(final int type,
                                      View dialogView, JsonUIIn uiIn) {
        HnLogger.i(TAG, "show AlertDialog");
        AlertDialog.Builder builder =
            createDialogBuilder(type, dialogView, new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setNegativeButton(R.string.fido_asm_button_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                HnLogger.i(TAG, "click cancel button on AlertDialog");
                if (type == 0) {
                    HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_CANCEL_REG, 0);
                } else {
                    reportEvent(FPID_CANCEL_AUTHENTICATION, FPID_CANCEL_TRANSACTION);
                }
                if (ActivityCommunication.getResult() == IMatcher.RESULT.ERRORAUTH) {
                    HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_CANCEL_AUTH, 0);
                } else {
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                }
                stopVerification();
                finish();
                overridePendingTransition(0, 0);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HnLogger.i(TAG, "dialog cancelListener");
                cancelAuthentication(type);
            }
        });
        saveFreeformState();
        showAlertDialog(builder);
    }

    /**
     * Can run twice: from onCreate and, after a credential confirm, from mRestartTask. Each run
     * re-parses the intent and builds a new dialog, callback and Handler. The timeout is posted
     * only after verifyUser has been called.
     */
    private void startVerification() {
        JsonUIIn uiIn = parseUiParameters();
        if (uiIn == null) {
            return;
        }
        HnAuthenticatorKernel kernel = new HnAuthenticatorKernel(this);
        mFingerprintSensorType = kernel.getFingerTaIndex();
        HnLogger.i(TAG, "mFingerprintSensorType:" + mFingerprintSensorType);
        if (mFingerprintSensorType > 0) {
            int screenDensityVal = SystemPropertiesEx.getInt(SYS_PROP_LCD_DENSITY,
                    SystemPropertiesEx.getInt(SYS_PROP_LCD_DENSITY_KEY,
                            Integer.valueOf(SYS_PROP_LCD_DENSITY_DEF)));
            int screenDisplayDensityVal =
                    SystemPropertiesEx.getInt(SYS_PROP_DPI, screenDensityVal);
            // A zero display dpi would make both density ratios non-finite, so the request ends
            // with ERRORAUTH.
            if (screenDisplayDensityVal == 0) {
                finishWithAuthError();
                return;
            } else {
                // Example: base 640 and display 480 give 1.333. With no realdpi set, real falls
                // back to 480, giving 1.0.
                mUdDisplayDensity = 1.0f * screenDensityVal / screenDisplayDensityVal;
                int realScreenDensityVal = SystemPropertiesEx.getInt(
                        SYS_PROP_REAL_DPI, screenDisplayDensityVal);
                mRealImageDensity =
                        1.0f * realScreenDensityVal / screenDisplayDensityVal;
            }
            // The under-display dialog needs an enrolled fingerprint; otherwise the plain dialog
            // shows the enroll prompt.
            if (ActivityCommunication.isFingerprintEnrolled()) {
                showUdFingerprintDialog(mUiType, uiIn);
            } else {
                initAlertDialogView(mUiType, uiIn);
            }
        } else {
            initAlertDialogView(mUiType, uiIn);
        }
        if (mFingerprintManager == null) {
            finishWithAuthError();
            return;
        }
        mAuthCallback = new AuthCallback();
        mFingerprintManager.verifyUser(mAuthCallback,
                Base64.decode(uiIn.getFinalChallenge(), BASE64_FLAGS), HWASM_VERSION, mAuthListener);
        mHandler = new Handler();
        mHandler.postDelayed(mCancelTask, MAX_DURATION);
    }

    /**
     * Set once the credential screen has started. It blocks a second launch, stops onPause from
     * cancelling while that screen is up, and is cleared in onActivityResult.
     */
    private boolean mPasswordActivityStarted = false;
    /**
     * Opens the system credential screen with no title or description. The flag is set only after
     * startActivityForResult succeeds. The fingerprint timeout is reset, a confirm broadcast
     * receiver is registered behind a permission with priority 1000, and a system setting flag is
     * raised. Any exception is only logged.
     */
    private void startPasswordConfirm() {
        if (mPasswordActivityStarted) {
            return;
        }

        KeyguardManager mgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (mgr == null) {
            return;
        }

        Intent confirmIntent = mgr.createConfirmDeviceCredentialIntent(null, null);
        if (confirmIntent != null) {
            try {
                startActivityForResult(confirmIntent, CONFIRM_CREDENTIALS_REQUEST_CODE);
                mPasswordActivityStarted = true;
                new FingerprintManagerEx(this).resetFingerprintTimeout();

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.android.action_confirmpassword");
                filter.setPriority(1000);
                registerReceiver(mConfirmReceiver, filter,
                        "com.hihonor.hnasm.permission_confirmpassword", null, Context.RECEIVER_EXPORTED);

                Settings.System.putInt(getApplicationContext().getContentResolver(), "fido_req_cfmpwd", 1);
            } catch (Exception e) {
                HnLogger.w(TAG, "start activity failed");
            }
        } else {
            HnLogger.w(TAG, "startPasswordActivity intent is null");
        }
    }

    /**
     * shake animation when match is failed.
     */
    private void shakeFingerprintIcon() {
        TranslateAnimation moveAnim =
                new TranslateAnimation(0 - SHAKE_RADIUS, 0 + SHAKE_RADIUS, 0, 0);
        moveAnim.setDuration(SHAKE_TIME);
        moveAnim.setRepeatCount(REPEAT_COUNT);
        moveAnim.setRepeatMode(Animation.REVERSE);
        mFingerprintIcon.setAnimation(moveAnim);
        moveAnim.start();
    }

    /**
     * Stores the result first, so the shared result matches the UI. The type-specific handler must
     * run before the lockout timer starts, because on ERRORAUTH it is the handler that creates
     * mLockoutTimer.
     */
    private void updateDialogResult(int type, final IMatcher.RESULT result) {
        HnLogger.i(TAG, "updateAlertDialog start");
        ActivityCommunication.setResult(result);
        if (type == 0) {
            handleRegisterResult(result);
        } else {
            handleAuthResult(result);
        }

        if (mDialog != null && mDialog.isShowing()) {
            // Re-applies the content view to a showing plain dialog after its texts changed.
            mDialog.setView(mDialogView);
        }
        if (result == IMatcher.RESULT.MISMATCH) {
            shakeFingerprintIcon();
        } else if (result == IMatcher.RESULT.ERRORAUTH) {
            mLockoutTimer.start();
        } else {
            HnLogger.i(TAG, "result is not MISMATCH or ERRORAUTH");
        }
        fitTextToLines(mTitleTextView, MIN_LINE_COUNT);
        fitTextToLines(mTransTextView, MAX_LINE_COUNT);
        fitTextToLines(mDescriptionTextView, MAX_LINE_COUNT);
    }

    /**
     * Acts only on the device-check branch, for the confirm action from an app with the system
     * uid. It then ends the prompt as CANCEL and clears the setting flag raised by
     * startPasswordConfirm.
     */
    private class ConfirmPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FidoUtils.isDocomoDevice() || intent == null
                    || (!"com.android.action_confirmpassword".equals(intent.getAction()))) {
                return;
            }
            try {
                PackageManager pm = getPackageManager();
                if (pm == null) {
                    return;
                }
                ApplicationInfo applicationInfo = pm.getApplicationInfo(intent.getPackage(), 0);
                if (applicationInfo.uid == UID_SYSTEM) {
                    HnLogger.i(TAG,"HnMatchActivity-onReceive");
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                    Settings.System.putInt(getApplicationContext().getContentResolver(), "fido_req_cfmpwd", 0);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException)
            {
                HnLogger.w(TAG,"get ApplicationInfo-error");
            }
        }
    }

    /**
     * fingerprint auth callback.
     */
    private class AuthCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            HnLogger.w(TAG, "onAuthenticationError: errorCode = " + errorCode + ", errString = "
                    + errString);
            if (errorCode == FingerprintManager
                    .FINGERPRINT_ERROR_LOCKOUT) {
                // Password confirm
                if (FidoUtils.isDocomoDevice()) {
                    FidoUtils.setBioAuthEnabled(HnMatchActivity.this, true);
                    startPasswordConfirm();
                } else {
                    updateDialogResult(mUiType, IMatcher.RESULT.ERRORAUTH);
                }
            } else if (errorCode == FingerprintManager
                    .FINGERPRINT_ERROR_CANCELED) {
                updateDialogResult(mUiType, IMatcher.RESULT.CANCEL);
            } else {
                HnLogger.i(TAG, "errorCode is not FINGERPRINT_ERROR_LOCKOUT or FINGERPRINT_ERROR_CANCELED");
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {}

        @Override
        public void onAuthenticationFailed() {
            // A failure reported when no attempts remain is ignored here, so no mismatch text or
            // shake is shown.
            if (mFingerprintManager.getRemainingNum() != 0) {
                HnLogger.w(TAG, "fingerprint authentication failed");
                updateDialogResult(mUiType, IMatcher.RESULT.MISMATCH);
                if (mFingerprintSensorType > 0) {
                    HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_UD_MISMATCH, 0);
                }
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            HnLogger.i(TAG, "fingerprint authentication succeeded");
            // The timeout is removed first, so only the 1 s dismiss can close the dialog after a
            // match.
            mHandler.removeCallbacks(mCancelTask);
            mHandler.postDelayed(mDismissTask, 1000);
            updateDialogResult(mUiType, IMatcher.RESULT.SUCCESS);
        }
    }

    /**
     * Static, so it holds no activity reference; it writes only to ActivityCommunication.
     */
    private static class VerificationListener implements FingerprintManagerEx.AuthenticatorListener {
        public void onIsUserIDValidResult(boolean resultCode) {}

        public void onUserVerificationResult(int resultCode, byte[] userId, byte[] uvt) {
            // Token and user id are stored before the result check, so they survive even when an
            // earlier result wins.
            ActivityCommunication.setUvt(uvt);
            ActivityCommunication.setUserId(userId);
            // A result already set is kept. A CANCEL from onPause or a button, or an earlier
            // ERRORAUTH, is not overwritten by the matcher's report. The user id and token are
            // stored either way.
            if (ActivityCommunication.getResult() == null) {
                if (resultCode == 0) {
                    ActivityCommunication.setResult(IMatcher.RESULT.MISMATCH);
                } else if (resultCode == 1) {
                    ActivityCommunication.setResult(IMatcher.RESULT.SUCCESS);
                } else {
                    ActivityCommunication.setResult(IMatcher.RESULT.ERRORAUTH);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HnLogger.w(TAG, "HnMatchActivity-onActivityResult, requestCode: "
                + requestCode + "; resultCode: " + resultCode);
        // Cleared before branching so a later lockout can open the credential screen again.
        mPasswordActivityStarted = false;
        Settings.System.putInt(getApplicationContext().getContentResolver(), "fido_req_cfmpwd", 0);

        // After a confirmed credential, the lockout is cleared and verification restarts after
        // 1 s. Any other outcome ends the session as CANCEL.
        if (requestCode == CONFIRM_CREDENTIALS_REQUEST_CODE
                && (resultCode == RESULT_OK)) {
            // Resets the fingerprint timeout and clears the bio-auth flag, so a new activity does
            // not start with the credential screen again.
            new FingerprintManagerEx(this).resetFingerprintTimeout();
            FidoUtils.setBioAuthEnabled(this, false);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (mUdDialog != null && mUdDialog.isShowing()) {
                mUdDialog.dismiss();
            }

            // The old verify is cancelled before mRestartTask starts a new one.
            stopVerification();

            // The Handler can still be null when the credential screen was opened from onCreate
            // before any verification ran.
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(mRestartTask, RESTART_MAX_DURATION);
        } else {
            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HnLogger.i(TAG, "HnMatchActivity onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowSideMode();
        mFingerprintManager = new FingerprintManagerEx(this);
        HnLogger.i(TAG, "HnMatchActivity onCreate");
        registerReceiver(mHomeReceiver, new IntentFilter(CLOSE_SYSTEM_DIALOGS_ACTION), "com.hihonor.hnasm.permission_confirmpassword",
                null, Context.RECEIVER_EXPORTED);
        ActivityCommunication.setMatchActivity(this);
        ActivityCommunication.setResult(null);
        if (FidoUtils.isDocomoDevice()) {
            if (FidoUtils.isBioAuthEnabled(this)) {
                startPasswordConfirm();
            } else {
                startVerification();
            }
        } else {
            startVerification();
        }
    }

    @Override
    protected void onDestroy() {
        HnLogger.i(TAG, "HnMatchActivity onDestroy");
        super.onDestroy();
        ActivityCommunication.setMatchActivity(null);
        recycleResource();
        try {
            ActivityCommunication.semaphore.release();
        } catch (Exception e) {
            HnLogger.e(TAG, "HnActivityCommunication release lock error");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        HnLogger.i(TAG, "HnMatchActivity onPause");
        if (!isFinishing()) {
            if (FidoUtils.isDocomoDevice()) {
                if (!mPasswordActivityStarted) {
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                }
            } else {
                ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
            }
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            stopVerification();

            if (FidoUtils.isDocomoDevice()) {
                if (!mPasswordActivityStarted) {
                    finish();
                    overridePendingTransition(0, 0);
                }

                if (mHandler != null) {
                    mHandler.removeCallbacks(mCancelTask);
                }
            } else {
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    // Counts down the lockout and closes the dialog when it ends.
    class LockoutTimer extends CountDownTimer {
        /**
         * Built with the remaining lockout in ms and a 1 s interval.
         */
        LockoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds, rounded down: 29 500 ms shows 29.
            int seconds = (int) (millisUntilFinished / 1000);
            String text = getResources().getQuantityString(
                    R.plurals.applock_fingerprint_error_locked, seconds, seconds);
            if (mDescriptionTextView != null) {
                mDescriptionTextView.setText(text);
            }
            if (mImageView != null) {
                mImageView.setContentDescription(text);
            }
            if (mImageWrapTextView != null) {
                mImageWrapTextView.setText(text);
            }

            // Only the first tick after a lockout is announced; later ticks update the text
            // silently.
            if (mIsRequiresAnnounceForAccessibility && null != mDescriptionTextView) {
                mDescriptionTextView.announceForAccessibility(text);
                mIsRequiresAnnounceForAccessibility = false;
            }
        }

        @Override
        public void onFinish() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            stopVerification();
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Shows the fail icon and removes the 30 s timeout, so a longer lockout is not cut short. It
     * builds the countdown from the remaining lockout time but does not start it.
     */
    private void showFailureAndLockout() {
        mFingerprintIcon.setImageResource(R.drawable.ic_public_verify_fail);
        mHandler.removeCallbacks(mCancelTask);
        long timeLockOut = mFingerprintManager.getRemainingTime();
        mIsRequiresAnnounceForAccessibility = true;
        mLockoutTimer = new LockoutTimer(timeLockOut, DURATION_COUNTDOWN_INTERVAL);
    }

    /**
     * Shared close path for timeout, success and closeDialog; it sets no result of its own.
     */
    private void dismissAndFinish() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        stopVerification();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Public close entry; it keeps whatever result is already stored.
     */
    public void closeDialog() {
        dismissAndFinish();
    }

    /**
     * Cancels on the home or recent-apps reason; a bad extra is logged and ignored.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason;
            if (intent == null || !CLOSE_SYSTEM_DIALOGS_ACTION.equals(intent.getAction())) {
                return;
            }
            try {
                reason = intent.getStringExtra(KEY_REASON_STRING);
                HnLogger.i(TAG, "reason :" + reason);
                if (KEY_REASON_HOME_KEY.equals(reason)
                        || KEY_REASON_RECENT_APPS.equals(reason)) {
                    HnLogger.i(TAG, "HomeMonitorReceiver on cancel");
                    cancelAuthentication(mUiType);
                }
            } catch (BadParcelableException e) {
                HnLogger.e(TAG, "get intent extra data error");
            } catch (RuntimeException e) {
                HnLogger.e(TAG, "get intent extra data runtime exception");
            }
        }
    }

    /**
     * Common cancel path for the close icon, dialog cancel, home key and enroll button. A stored
     * ERRORAUTH is kept and reported as a cancel during lockout; any other result becomes CANCEL.
     */
    private void cancelAuthentication(final int type) {
        HnLogger.i(TAG, "closeListener");
        if (type == 0) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_CANCEL_REG, 0);
        } else {
            reportEvent(FPID_CANCEL_AUTHENTICATION, FPID_CANCEL_TRANSACTION);
        }
        if (ActivityCommunication.getResult() == IMatcher.RESULT.ERRORAUTH) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), FPID_CANCEL_AUTH, 0);
        } else {
            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
        }
        stopVerification();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Places the dialog so the fingerprint view sits on the sensor. Example: sensor top 1800 and
     * bottom 2000 at scale 1.0 give a centre of 1900. Adding half of a 300 px view gives 2050,
     * plus 48 px padding gives 2098. On a 2400 px screen the bottom offset is 302. An array of
     * four or fewer entries only logs.
     */
    private void showUdFingerprintDialog(final int type, JsonUIIn uiIn) {
        if (mIsDescriptionShow) {
            return;
        }
        initUdFingerprintView();
        initUdFpDialog(mUdFingerView, type, uiIn);
        int[] fpPositionArray = FingerprintManagerEx.getHardwarePosition();
        TypedValue value = new TypedValue();
        this.getTheme().resolveAttribute(33620184, value, true);
        int paddingHorizontal = (int) (this.getResources().getDimensionPixelSize(value.resourceId)
                * mUdDisplayDensity + 0.5f);
        int fpViewHeight = (int) (this.getResources().getDimensionPixelSize(
                R.dimen.ud_finger_print_view_height) * mUdDisplayDensity + 0.5f);
        // The length check guards index 3, the fourth entry, used with index 1 for the vertical
        // centre.
        if (fpPositionArray.length > 1 && fpPositionArray.length > 3) {
            int dialogYPosition =
                    ((int) ((((float) (fpPositionArray[1] + fpPositionArray[3]))
                            * 0.5f) * mRealImageDensity + (((float) fpViewHeight) * 0.5f)))
                            + paddingHorizontal;
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.DialogTheme)
                            .setCancelable(true);
            mUdDialog = builder.create();
            mUdDialog.getWindow().setDimAmount(0.6f);
            // The bottom padding matches the padding added to dialogYPosition, keeping the view on
            // the sensor.
            mUdDialog.setView(mUdFingerView, 0, 0, 0, paddingHorizontal);

            WindowManager.LayoutParams layoutParams =
                    mUdDialog.getWindow().getAttributes();
            layoutParams.y = getScreenHeight() - dialogYPosition;
            layoutParams.gravity = Gravity.BOTTOM;

            mUdDialog.getWindow().setAttributes(layoutParams);
            saveFreeformState();
            mUdDialog.show();
            mUdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    HnLogger.i(TAG, "ud dialog cancelListener");
                    cancelAuthentication(type);
                }
            });
            int navigationBarId = this.getResources()
                    .getIdentifier("config_showNavigationBar", "bool", "android");
            // Bars are hidden only if the platform config resource exists and is true.
            boolean hasButtonBar = navigationBarId != 0 && this.getResources().getBoolean(navigationBarId);
            if (hasButtonBar) {
                hideNavigationBar(mUdDialog.getWindow().getDecorView());
            }
            setCloseListener(type);
            return;
        }
        HnLogger.e(TAG, "FP_START_POSITION or FP_END_POSITION is out of bound");
    }

    /**
     * Scales the image size by mUdDisplayDensity and rounds with +0.5: 200 px at 1.333 gives 266.6
     * + 0.5, cast to 267.
     */
    private void initUdFingerprintView() {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUdFingerView = (RelativeLayout) inflater
                .inflate(R.layout.ud_fingerprint_image_view, null);
        mImageView = mUdFingerView.findViewById(R.id.ud_finger_image);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageView.getLayoutParams();
        int width = this.getResources().getDimensionPixelSize(R.dimen.ud_finger_print_view_width);
        int height = this.getResources().getDimensionPixelSize(R.dimen.ud_finger_print_view_height);
        params.width = (int) (width * mUdDisplayDensity + 0.5f);
        params.height = (int) (height * mUdDisplayDensity + 0.5f);
        mImageView.setLayoutParams(params);
    }
}
