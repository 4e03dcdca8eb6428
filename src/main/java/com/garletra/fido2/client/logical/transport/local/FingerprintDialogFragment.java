/*
 * Dialog that runs one fingerprint check through the platform FingerprintManager, optionally bound
 * to a Signature, and reports the outcome to an AuthenticationCallback. onCreateView inflates the
 * layout and starts authentication. Platform callbacks update the hint text and, after a short
 * delay, dismiss the dialog and report success or an error. The close button, error, success,
 * cancel and pause paths all share one volatile returnState flag, so only the first of them
 * reports an ending result. Plain mismatches are reported every time and leave the session
 * running.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.lang.reflect.Method;
import java.security.Signature;

public class FingerprintDialogFragment extends DialogFragment {

    final private static String TAG = "FingerprintDialogFragment";

    /**
     * Stays null unless setCryptoObject ran on API 23 or later; authenticate is then called with
     * no crypto object.
     */
    private FingerprintManager.CryptoObject mCrypto = null;

    private CancellationSignal mCancellationSignal = null;

    private FingerprintManager mFingerManager = null;

    private Handler mHandler = null;

    /**
     * Set to true by the first path that ends the session; every later ending path sees it and
     * returns without reporting.
     */
    private volatile boolean returnState = false;

    /**
     * All delays are milliseconds, as Handler.postDelayed reads them; 0 starts authentication on
     * the next pass of the handler's queue.
     */
    private final static int DELAY_SHOW_SECONDS = 0;

    /**
     * Success is reported 300 ms after the hint shows the ok text, and errors 500 ms after the
     * hint shows the error text.
     */
    private final static int DELAY_CALLBACK_SUCCESS_SECONDS = 300;
    private final static int DELAY_CALLBACK_FAILED_SECONDS = 500;

    /**
     * After a mismatch the hint returns to the please text 500 ms later, unless updateError
     * removes that pending runnable first.
     */
    private final static int DELAY_RECOVER_SECONDS = 500;

    private View root = null;

    private View rvClose = null;

    private TextView tvHint = null;

    private final AuthenticationCallback mCallback;

    /**
     * Codes passed to onAuthenticationError. CANCEL comes from the close button, dialog cancel and
     * pause. TIMEOUT and FAILED come from platform codes 3 and 7. ERR covers any other code.
     */
    protected final static int ERR_TYPE_CANCEL = 1;
    protected final static int ERR_TYPE_FAILED = 2;
    protected final static int ERR_TYPE_TIMEOUT = 3;
    protected final static int ERR_TYPE_ERR = 4;

    protected static class AuthenticationResult {

        private final FingerprintManager.CryptoObject mCryptoObject;
        /**
         * Bytes from UtilByte.int2Array of the platform finger id, or null when reflection could
         * not read that id.
         */
        private final byte[] fingerId;

        AuthenticationResult(FingerprintManager.CryptoObject crypto, byte[] fingerId) {
            mCryptoObject = crypto;
            this.fingerId = fingerId;
        }

        /**
         * Gets the crypto object associated with this transaction.
         *
         * @return crypto Crypto object provided to {@link FingerprintManager#authenticate(FingerprintManager.CryptoObject,
         * android.os.CancellationSignal, int, FingerprintManager.AuthenticationCallback, Handler)}
         */
        public FingerprintManager.CryptoObject getCryptoObject() {
            return mCryptoObject;
        }

        public byte[] getFingerId() {
            return fingerId;
        }

    }

    /**
     * Every method defaults to a no-op, so a caller overrides only what it needs.
     * onAuthenticationFailed may arrive many times. Between them, onAuthenticationError and
     * onAuthenticationSucceeded are called at most once per dialog, because each call site is
     * guarded by returnState.
     */
    protected abstract static class AuthenticationCallback {

        //在指纹认证过程中发生不可恢复的错误时调用。【指纹认证会话结束】
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        //当提供的指纹与公认指纹不匹配时调用【指纹可以继续尝试】
        public void onAuthenticationFailed() {
        }

        //当指纹认证成功时候调用【指纹认证会话结束】
        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

    }

    /**
     * The callback may be null; every report checks it before calling.
     */
    public FingerprintDialogFragment(AuthenticationCallback callback) {
        mCallback = callback;
    }

    /**
     * 取消本次指纹验证
     */
    private void cancel() {
        Logger.d(TAG, "cancel");
        // The signal is still null if initData never ran, as on devices below API 23, where the
        // error path calls this method at once.
        if (null != mCancellationSignal) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Calls getFingerprint on the platform result by reflection, then getFingerId on the returned
     * Fingerprint object. A missing method or class, an access failure, a null along the way or a
     * non-integer value makes it return null.
     */
    private byte[] getFingerId(FingerprintManager.AuthenticationResult result) {
        try {
            Method fingerPrintMethod = FingerprintManager.AuthenticationResult.class.getDeclaredMethod("getFingerprint");
            if (null != fingerPrintMethod) {
                Logger.d(TAG, "fingerPrintMethod found");
                fingerPrintMethod.setAccessible(true);
                Object fingerPrint = fingerPrintMethod.invoke(result);
                if (null != fingerPrint) {
                    Logger.d(TAG, "fingerPrint obj found");
                    Class<?> fingerPrintClass = Class.forName("android.hardware.fingerprint.Fingerprint");
                    if (null != fingerPrintClass) {
                        Logger.d(TAG, "fingerPrintClass found");
                        Method fingerPrintIdMethod = fingerPrintClass.getMethod("getFingerId");
                        if (null != fingerPrintIdMethod) {
                            Logger.d(TAG, "fingerPrintIdMethod found");
                            fingerPrintIdMethod.setAccessible(true);
                            Object fingerPrintId = fingerPrintIdMethod.invoke(fingerPrint);
                            if (null != fingerPrintId) {
                                // invoke returns a boxed Integer for an int method, so the first
                                // check is the one that matches; the cast then unboxes it.
                                if (fingerPrintId instanceof Integer || int.class.isAssignableFrom(fingerPrintId.getClass())) {
                                    int fingerId = (int) fingerPrintId;
                                    Logger.d(TAG, "fingerPrintId :" + String.format("%x", fingerId));
                                    return UtilByte.int2Array(fingerId);
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.d(TAG, "fingerPrintMethod not found");
            }
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "ClassNotFoundException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "IllegalAccessException:" + e.getMessage());
        } catch (Exception e) {
            Logger.d(TAG, "Exception:" + e.getMessage());
        }
        return null;
    }

    private void initData() {
        // A Handler built with no arguments uses the looper of the thread running onCreateView, so
        // all posted work in this dialog runs on that thread.
        mHandler = new Handler();
        // A fresh signal for each view creation; cancel() uses it to stop the sensor from any exit
        // path.
        mCancellationSignal = new CancellationSignal();
        mFingerManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The null handler argument lets the platform deliver these callbacks on the main
                // looper; the flags argument is 0.
                mFingerManager.authenticate(mCrypto, mCancellationSignal, 0,
                        new FingerprintManager.AuthenticationCallback() {

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                Logger.d(TAG, "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
                                updateError(errorCode, errString);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                                Logger.d(TAG, "onAuthenticationFailed");
                                updateFailed();
                            }

                            @Override
                            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                super.onAuthenticationHelp(helpCode, helpString);
                                Logger.d(TAG, "onAuthenticationHelp helpCode:" + helpCode + " helpString:" + helpString);
                                // Help text replaces the hint, but the session keeps running.
                                if (!TextUtils.isEmpty(helpString)) {
                                    tvHint.setText(helpString);
                                }

                                // Help code 1011 ends the session through updateError with code 0.
                                // The caller then receives ERR_TYPE_ERR with the cancel hint as
                                // the message.
                                if (helpCode == 1011) {
                                    /**
                                     * 全面屏返回按钮失效问题
                                     */
                                    Logger.e(TAG, "onAuthenticationHelp for full screen back");
                                    updateError(0, getString(R.string.finger_auth_hint_cancel));
                                }
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                Logger.d(TAG, "onAuthenticationSucceeded success");
                                updateSuccess(result);
                            }
                        }, null);
            }

        }, DELAY_SHOW_SECONDS);
    }

    private void initView() {

        rvClose = root.findViewById(R.id.rv_finger_auth_close);
        rvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is reported once a result has ended the session.
                if (returnState) {
                    return;
                }
                cancel();
                returnState = true;
                if (null != mCallback) {
                    mCallback.onAuthenticationError(ERR_TYPE_CANCEL, null);
                }
                dismiss();
            }
        });

        tvHint = root.findViewById(R.id.tv_finger_auth_hint);
    }

    /**
     * 指纹验证出错之后更新提示界面
     *
     * @param err
     */
    private void updateError(int errCode, final CharSequence err) {
        Logger.d(TAG, "updateError");
        // Only the first ending path gets past this point; for example, an error arriving after
        // the close button was tapped is ignored.
        if (returnState) {
            return;
        } else {
            returnState = true;
        }
        Logger.d(TAG, "updateError go on");
        // The error text stays visible during the 500 ms before the dialog is dismissed.
        tvHint.setText(err);
        cancel();
        // Without this, a pending recoverPlease could replace the error text with the please hint
        // during that delay.
        mHandler.removeCallbacks(recoverPlease);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();
                int retCode = ERR_TYPE_ERR;
                // Trace: platform code 3 reports ERR_TYPE_TIMEOUT (3), code 7 reports
                // ERR_TYPE_FAILED (2), and anything else, including the 0 used inside this class,
                // reports ERR_TYPE_ERR (4).
                switch (errCode) {
                    case 3:
                        retCode = ERR_TYPE_TIMEOUT;
                        break;
                    case 7:
                        retCode = ERR_TYPE_FAILED;
                        break;
                }
                if (null != mCallback) {
                    mCallback.onAuthenticationError(retCode, err);
                }
            }
        }, DELAY_CALLBACK_FAILED_SECONDS);
    }

    /**
     * 指纹验证失败之后更新提示界面，
     */
    private void updateFailed() {
        // A mismatch leaves the sensor listening, so there is no returnState guard here; the
        // caller is told on every failed attempt.
        tvHint.setText(getString(R.string.finger_auth_hint_failed));
        if (null != mCallback) {
            mCallback.onAuthenticationFailed();
        }

        // Each mismatch posts another recoverPlease; a single removeCallbacks in updateError
        // clears all pending copies.
        mHandler.postDelayed(recoverPlease, DELAY_RECOVER_SECONDS);
    }

    /**
     * One shared instance, so updateError can remove it by reference.
     */
    private final Runnable recoverPlease = new Runnable() {

        @Override
        public void run() {
            tvHint.setText(getString(R.string.finger_auth_hint_please));
        }
    };

    /**
     * 指纹验证成功之后更新提示界面
     *
     * @param result
     */
    private void updateSuccess(final FingerprintManager.AuthenticationResult result) {
        Logger.d(TAG, "updateSuccess");
        if (returnState) {
            return;
        } else {
            returnState = true;
        }

        Logger.d(TAG, "updateSuccess go on");
        tvHint.setText(getString(R.string.finger_auth_hint_ok));
        // The sensor stops here, before the delayed report.
        cancel();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The finger id is read inside the delayed runnable; a null id is still reported
                // as success, just with a null finger id.
                byte[] fId = getFingerId(result);
                Logger.d(TAG, "fingerId:" + UtilByte.byte2hex(fId));
                dismiss();
                // The result passes on the platform's CryptoObject together with the finger id.
                AuthenticationResult r = new AuthenticationResult(result.getCryptoObject(), fId);
                if (null != mCallback) {
                    mCallback.onAuthenticationSucceeded(r);
                }
            }

        }, DELAY_CALLBACK_SUCCESS_SECONDS);
    }

    /**
     * A back press or touch outside the dialog ends the session as a cancel. It is reported at
     * once with an empty message, unlike the close button, which reports a null message.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger.d(TAG, "onCancel");
        if (returnState) {
            return;
        } else {
            returnState = true;
        }
        Logger.d(TAG, "onCancel go on");
        cancel();
        dismiss();
        if (null != mCallback) {
            mCallback.onAuthenticationError(ERR_TYPE_CANCEL, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.finger_auth_dialog, container, true);
        initView();
        // FingerprintManager needs API 23. Older devices go straight to the error path with the
        // unsupported hint.
        if (Build.VERSION.SDK_INT >= 23) {
            initData();
        } else {
            updateError(0, getString(R.string.finger_auth_hint_unsupported));
        }
        return root;
    }

    /**
     * Leaving the foreground ends the session as a cancel, which releases a caller waiting on the
     * result, such as FingerprintMatcher.verify.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        if (returnState) {
            return;
        } else {
            returnState = true;
        }
        Logger.d(TAG, "onPause go on");
        cancel();
        dismiss();
        if (null != mCallback) {
            mCallback.onAuthenticationError(ERR_TYPE_CANCEL, "");
        }
    }

    /**
     * Must run before the view is created, because authentication reads mCrypto when it starts.
     * Below API 23 it does nothing.
     */
    public void setCryptoObject(Signature signature) {
        if (Build.VERSION.SDK_INT >= 23) {
            mCrypto = new FingerprintManager.CryptoObject(signature);
        }
    }


}
