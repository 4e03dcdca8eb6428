/*
 * Shows a dialog that verifies the user's face for a FIDO matcher request and publishes the
 * outcome through ActivityCommunication's static state: a RESULT value, the user verification
 * token bytes and a packed 32-byte user id. onCreate builds the face manager and records whether
 * any face is enrolled. It then either asks for the device credential first or calls
 * startAuthentication, which parses the uiParameters JSON, builds the dialog and initializes the
 * manager. One second later it prepares pay info and starts face authentication, under a 30-second
 * timeout. Face results that change the UI are posted as MESSAGE_ALERT_DIALOG_HANDLE messages
 * carrying uiType and a RESULT ordinal, and the handler passes them to updateAlertDialog. Every
 * closing path ends in finish, and onDestroy releases resources and
 * ActivityCommunication.semaphore.
 */
package com.hihonor.hnasm.faceidauthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIIn;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.android.widget.HwTextView;
import com.hihonor.android.widget.ImageView;
import com.hihonor.hnasm.FidoUtils;
import com.hihonor.hnasm.HiViewReporter;
import com.hihonor.hnasm.MultiWindowConfig;
import com.hihonor.hnasm.ActivityCommunication;
import com.hihonor.hnasm.HnLogger;
import com.hihonor.hnasm.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Runs face verification for the FIDO matcher in a dialog and reports the outcome through
 * ActivityCommunication. Face callbacks reach the UI only as MESSAGE_ALERT_DIALOG_HANDLE
 * messages on handler.
 */
public class HnFaceIdMatchActivity extends Activity {
    private static final String TAG = "FIDO_ASM";

    /**
     * Message "what" used for dialog updates; arg1 carries the uiType and arg2 the RESULT ordinal,
     * both read back in updateAlertDialog.
     */
    private static final int MESSAGE_ALERT_DIALOG_HANDLE = -1122868;

    /**
     * Delay used before the first authentication attempt, before closing after a success, and
     * before restarting after the device credential is confirmed.
     */
    private static final int ONE_SECOND_MILLISECOND = 1000;

    /**
     * Measured from startAuthentication; if nothing removes timeoutRunnable first, the result
     * becomes TIMEOUT and the activity closes.
     */
    private static final int TIMEOUT_MILLISECOND = 30000;

    /**
     * Compared with TCDisplay_type in loadTransactionContent; only this type is decoded and later
     * shown.
     */
    private static final String TCDISPLAY_TYPE_TEXT = "text/plain";

    private static final String TCDISPLAY_TYPE_IMG = "image/png";

    private static final int BYTES_PER_INT = 4;

    /**
     * Broadcast action that ConfirmPasswordReceiver accepts; it is registered only while the
     * device credential screen is being shown.
     */
    private static final String ACTION_CONFIRM_PASSWORD = "com.android.action_confirmpassword";

    private static final String PERMISSION = "com.hihonor.hnasm.permission_confirmpassword";

    /**
     * Resolved by name at runtime through getIdentifier each time a dialog is built.
     */
    private static final String THEME_DIALOG_ALERT = "androidhnext:style/Theme.Magic.Dialog.Alert";

    /**
     * Values of the "uiType" intent extra; initAlertDialog and updateAlertDialog test only for
     * UI_TYPE_REGISTER, so any other non-negative value takes the authenticate path.
     */
    private static final int UI_TYPE_REGISTER = 0;

    private static final int UI_TYPE_AUTHENTICATE = 1;

    /**
     * flowType is set to one of these only on the authenticate path; for registration it stays 0,
     * so checks against FLOW_WITH_TRANSACTION treat registration like a flow without a
     * transaction.
     */
    private static final int FLOW_WITHOUT_TRANSACTION = 1001;

    private static final int FLOW_WITH_TRANSACTION = 1002;

    /**
     * 32 bytes = UVTLEN (8) ints * BYTES_PER_INT (4) bytes each.
     */
    private static final int AAIDLEN = 32;

    /**
     * Number of ints getPayResult writes into the result key; packIntsToBytes turns them into
     * AAIDLEN bytes.
     */
    private static final int UVTLEN = 8;

    /**
     * Request code for the device credential screen, matched in onActivityResult.
     */
    private static final int REQUEST_CREDENTIAL = 3;

    /**
     * NIBBLE_BITS * 2 = 8, the shift step in bits between consecutive bytes of an int.
     */
    private static final int NIBBLE_BITS = 4;

    /**
     * Shake parameters: the icon moves horizontally from -25 to 25 pixels in 50 ms, and with three
     * repeats in REVERSE mode it makes four passes, 200 ms in total.
     */
    private static final float BEGIN_X = -25F;

    private static final float END_X = 25F;

    private static final int END_Y = 0;

    private static final int DURATION = 50;

    private static final int REPEAT_COUNT = 3;

    private static final int BYTE_MASK = 0xff;

    /**
     * Pre-incremented in authenticate, so the first face request uses 1001 and each retry gets a
     * new id.
     */
    private int requestId = 1000;

    private HwTextView titleView;

    private HwTextView hintView;

    private HwTextView wrapHintView;

    private ImageView fingerprintImage = null;

    /**
     * Created in handleAuthError and started only in handleDialogResult; onFinish closes the
     * activity when the lockout countdown runs out.
     */
    private LockoutTimer lockoutTimer = null;

    private AlertDialog alertDialog = null;

    private Handler handler = null;

    private View dialogView = null;

    private Bitmap bitmapFirst = null;

    private Bitmap bitmapSecond = null;

    private Bitmap bitmapThird = null;

    /**
     * Receives the eight result-key ints as big-endian bytes and is handed to
     * ActivityCommunication.setUserId.
     */
    private byte[] keyBuffer = new byte[AAIDLEN];

    /**
     * Scratch buffer that getPayResult fills; only its first uvtLen bytes are copied into
     * payResultBytes.
     */
    private byte[] payBuffer = new byte[4096];

    private byte[] payResultBytes = null;

    private int uiType = 0;

    private int flowType = 0;

    /**
     * Decoded transaction text, set in loadTransactionContent and shown by showTransactionDialog
     * after a successful match.
     */
    private String transactionText = null;

    /**
     * True while the device credential screen is up; it blocks a second launch in
     * startConfirmCredential and keeps onPause from cancelling on the device-check path.
     */
    private boolean passwordStarted = false;

    /**
     * Set to true for each new lockout so LockoutTimer announces the countdown text only on its
     * first tick.
     */
    private boolean announcePending = true;

    /**
     * Ids returned when saveFreeformStack hides freeform stacks; dismissDialog passes them back to
     * make those stacks visible again.
     */
    private int[] freeformStackIds;

    private ConfirmPasswordReceiver confirmPasswordReceiver =
            new ConfirmPasswordReceiver();

    /**
     * Read from the face callback as well as from the activity methods, and set to null in
     * recycleResources, so most users check it for null first.
     */
    private volatile FaceRecognizeManager faceManager = null;

    /**
     * Posted by startAuthentication; removed on a successful match, on a lockout, on transaction
     * confirmation and, on the device-check path, in onPause.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            HnLogger.i(TAG, "mTimeoutRunnable timeout");
            ActivityCommunication.setResult(IMatcher.RESULT.TIMEOUT);
            closeActivity();
        }
    };

    /**
     * Closes without touching the result, which the success path has already stored; posting it
     * one second late keeps the success icon and text on screen for that second.
     */
    private Runnable abortRunnable = new Runnable() {
        @Override
        public void run() {
            HnLogger.i(TAG, "mAbortDialogRunnable abort");
            closeActivity();
        }
    };

    /**
     * Runs one second after startAuthentication. It parses uiParameters again on its own, decodes
     * the final challenge, asks the manager to prepare pay info and then starts face
     * authentication. A non-zero return from either step ends the activity with ERRORAUTH.
     */
    private Runnable authenticateRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = getIntent();
            if (intent == null) {
                HnLogger.w(TAG, "getIntent is null");
                finishWithError();
                return;
            }
            String uiParameters = intent.getStringExtra("uiParameters");
            JsonUIIn jsonUIIn;
            try {
                jsonUIIn = new Gson().fromJson(uiParameters, JsonUIIn.class);
            } catch (JsonSyntaxException e) {
                HnLogger.i(TAG, "Json Syntax exception");
                finishWithError();
                return;
            }
            if (jsonUIIn == null) {
                HnLogger.w(TAG, "get uiParameters is null");
                return;
            } 
            HnLogger.i(TAG, "mAuthenticateRunnable start");

            byte[] aaidbytes = null;
            try {
                // UTF-8 is a charset every Java platform supports, so the catch is not expected to
                // run.
                aaidbytes = "0081#0002".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                HnLogger.w(TAG, "aaid getbytes error");
            }
            // The challenge is read as unpadded base64url.
            byte[] finalChallenge = Base64.decode(jsonUIIn.getFinalChallenge(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Four-byte auth type whose first byte is 1 and the other three are 0.
            byte[] authType = new byte[4];
            authType[0] = 1;
            if (faceManager == null) {
                HnLogger.w(TAG, "Start authenticate error, mManager is null");
                finishWithError();
                return;
            }
            int result = faceManager.preparePayInfo(aaidbytes, finalChallenge, authType);
            if (result != 0) {
                HnLogger.w(TAG, "Start prepare error, ret = " + result);
                finishWithError();
                return;
            }
            int ret = authenticate();
            if (ret != 0) {
                HnLogger.w(TAG, "Start authenticate error, ret = " + ret);
                finishWithError();
            }
        }
    };

    /**
     * Posted by onActivityResult after the device credential is confirmed; it reruns the whole
     * startAuthentication path, including building a new dialog.
     */
    private Runnable startAuthRunnable = new Runnable() {
        @Override
        public void run() {
            startAuthentication();
        }
    };

    /**
     * Undoes saveFreeformStack by passing the saved ids with visibility true, then dismisses the
     * dialog if it is showing. Callers can run it more than once, because a dialog that is already
     * dismissed is skipped.
     */
    private void dismissDialog() {
        if (MultiWindowConfig.multiWindowOptimization) {
            if (freeformStackIds != null && freeformStackIds.length > 0) {
                ActivityManagerEx.setFreeformStackVisibility(
                        0, freeformStackIds, true);
            }
        }
        if (alertDialog != null  && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * A null or empty id array counts as no enrolled face. The stored flag decides the
     * registration title, the hint text and whether the Enroll button is added.
     */
    private void checkEnrolledFace() {
        if (faceManager != null) {
            int[] enrolledFaceIds = faceManager.getEnrolledFaceIDs();
            boolean hasEnrolledFaceId = (enrolledFaceIds != null && enrolledFaceIds.length > 0);
            HnLogger.i(TAG, "hasEnrolledFaceId: " + hasEnrolledFaceId);
            ActivityCommunication.setFaceEnrolled(hasEnrolledFaceId);
        } else {
            HnLogger.w(TAG, "FaceIdManager is not functional");
        }
    }

    /**
     * Prepares the lockout state. The timeout is removed because LockoutTimer ends the activity
     * instead. The timer spans the manager's remaining lockout time and ticks every second, and
     * handleDialogResult starts it afterwards.
     */
    private void handleAuthError() {
        HnLogger.i(TAG, "auth error case");
        fingerprintImage.setImageResource(R.drawable.ic_public_verify_fail);
        handler.removeCallbacks(timeoutRunnable);
        long timeSpan = faceManager.getRemainingTime();
        announcePending = true;
        lockoutTimer = new LockoutTimer(timeSpan, 1000);
    }

    private void finishWithError() {
        ActivityCommunication.setResult(IMatcher.RESULT.ERRORAUTH);
        finish();
    }

    /**
     * Builds the second dialog shown after a successful match on a transaction flow. Confirm
     * stores SUCCESS, removes the timeout and closes one second later through abortRunnable;
     * Cancel stores CANCEL and finishes at once.
     */
    private AlertDialog.Builder buildTransactionDialog(View transactionDialogView,
       ContextThemeWrapper contextThemeWrapper) {
        AlertDialog.Builder transactionBuilder =
          new AlertDialog.Builder(contextThemeWrapper);
        transactionBuilder.setCancelable(false).setView(transactionDialogView);
        transactionBuilder.setPositiveButton(R.string.fido_face_confirm_transaction_button,
           new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                HnLogger.i(TAG, "agree the transaction");
                HiViewReporter.reportAuthenticate(
                  getApplicationContext(), 992271302, 1);
                ActivityCommunication.setResult(IMatcher.RESULT.SUCCESS);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(abortRunnable, ONE_SECOND_MILLISECOND);
            }
        });
        transactionBuilder
          .setNegativeButton(R.string.fido_face_cancel_transaction_button,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                HnLogger.i(TAG, "click cancel button on showTransactionDialog");
                HiViewReporter.reportAuthenticate(
                  getApplicationContext(), 992271304, 1);
                ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                finish();
            }
        })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  HnLogger.i(TAG, "click setOnCancelListener in showTransactionDialog");
                  HiViewReporter.reportAuthenticate(getApplicationContext(), 992271304, 1);
                  ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                  finish();
              }
          });
        return transactionBuilder;
    }

    /**
     * Reports regevent when the flow has no transaction and payevent otherwise, which includes
     * flowType 0.
     */
    private void reportEvent(int regevent, int payevent) {
        if (flowType == FLOW_WITHOUT_TRANSACTION) {
            HiViewReporter.reportAuthenticate(getApplicationContext(), regevent, 1);
        } else {
            HiViewReporter.reportAuthenticate(getApplicationContext(), payevent, 1);
        }
    }

    /**
     * Puts dialogView back into the dialog, then runs the visual part of a result. For ERRORAUTH,
     * lockoutTimer must already exist; both callers call handleAuthError first, directly or
     * through handleRegisterResult, so the timer is never null here.
     */
    private void handleDialogResult(IMatcher.RESULT resultEnum) {
        alertDialog.setView(dialogView);
        if (resultEnum == IMatcher.RESULT.MISMATCH) {
            shakeFingerprintIcon();
        } else if (resultEnum == IMatcher.RESULT.ERRORAUTH) {
            lockoutTimer.start();
        } else {
            HnLogger.i(TAG, "resultEnum is not MISMATCH or ERRORAUTH");
        }
    }

    private void showDialog(AlertDialog.Builder alertDialogBuilder) {
        alertDialog = alertDialogBuilder.create();
        // On devices matched by the FidoUtils device check, the window is marked to show over the
        // keyguard when the keyguard is locked; the flag is added before show.
        if (FidoUtils.isDocomoDevice()) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
                    Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardLocked()) {
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        alertDialog.show();
        if (FidoUtils.isDocomoDevice()) {
            // The dialog is not cancelable, so Back is handled here on key release: it stores
            // CANCEL, dismisses and finishes. Returning false still passes the key on.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                           && (event.getAction() == KeyEvent.ACTION_UP)) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                            dismissDialog();
                            finish();
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Registration results: ERRORAUTH starts the lockout path, MISMATCH reports and retries, and
     * SUCCESS shows the associated text and disables Cancel. Closing after a registration success
     * comes from handleAuthSuccess, which posts abortRunnable because flowType is not
     * FLOW_WITH_TRANSACTION.
     */
    private void handleRegisterResult(IMatcher.RESULT resultEnum) {
        HnLogger.i(TAG, "handle register");
        switch (resultEnum) {
            case ERRORAUTH:
                handleAuthError();
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271103, 1);
                break;
            case MISMATCH:
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271101, 1);
                handleMismatch();
                break;
            case SUCCESS:
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271102, 1);
                hintView.setText(R.string.fido_asm_text_associated);
                wrapHintView.setText(R.string.fido_asm_text_associated);
                String msg = getResources().getString(R.string.fido_asm_text_associated);
                hintView.announceForAccessibility(msg);
                fingerprintImage.setImageResource(R.drawable.ic_public_verify_success);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                break;
            case CANCEL:
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271104, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Only text content is decoded; the view is hidden until showTransactionDialog fills it. Image
     * content is logged and leaves transactionText null.
     */
    private void loadTransactionContent(JsonUIIn uIparams, HwTextView transactionView) {
        String transType = uIparams.getTCDisplay_type();
        if (TCDISPLAY_TYPE_TEXT.equals(transType)) {
            // Uses the same flags as the challenge. The text is kept for later, and the view stays
            // hidden until verification succeeds.
            byte[] transContentByte = Base64.decode(uIparams.getTransContent(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            transactionText = new String(transContentByte, StandardCharsets.UTF_8);
            transactionView.setVisibility(View.GONE);
        } else if (TCDISPLAY_TYPE_IMG.equals(transType)) {
            HnLogger.e(TAG, "transaction transType error");
        } else {
            HnLogger.i(TAG, "transType is not text or image");
        }
    }

    /**
     * When multi-window optimization is on and the window mode is not 102, every freeform stack is
     * hidden and the returned ids are kept for dismissDialog. It runs before each dialog is shown.
     */
    private void saveFreeformStack() {
        int stackId = ActivityManagerEx.getActivityWindowMode(this);
        if (MultiWindowConfig.multiWindowOptimization && stackId != 102) {
            freeformStackIds = ActivityManagerEx.setFreeformStackVisibility(
                    0, new int[]{}, false);
        }
    }

    private void initFaceManager() {
        // Callback type 2 with code 1 goes to handleErrorCode. Type 3 posts CANCEL and only then
        // stores CANCEL, because sendMessageIfActive drops every message once the stored result is
        // CANCEL.
        faceManager = new FaceRecognizeManager(this, new FaceRecognizeManager.FaceRecognizeCallback() {
            @Override
            public void onCallbackEvent(int reqId, int type, int code, int errorCode) {
                switch (type) {
                    case 2:
                        HnLogger.w(TAG, "TYPE_CALLBACK_AUTH, type = " + type + ", errorCode = " + errorCode);
                        if (code == 1) {
                            handleErrorCode(errorCode);
                        }
                        break;
                    case 3:
                        HnLogger.w(TAG, "Face id manager auth task is removed");
                        Message msgAlert = Message.obtain(handler, MESSAGE_ALERT_DIALOG_HANDLE, uiType,
                                IMatcher.RESULT.CANCEL.ordinal());
                        sendMessageIfActive(msgAlert);
                        ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                        break;
                    default:
                        break;
                }
            }

            // 0 is a match, 3 a mismatch, and 8 locks out. 4, 5 and 30 are logged as acquire info
            // and start a new attempt straight away without changing the dialog. On lockout,
            // devices matched by the FidoUtils device check switch to the device credential; the
            // others post ERRORAUTH.
            private void handleErrorCode(int errorCode) {
                switch (errorCode) {
                    case 0:
                        handleAuthSuccess();
                        break;
                    case 3:
                        HnLogger.w(TAG, "Face id auth fail");
                        Message authFailMsg = Message.obtain(handler, MESSAGE_ALERT_DIALOG_HANDLE, uiType,
                                IMatcher.RESULT.MISMATCH.ordinal());
                        sendMessageIfActive(authFailMsg);
                        break;
                    case 4:
                    case 5:
                    case 30:
                        HnLogger.w(TAG, "Acquire info, errorCode = " + errorCode);
                        authenticate();
                        break;
                    case 8:
                        // locked out: fall back to the device credential where supported
                        if (FidoUtils.isDocomoDevice()) {
                            FidoUtils.setBioAuthEnabled(
                                    HnFaceIdMatchActivity.this, true);
                            startConfirmCredential();
                        } else {
                            Message authLockedMsg = Message.obtain(handler, MESSAGE_ALERT_DIALOG_HANDLE, uiType,
                                    IMatcher.RESULT.ERRORAUTH.ordinal());
                            sendMessageIfActive(authLockedMsg);
                        }
                        break;
                    default:
                        HnLogger.w(TAG, "TYPE_CALLBACK_AUTH, other errorCode = " + errorCode);
                        break;
                }
            }

            // Fetches the pay result: eight key ints, the token bytes in payBuffer and their
            // length in uvtLen[0]. A non-zero return or a zero length fails with ERRORAUTH.
            // Otherwise it copies the token, packs the key, publishes both and then posts SUCCESS.
            private void handleAuthSuccess() {
                HnLogger.i(TAG, "Face id auth success, start to get uvt");
                int[] uvtLen = new int[1];
                int[] resultKey = new int[UVTLEN];
                // An empty array is passed as the last getPayResult argument.
                byte[] callUVT = new byte[0];
                if (faceManager == null) {
                    HnLogger.e(TAG, "handle callback error, mManager is null");
                    finishWithError();
                    return;
                }
                int ret = faceManager.getPayResult(resultKey, payBuffer, uvtLen, callUVT);
                if (ret != 0 || uvtLen[0] == 0) {
                    HnLogger.w(TAG, "Start get uvt error, ret = " + ret + ", uvtLen = " + uvtLen[0]);
                    finishWithError();
                    return;
                }
                if (payResultBytes == null) {
                    payResultBytes = new byte[uvtLen[0]];
                }
                System.arraycopy(payBuffer, 0, payResultBytes, 0, uvtLen[0]);
                packIntsToBytes(resultKey, keyBuffer, UVTLEN);
                ActivityCommunication.setUvt(payResultBytes);
                ActivityCommunication.setUserId(keyBuffer);
                handler.removeCallbacks(timeoutRunnable);
                // A transaction flow stays open so the user can confirm in the transaction dialog;
                // its Confirm button posts abortRunnable instead.
                if (flowType != FLOW_WITH_TRANSACTION) {
                    // start abort runnable
                    handler.postDelayed(abortRunnable, ONE_SECOND_MILLISECOND);
                }
                Message alertMsg = Message.obtain(handler, MESSAGE_ALERT_DIALOG_HANDLE, uiType,
                        IMatcher.RESULT.SUCCESS.ordinal());
                sendMessageIfActive(alertMsg);
            }
        });
    }

    /**
     * Builds the dialog content before showing it. Registration hides the transaction view and
     * picks its title from the enrolled flag. Authentication sets flowType from whether
     * transContent is null: a null value gives FLOW_WITHOUT_TRANSACTION and any other value gives
     * FLOW_WITH_TRANSACTION.
     */
    private void initAlertDialog(int uiTypeValue, JsonUIIn uiParameters) {
        HnLogger.i(TAG, "init alertDialog");
        inflateDialogViews();
        HwTextView transactionView = dialogView.findViewById(R.id.tv_transaction);
        if (uiTypeValue == UI_TYPE_REGISTER) {
            HnLogger.i(TAG, "init alertDialog register");
            HiViewReporter.reportAuthenticate(getApplicationContext(), 992271100, 1);
            transactionView.setVisibility(View.GONE);
            if (!ActivityCommunication.isFaceEnrolled()) {
                titleView.setText(R.string.fido_asm_title_enroll_face);
                hintView.setText(R.string.fido_asm_text_noFace);
                wrapHintView.setText(R.string.fido_asm_text_noFace);
            } else {
                titleView.setText(R.string.fido_asm_title_link_face);
            }
        } else {
            if (uiParameters.getTransContent() == null) {
                flowType = FLOW_WITHOUT_TRANSACTION;
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271200, 1);
                transactionView.setVisibility(View.GONE);
                titleView.setText(R.string.fido_asm_title_authenticate_face);
            } else {
                flowType = FLOW_WITH_TRANSACTION;
                HiViewReporter.reportAuthenticate(getApplicationContext(), 992271300, 1);
                titleView.setText(R.string.fido_asm_title_authenticate_face);
                loadTransactionContent(uiParameters, transactionView);
            }
        }
        showAlertDialog(uiTypeValue, dialogView, uiParameters);
    }

    // Writes the first intLen ints of src into dest, each as four big-endian bytes.
    private void packIntsToBytes(int[] src, byte[] dest, int intLen) {
        if (src == null || dest == null || intLen > src.length
                || dest.length < intLen * BYTES_PER_INT) {
            return;
        }
        for (int i = 0; i < intLen; i++) {
            for (int n = 0; n < BYTES_PER_INT; n++) {
                dest[(i * BYTES_PER_INT) + n] =
                        (byte) ((src[i] >> ((BYTES_PER_INT - n - 1) * NIBBLE_BITS * 2)) & BYTE_MASK);
            }
        }
    }

    /**
     * Shows the manager's remaining attempt count in a plural message, for example 2 selects the
     * plural form for two, and then starts another attempt. If that attempt cannot start, the
     * activity ends with ERRORAUTH.
     */
    private void handleMismatch() {
        HnLogger.i(TAG, "mismatch case");
        int ret;
        int leftNum = faceManager.getRemainingNum();
        String errorMsg = getResources().getQuantityString(R.plurals.applock_face_error_try_more,
                leftNum, leftNum);
        hintView.setText(errorMsg);
        hintView.announceForAccessibility(errorMsg);
        ret = authenticate();
        if (ret != 0) {
            HnLogger.w(TAG, "Start authenticate error in mismatchCase, ret = " + ret);
            finishWithError();
        }
    }

    /**
     * Sets every view field that the later updates write to. startAuthentication runs this through
     * initAlertDialog before it creates the handler, so no dialog message can arrive before these
     * views exist.
     */
    private void inflateDialogViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.fp_dialog, null);
        titleView = dialogView.findViewById(R.id.tv_title);

        hintView = dialogView.findViewById(R.id.tv_hint);
        hintView.setText(R.string.applock_face_camera_hint);

        wrapHintView = dialogView.findViewById(R.id.tv_image_wrap);
        wrapHintView.setText(R.string.applock_face_camera_hint);

        hintView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        fingerprintImage = dialogView.findViewById(R.id.iv_fingerprint);
        fingerprintImage.setImageResource(R.drawable.ic_public_face);
    }

    /**
     * The Enroll button is added only for registration when no face is enrolled. It stores CANCEL
     * and opens the system settings face unlock screen. Devices outside the FidoUtils device check
     * finish first; devices matched by the check stay open and set the "fido_req_enroll" setting
     * to 1.
     */
    private AlertDialog.Builder buildAlertDialog(int uiTypeValue, View alertDialogView) {
        int dialogTheme = getResources().getIdentifier(THEME_DIALOG_ALERT,
                null, null);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
           dialogTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        alertDialogBuilder.setCancelable(false).setView(alertDialogView);
        if (uiTypeValue == UI_TYPE_REGISTER && !ActivityCommunication.isFaceEnrolled()) {
            alertDialogBuilder.setPositiveButton(R.string.fido_asm_button_enroll,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    HnLogger.i(TAG, "go and enrolled faceid");
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                    if (!FidoUtils.isDocomoDevice()) {
                        finish();
                    }
                    ComponentName componentName = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.facechecker.unlock.FaceUnLockSettingsActivity");
                    Intent intent = new Intent();
                    intent.setComponent(componentName);
                    startActivity(intent);
                    if (FidoUtils.isDocomoDevice()) {
                        Settings.System.putInt(getApplicationContext().getContentResolver(),
                                "fido_req_enroll", 1);
                    }
                }
            });
        }
        return alertDialogBuilder;
    }

    /**
     * The handler is set to null after its callbacks are removed. Later Message.obtain calls then
     * get a null target, and sendMessageIfActive skips them. Unregistering the receiver is tried
     * only on the device-check path, and any exception from a receiver that was never registered
     * is logged.
     */
    private void recycleResources() {
        HnLogger.i(TAG, "recycleResource start");
        // Pending timeout, abort and restart runnables are removed so they cannot run after
        // destroy.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler.removeCallbacks(abortRunnable);
            handler.removeCallbacks(startAuthRunnable);
        }
        if (bitmapThird != null) {
            bitmapThird.recycle();
            bitmapThird = null;
        }
        if (bitmapSecond != null) {
            bitmapSecond.recycle();
            bitmapSecond = null;
        }
        if (bitmapFirst != null) {
            bitmapFirst.recycle();
            bitmapFirst = null;
        }
        handler = null;
        alertDialog = null;
        dialogView = null;
        fingerprintImage = null;
        wrapHintView = null;
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
        lockoutTimer = null;
        titleView = null;
        faceManager.release();
        faceManager = null;
        if (FidoUtils.isDocomoDevice() && confirmPasswordReceiver != null) {
            try {
                unregisterReceiver(confirmPasswordReceiver);
                confirmPasswordReceiver = null;
            } catch (IllegalStateException e) {
                HnLogger.w(TAG, "Receiver is already unregistered illegal state exception");
            } catch (Exception e) {
                HnLogger.w(TAG, "Receiver is already unregistered");
            }
        }
    }

    /**
     * Drops a message once the stored result is CANCEL, or when it has no target because the
     * handler was released.
     */
    private void sendMessageIfActive(Message msg) {
        if (ActivityCommunication.getResult() == IMatcher.RESULT.CANCEL) {
            return;
        }
        if (msg != null && msg.getTarget() != null) {
            msg.sendToTarget();
        }
    }

    /**
     * Wraps the window attributes and sets display side mode 1 on the wrapper.
     */
    private void setWindowSideMode() {
        Window window = this.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attr = window.getAttributes();
        WindowManagerEx.LayoutParamsEx attrEx = new WindowManagerEx.LayoutParamsEx(attr);
        attrEx.setDisplaySideMode(1);
    }

    /**
     * Cancel stores CANCEL and reports only when no result has been stored yet, so a result
     * already in place is kept. The cancel listener always reports but also stores CANCEL only
     * when no result exists. Freeform stacks are hidden just before the dialog appears.
     */
    private void showAlertDialog(int uiTypeValue, View alertDialogView, JsonUIIn uiParameters) {
        HnLogger.i(TAG, "show AlertDialog");
        AlertDialog.Builder alertDialogBuilder = buildAlertDialog(uiTypeValue, alertDialogView);
        alertDialogBuilder.setNegativeButton(R.string.fido_asm_button_cancle,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                HnLogger.i(TAG, "click cancel button on AlertDialog");
                if (ActivityCommunication.getResult() == null) {
                    if (uiTypeValue == UI_TYPE_REGISTER) {
                        HiViewReporter.reportAuthenticate(getApplicationContext(), 992271104, 1);
                    } else {
                        reportEvent(992271204, 992271304);
                    }
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                }
                finish();
            }
        })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  HnLogger.i(TAG, "click setOnCancelListener");
                  if (uiTypeValue == UI_TYPE_REGISTER) {
                      HiViewReporter.reportAuthenticate(getApplicationContext(), 992271104, 1);
                  } else {
                      reportEvent(992271204, 992271304);
                  }
                  if (ActivityCommunication.getResult() == null) {
                      ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                  }
                  finish();
              }
          });
        saveFreeformStack();
        showDialog(alertDialogBuilder);
    }

    private void showTransactionDialog(int uiTypeValue, View view,
        IMatcher.RESULT resultEnum) {
        HnLogger.i(TAG, "show TransactionDialog");
        // Runs only for a successful authentication on a transaction flow. It swaps the first
        // dialog for a confirmation dialog that reuses dialogView, with the decoded transaction
        // text shown and the verified hint and icon set.
        if (uiTypeValue == UI_TYPE_AUTHENTICATE && flowType
            == FLOW_WITH_TRANSACTION
            && resultEnum == IMatcher.RESULT.SUCCESS) {
            HwTextView transactionView = view.findViewById(R.id.tv_transaction);
            transactionView.setText(transactionText);
            transactionView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            transactionView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.fido_asm_text_verified);
            wrapHintView.setText(R.string.fido_asm_text_verified);
            String msg = getResources().getString(R.string.fido_asm_text_verified);
            hintView.announceForAccessibility(msg);
            fingerprintImage.setImageResource(R.drawable.ic_public_verify_success);
            int dialogTheme = getResources().getIdentifier(THEME_DIALOG_ALERT,
                null, null);
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
              dialogTheme);
            AlertDialog.Builder transactionBuilder = buildTransactionDialog(view, contextThemeWrapper);
            saveFreeformStack();
            AlertDialog transactionDialog = transactionBuilder.create();
            dismissDialog();
            // dialogView is reused as the transaction dialog's content. A View can have only one
            // parent, so it is detached from the first dialog's container before transactionDialog is
            // shown.
            ViewGroup parent = (ViewGroup) dialogView.getParent();
            parent.removeAllViews();
            transactionDialog.show();
        }
    }

    /**
     * Reads "uiType" (-1 when absent) and "uiParameters". A missing, empty or unparsable value, or
     * a failing manager init, ends the activity with ERRORAUTH. The dialog is shown before init,
     * and the handler is created after it, so both delayed runnables are posted on a handler that
     * exists.
     */
    private void startAuthentication() {
        HnLogger.i(TAG, "start authentication");
        if (getIntent() == null) {
            finishWithError();
            return;
        }
        uiType = getIntent().getIntExtra("uiType", -1);
        String uiParameters = getIntent().getStringExtra("uiParameters");
        if (uiType == -1 || uiParameters == null || uiParameters.length() == 0) {
            finishWithError();
            return;
        }

        JsonUIIn jsonUIIn;
        try {
            jsonUIIn = new Gson().fromJson(uiParameters, JsonUIIn.class);
        } catch (JsonSyntaxException e) {
            HnLogger.e(TAG, "Json Syntax Exception");
            finishWithError();
            return;
        }
        if (jsonUIIn == null) {
            finishWithError();
            return;
        }

        initAlertDialog(uiType, jsonUIIn);
        int ret = faceManager.init();
        if (ret != 0) {
            HnLogger.w(TAG, "Start init error, ret = " + ret);
            finishWithError();
            return;
        }
        createHandler();
        handler.postDelayed(authenticateRunnable, ONE_SECOND_MILLISECOND);
        // time out runnable
        handler.postDelayed(timeoutRunnable, TIMEOUT_MILLISECOND);
    }

    /**
     * Starts one face attempt with a new request id, type argument 3 and a null last argument.
     * With no manager, it finishes with ERRORAUTH and returns -1. Other failures only log and
     * return the code.
     */
    private int authenticate() {
        if (faceManager == null) {
            HnLogger.e(TAG, "Start authenticate error, mManager is null");
            finishWithError();
            return -1;
        }
        int ret = faceManager.authenticate(
                ++requestId, 3, null);
        if (ret != 0) {
            HnLogger.w(TAG, "Start authenticate error, ret = " + ret);
        }
        return ret;
    }

    private void createHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it. It is created
        // from onCreate or onActivityResult, so updateAlertDialog runs on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_ALERT_DIALOG_HANDLE) {
                    updateAlertDialog(msg.arg1, msg.arg2);
                }
            }
        };
    }

    /**
     * Does not store a result; callers set one first, or rely on one already stored.
     */
    private void closeActivity() {
        dismissDialog();
        finish();
    }

    /**
     * Runs at most once while passwordStarted is true. Once the credential screen starts, it
     * resets the manager's timeout and registers the receiver with priority 1000. It also sets
     * "fido_req_cfmpwd" to 1, which onActivityResult and the receiver reset to 0.
     */
    private void startConfirmCredential() {
        if (passwordStarted) {
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return;
        }
        Intent intent = keyguardManager
                .createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            try {
                startActivityForResult(intent, REQUEST_CREDENTIAL);
                passwordStarted = true;
                faceManager.resetTimeout();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_CONFIRM_PASSWORD);
                filter.setPriority(1000);
                // Only broadcasts from holders of PERMISSION are delivered.
                registerReceiver(confirmPasswordReceiver, filter,
                        PERMISSION, null, Context.RECEIVER_EXPORTED);
                Settings.System.putInt(getApplicationContext().getContentResolver(),
                        "fido_req_cfmpwd", 1);
            } catch (ActivityNotFoundException e) {
                HnLogger.w(TAG, "start activity failed");
            }
        } else {
            HnLogger.w(TAG, "startPasswordActivity intent is null");
        }
    }

    /**
     * The animation is attached to the icon and started right away; see BEGIN_X for the four
     * passes of 50 ms each.
     */
    private void shakeFingerprintIcon() {
        TranslateAnimation shakeAnim = new TranslateAnimation(BEGIN_X, END_X, END_Y, END_Y);
        shakeAnim.setDuration(DURATION);
        shakeAnim.setRepeatCount(REPEAT_COUNT);
        shakeAnim.setRepeatMode(Animation.REVERSE);
        fingerprintImage.setAnimation(shakeAnim);
        shakeAnim.start();
    }

    /**
     * Rejects ordinals outside RESULT and stores the result before acting on it. For example, arg2
     * = MISMATCH.ordinal() on an authenticate flow reports the mismatch, shows the remaining
     * attempts, starts a new attempt, and then handleDialogResult shakes the icon. SUCCESS returns
     * early, because the no-transaction branch already calls handleDialogResult and the
     * transaction branch opens a new dialog.
     */
    private void updateAlertDialog(int uiTypeValue, int result) {
        HnLogger.i(TAG, "update alertDialog");
        if (result < 0 || result >= IMatcher.RESULT.values().length) {
            HnLogger.e(TAG, "result parameter is out of bound");
            return;
        }

        IMatcher.RESULT resultEnum = IMatcher.RESULT.values()[result];
        ActivityCommunication.setResult(resultEnum);
        if (uiTypeValue == UI_TYPE_REGISTER) {
            handleRegisterResult(resultEnum);
            handleDialogResult(resultEnum);
            return;
        }

        switch (resultEnum) {
            case ERRORAUTH:
                handleAuthError();
                reportEvent(992271203, 992271303);
                break;
            case CANCEL:
                reportEvent(992271204, 992271304);
                break;
            case SUCCESS:
                if (flowType == FLOW_WITHOUT_TRANSACTION) {
                    HiViewReporter.reportAuthenticate(getApplicationContext(), 992271202, 1);
                    hintView.setText(R.string.fido_asm_text_verified);
                    wrapHintView.setText(R.string.fido_asm_text_verified);
                    String msg = getResources().getString(R.string.fido_asm_text_verified);
                    hintView.announceForAccessibility(msg);
                    fingerprintImage.setImageResource(R.drawable.ic_public_verify_success);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    handleDialogResult(resultEnum);
                } else {
                    showTransactionDialog(uiTypeValue, dialogView, IMatcher.RESULT.SUCCESS);
                }
                return;
            case MISMATCH:
                reportEvent(992271201, 992271301);
                handleMismatch();
                break;
            default:
                break;
        }
        handleDialogResult(resultEnum);
    }

    /**
     * Public wrapper around closeActivity; like it, it leaves the stored result as it is.
     */
    public void dismissAndFinish() {
        closeActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HnLogger.w(TAG, "HnFaceIdMatchActivity-onActivityResult, requestCode: "
                + requestCode + ", resultCode: " + resultCode);
        passwordStarted = false;
        Settings.System.putInt(getApplicationContext().getContentResolver(),
                "fido_req_cfmpwd", 0);
        if (requestCode == REQUEST_CREDENTIAL && resultCode == Activity.RESULT_OK) {
            FidoUtils.setBioAuthEnabled(this, false);
            dismissDialog();
            if (handler == null) {
                createHandler();
            }
            handler.postDelayed(startAuthRunnable, ONE_SECOND_MILLISECOND);
        } else {
            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager must exist before checkEnrolledFace and startAuthentication use it. Clearing
        // the stored result lets the cancel handlers detect that no outcome exists yet.
        super.onCreate(savedInstanceState);
        setWindowSideMode();

        HnLogger.i(TAG, "HnFaceIdMatchActivity onCreate");
        initFaceManager();

        ActivityCommunication.setFaceIdMatchActivity(this);
        ActivityCommunication.setResult(null);

        checkEnrolledFace();
        if (FidoUtils.isDocomoDevice() && FidoUtils.isBioAuthEnabled(this)) {
            startConfirmCredential();
        } else {
            startAuthentication();
        }
    }

    @Override
    protected void onDestroy() {
        HnLogger.i(TAG, "HnFaceIdMatchActivity onDestroy");
        super.onDestroy();

        ActivityCommunication.setFaceIdMatchActivity(null);
        recycleResources();
        
        try {
            ActivityCommunication.semaphore.release();
        } catch (Exception e) {
            HnLogger.e(TAG, "HnActivityCommunication release lock error");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        HnLogger.i(TAG, "HnFaceIdMatchActivity onPause");
        if (!isFinishing()) {
            if (FidoUtils.isDocomoDevice()) {
                if (!passwordStarted) {
                    ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                }
            } else {
                ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
            }
            dismissDialog();
            if (FidoUtils.isDocomoDevice()) {
                if (!passwordStarted) {
                    finish();
                }
            } else {
                finish();
            }
            if (FidoUtils.isDocomoDevice() && handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    /**
     * Reacts to ACTION_CONFIRM_PASSWORD only on the device-check path, and only when the intent's
     * package resolves to an app running as the system uid; it then stores CANCEL, clears the
     * setting flag and finishes.
     */
    private class ConfirmPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_CONFIRM_PASSWORD.equals(intent.getAction())) {
                if (FidoUtils.isDocomoDevice()) {
                    try {
                        ApplicationInfo info = null;
                        PackageManager pm = getPackageManager();
                        if (pm == null) {
                            return;
                        }
                        info = pm.getApplicationInfo(intent.getPackage(), 0);
                        if (info.uid == Process.SYSTEM_UID) {
                            HnLogger.i(TAG, "HnFaceIdMatchActivity-onReceive");
                            ActivityCommunication.setResult(IMatcher.RESULT.CANCEL);
                            Settings.System.putInt(getApplicationContext().getContentResolver(),
                                    "fido_req_cfmpwd", 0);
                            finish();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        HnLogger.w(TAG, "get ApplicationInfo-error");
                    }
                }
            }
        }
    }

    /**
     * Counts down the lockout started by handleAuthError, writing the remaining seconds into both
     * hint views each second and closing the activity when the count reaches zero.
     */
    class LockoutTimer extends CountDownTimer {
        LockoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; 29,500 ms left shows as 29 seconds.
            int seconds = (int) (millisUntilFinished / 1000);
            String msg = getResources().getQuantityString(R.plurals.applock_face_error_locked,
                    seconds, seconds);
            if (null != hintView) {
                hintView.setText(msg);
            }
            if (null != wrapHintView) {
                wrapHintView.setText(msg);
            }
            if (announcePending) {
                if (null != hintView) {
                    hintView.announceForAccessibility(msg);
                    announcePending = false;
                }
            }
        }

        @Override
        public void onFinish() {
            dismissDialog();
            finish();
        }
    }
}
