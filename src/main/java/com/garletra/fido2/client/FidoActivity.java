/*
 * Runs one FIDO2 registration, authentication or platform-support check, using the request parsed
 * from the launching intent. onCreate reads the request and picks the reply channel, which is a
 * Messenger reply or an activity result. It then loads a local (platform) transport, starts a
 * timeout and chooses the first screen or the local flow. USB, NFC, BLE and local requests each
 * run a Fido2Processor on their own single-thread executor. The processor calls back into getPin
 * and getCredentialSelect, which block the worker thread until the UI answers. Every path ends in
 * onResponseSuccess or onResponseFailed; the first call wins, sends the reply and finishes the
 * activity.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.Fido2Processor;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDeviceNotification;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.local.KsLocalTransport;
import com.garletra.fido2.client.logical.transport.local.LocalTransportLoader;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.logical.transport.nfc.NfcTransport;
import com.garletra.fido2.client.logical.transport.usb.HidCallback;
import com.garletra.fido2.client.logical.transport.usb.HidHelper;
import com.garletra.fido2.client.logical.transport.usb.HidTransport;
import com.garletra.fido2.client.ui.BleCachedFragment;
import com.garletra.fido2.client.ui.BleScanFragment;
import com.garletra.fido2.client.ui.CredentialSelectFragment;
import com.garletra.fido2.client.ui.LoadingFragment;
import com.garletra.fido2.client.ui.NfcFragment;
import com.garletra.fido2.client.ui.PinFragment;
import com.garletra.fido2.client.ui.SelectFragment;
import com.garletra.fido2.client.ui.StartFragment;
import com.garletra.fido2.client.ui.UsbFragment;
import com.garletra.fido2.client.utils.PermissionManage;
import com.garletra.fido2.client.utils.UiUtil;
import com.garletra.fido2.param.client.AuthenticatorErrorResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.android.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * FIDO认证处理Activity，用于处理FIDO认证请求。
 *
 */

public class FidoActivity extends FragmentActivity implements Fido2Processor.IProcessorCallback {


    private static final String TAG = "FidoActivity";

    // 请求来源类型：Service消息 | Activity结果
    private static final int TYPE_REQUEST_MSG = 0;
    /**
     * Chosen in checkType: the request is a Messenger request when the intent carries a Messenger,
     * and an activity-result request when it does not.
     */
    private static final int TYPE_REQUEST_ACTIVITY_FOR_RESULT = 1;

    // 各类型Fragment的tag
    private static final String TAG_SELECT = "select";
    private static final String TAG_USB = "usb";
    private static final String TAG_NFC = "nfc";
    private static final String TAG_START = "start";
    private static final String TAG_PIN = "pin";
    private static final String TAG_BLE_SCAN = "ble_scan";
    private static final String TAG_BLE_CACHED = "ble_cached";

    /**
     * Fragment fields hold the most recent instance of each screen; switch methods replace the
     * content of R.id.fg_root with them.
     */
    private FragmentManager fragmentManager;
    private StartFragment startFragment;
    private SelectFragment selectFragment;
    private UsbFragment usbFragment;
    private NfcFragment nfcFragment;
    private PinFragment pinFragment;
    private BleScanFragment bleScanFragment;
    private BleCachedFragment bleCachedFragment;

    // 请求来源类型：Service消息 | Activity结果
    private int requestType;
    // 请求ID，返回响应时使用
    private int requestId;
    // Service请求时使用Messenger返回
    private Messenger messenger;
    /**
     * Set only by initNfc, so finishNfc skips the adapter when reader mode was never turned on.
     */
    private NfcAdapter nfcAdapter;
    private PermissionManage permissionManage;
    private HidTransport hidTransport;
    private HidHelper hidHelper;
    private NfcTransport nfcTransport;
    private BleTransport bleTransport;
    /**
     * Each transport has its own one-thread executor, so work on one transport runs in submission
     * order. A blocked exchange on one transport does not hold up the others.
     */
    private final ExecutorService executorUsb = Executors.newFixedThreadPool(1);
    private final ExecutorService executorLocal = Executors.newFixedThreadPool(1);
    private final ExecutorService executorBle = Executors.newFixedThreadPool(1);
    private final ExecutorService executorNfc = Executors.newFixedThreadPool(1);
    /**
     * Chosen once in initLocal and used by every local support check, so it must be set before
     * initFragment runs.
     */
    private AbstractLocalTransport localTransport;

    // 当前认证密钥请求类型 注册:REG，认证:AUTH
    private RequestOptions request;

    /**
     * Rebuilt for each attempt on the matching transport; finishNfc and finishBle clear their
     * processor references.
     */
    private Fido2Processor hidProcessor;
    private Fido2Processor nfcProcessor;
    private Fido2Processor localProcessor;
    private Fido2Processor bleProcessor;

    /**
     * Result code sent back by callback: 0 on success, otherwise the failure code passed to
     * onResponseFailed. Authenticator exceptions are offset by 256.
     */
    private int status;
    /**
     * Success payload, or an AuthenticatorErrorResponse when a failure carries a non-empty
     * message; null for a support-check success.
     */
    private AuthenticatorResponse response;

    // 调用方包名，在onCreate时赋予实际值
    public String callerPkgName = "";

    // 是否已经返回结果，无论成功或失败此值都为true
    private boolean alreadyReturn = false;

    /**
     * Thread name for the timeout Timer; the default below is 60000 ms, used when the options give
     * no timeout.
     */
    private static final String TIMEOUT_THREAD = "timeout_thread";
    private static final double TIMEOUT_DEFAULT = 60 * 1000;
    private Timer timer;
    private TimerTask timeoutTask;

    /**
     * Recreated whenever showLoading(true) finds no visible dialog, so at most one loading dialog
     * shows at a time.
     */
    private LoadingFragment loadingFragment = null;

    // 用户选择的凭证序号
    private int credentialSelect = 0;

    /*
    * 入口函数
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are built anew by initFragment, and the PIN and credential screens hold
        // callbacks into the running request, so no fragment is restored from a saved state.
        super.onCreate(null);
        // The order matters: checkType parses the request that initData passes to the local
        // transport. initFragment reads that transport and may finish at once.
        Logger.d(TAG, "onCreate:" + this);
        checkType();
        initView();
        initData();
        initFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause:" + this);
        // Releases the NFC transport whenever the activity leaves the foreground; onResume turns
        // reader mode on again.
        finishNfc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume:" + this);
        // NFC is only offered when the adapter is switched on and the request may use a
        // cross-platform authenticator.
        if (enableNfc() && requestCross()) {
            initNfc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy:" + this);
        // Stops USB, the timeout timer and the executors; a result already sent is not affected.
        finishUsb();
        cancelTimeoutTimer();
        closeThreads();
        if(permissionManage != null)
            permissionManage.unRegister();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent:" + this);
        // A tag delivered through an intent goes down the same asynchronous path as one found in
        // reader mode.
        Tag tg = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        handleNfcAsync(tg);
    }


    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed:" + this);
        // Pressing back always ends the request with status 3, the same code the timeout uses.
        // Back-stack entries such as the BLE scan screen are therefore never popped by the back
        // key.
        onResponseFailed(3);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "onConfigurationChanged:" + this);
    }

    /*
    * 判断请求类型，为后续返回值做准备
    * */
    private void checkType() {
        // 类型判断
        Intent in = getIntent();
        // All three values come from the launching intent; the request decides registration,
        // authentication or support check everywhere else.
        requestId = Fido2Intent.parseRequestId(in);
        messenger = Fido2Intent.parseMessenger(in);
        request = Fido2Intent.parseRequest(in);

        // A missing Messenger means the caller used startActivityForResult, so the reply goes
        // through setResult.
        if (messenger == null) {
            requestType = TYPE_REQUEST_ACTIVITY_FOR_RESULT;
            Log.w(TAG, "mean from Activity");
        } else {
            requestType = TYPE_REQUEST_MSG;
            Log.w(TAG, "mean from Service");
            // 调用方包名
            String pkgName = in.getStringExtra("caller_pkg_name");
            // Only Messenger requests set the caller package; activity-result requests keep the
            // empty default.
            callerPkgName = pkgName;
        }
    }


    /*
    * 返回响应参数数据
    * */
    private void callback() {
        Logger.d(TAG, "callback");
        // Status, response and request ID are packed into one reply Intent, whichever channel is
        // used.
        if (requestType == TYPE_REQUEST_MSG) {
            Logger.d(TAG, "callback service");
            if (messenger != null) {
                Intent in = Fido2Intent.makeResponse(status, response, requestId);
                Message message = Message.obtain();
                message.obj = in;
                try {
                    // A failed send is only logged; the activity still finishes, so the caller
                    // gets no reply.
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Logger.d(TAG, "send callback failed!");
                }
            } else {
                Logger.e(TAG, "null msgn!");
            }
        } else if (requestType == TYPE_REQUEST_ACTIVITY_FOR_RESULT) {
            Logger.d(TAG, "callback activity");
            // setResult is posted to the UI thread before forceFinish posts finish, so the result
            // is already set when the activity closes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_OK, Fido2Intent.makeResponse(status, response, requestId));
                }
            });
        }
    }


    /*
    * 视图框架处理
    * */
    private void initFragment() {
        Logger.d(TAG, "initFragment");
        fragmentManager = getSupportFragmentManager();
        // Branches are tried in order: support check, forced local, local only, authentication
        // with a local credential, the brand check, a cached BLE device, then the start screen.
        // For example, a registration with attachment PLATFORM makes requestCross false. It then
        // takes the local-only branch, or fails with the local support code when that code is not
        // 0.
        if (requestCheck()) {
            Logger.d(TAG, "initFragment check support");
            int supportState = supportLocalState();
            if (supportState == 0) {
                // A support check only reports whether the local authenticator works: success with
                // a null response or failure with its code. No user step is run.
                onResponseSuccess(null);
            } else {
                onResponseFailed(supportState);
            }
        } else if (forceLocal()) {
            Logger.d(TAG, "initFragment force local");
            // Local flows use the transparent bars because they show only system UI and no screen
            // of this activity.
            setTransparent();
            handleLocalAsync();
        } else if (requestLocal() && !requestCross()) {
            Logger.d(TAG, "initFragment only local");
            int supportState = supportLocalState();
            if (supportState == 0) {
                setTransparent();
                handleLocalAsync();
            } else {
                onResponseFailed(supportState);
            }
        } else if (supportLocalState() == 0 && isAuth() && requestLocal() && hasLocalAuth()) {
            Logger.d(TAG, "initFragment auth and local");
            setTransparent();
            handleLocalAsync();
        } else if ("HONOR".equalsIgnoreCase(Build.BRAND)) {
            onResponseFailed(16);
        } else if (requestCross() && supportBle() && hasBlePaired()) {
            Logger.d(TAG, "initFragment ble cached");
            setLight();
            //新建一个跨端fragment到布局里面
            bleCachedFragment = new BleCachedFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fg_root, bleCachedFragment, TAG_BLE_CACHED);
            fragmentTransaction.commit();
        } else {
            Logger.d(TAG, "initFragment start");
            setLight();
            startFragment = new StartFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fg_root, startFragment, TAG_START);
            fragmentTransaction.commit();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        initLocal();
        startTimeoutTimer();
        permissionManage = new PermissionManage();
        permissionManage.registerForActivityResult(this);
    }

    // 初始化本地认证
    private void initLocal() {
        LocalTransportLoader transportLoader = new LocalTransportLoader(this);
        // The first registered descriptor wins; when none load, the built-in KsLocalTransport is
        // used.
        List<AbstractLocalTransport> localTransports = transportLoader.enumerateAndLoadRegisteredDescriptors();
        if (localTransports == null || localTransports.size() <= 0) {
            // 默认使用系统内置认证器
            localTransport = new KsLocalTransport(this);
        } else {
            localTransport = localTransports.get(0);
        }
        // The transport gets the parsed request before support or forceLocal is queried.
        localTransport.initRequest(request);
    }

    /**
     * 初始化视图操作
     */
    private void initView() {
        setContentView(R.layout.fido);
    }

    /**
     * 设置状态栏和导航栏颜色为白色，设置状态栏字体为深色
     */
    private void setLight() {
        UiUtil.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.white));
        UiUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white));
        View view = getWindow().getDecorView();
        // This call replaces all system UI flags with just the two light-bar flags, so the status
        // and navigation icons draw dark on the white bars.
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    /**
     * 设置状态栏和导航栏颜色为透明
     */
    private void setTransparent() {
        UiUtil.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.transparentBackground));
        UiUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.transparentBackground));
    }

    /**
     * 开启请求超时监听
     */
    private void startTimeoutTimer() {
        // Cancels any earlier timer first, so only one timeout is pending.
        cancelTimeoutTimer();
        double timeoutMs = TIMEOUT_DEFAULT;
        // The options timeout is in seconds; for example 30 becomes 30000 ms. A request with no
        // timeout, or a support check, keeps 60000 ms.
        if (isReg()) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (options.getTimeoutSeconds() != null) {
                timeoutMs = options.getTimeoutSeconds() * 1000;
            }
        }

        if (isAuth()) {
            PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) request;
            if (options.getTimeoutSeconds() != null) {
                timeoutMs = options.getTimeoutSeconds() * 1000;
            }
        }
        timer = new Timer(TIMEOUT_THREAD);
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "Timeout now , return failed!");
                // Runs on the Timer thread; if a result was already sent, onResponseFailed ignores
                // it through alreadyReturn.
                onResponseFailed(3);
            }
        };
        timer.schedule(timeoutTask, (long) timeoutMs);
    }

    /**
     * 取消超时timer
     */
    private void cancelTimeoutTimer() {
        // Both are cancelled, which also ends the Timer thread; safe to call before the timer was
        // ever started.
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * 本地认证支持性
     * @return 0:success，其他错误码：不支持
     */
    public int supportLocalState() {
        // Passing null asks about local support in general rather than about one matcher type.
        return localTransport.support(null);
    }

    public boolean supportLocal(MatcherType matcherType) {
        return localTransport.support(matcherType) == 0;
    }

    public boolean hasLocalAuth() {
        Logger.d(TAG, "hasLocalAuth");
        // A registration that asks for CROSS_PLATFORM never counts as having a local credential.
        if (!requestLocal()) {
            Logger.d(TAG, "hasLocalAuth not auth");
            return false;
        }
        return localTransport.hasLocalAuth(FidoActivity.this);
    }

    public boolean supportNfc() {
        // True when the device has NFC hardware, even if NFC is switched off; enableNfc also
        // requires it to be on.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            return true;
        }
        return false;
    }

    // 判断NFC是否已启用
    public boolean enableNfc() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    public boolean supportUsb() {
        return true;
    }

    public boolean supportBle() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    private void handleUsbAsync() {
        // Runs on the USB executor, the same thread that set up hidHelper, so USB setup and
        // processing happen in order.
        executorUsb.execute(this::handleUsb);
    }

    //usb fido协议客户端处理流程
    private void handleUsb() {
        Logger.d(TAG, "handleUsb");
        // Only reachable without a transport if called before the connect callback; the request
        // then stays open until another path ends it.
        if (hidTransport == null) {
            Logger.e(TAG, "not connected!");
            return;
        }
        try {
            hidProcessor = new Fido2Processor(this, hidTransport);
            hidProcessor.setmProcessorCallback(this);
            AuthenticatorResponse response = hidProcessor.process(request);
            try {
                // The transport is closed before the result is sent; close errors are ignored so
                // they cannot turn a success into a failure.
                hidTransport.close();
            } catch (IOException e) {
            }
            onResponseSuccess(response);
        } catch (AkException e) {
            e.printStackTrace();
            // Authenticator codes are offset by 256 so they do not overlap the local status codes;
            // code 5 is reported as 261.
            onResponseFailed(e.getCode() + 256, e.getMessage());
            try {
                hidTransport.close();
            } catch (IOException ex) {
            }
        } catch (Exception e) {
            status = 2;
            onResponseFailed(2, e.getMessage());
        }
    }

    //判断是否是注册
    public boolean isReg() {
        // Registration is recognised by the request's runtime type; a support check is neither
        // registration nor authentication.
        if (request instanceof PublicKeyCredentialCreationOptions) {
            return true;
        }
        return false;
    }

    // 判断是否是认证
    public boolean isAuth() {
        if (request instanceof PublicKeyCredentialRequestOptions) {
            return true;
        }
        return false;
    }

    //判断是否只需要平台
    public boolean requestLocal() {
        // Only a registration whose selection names CROSS_PLATFORM returns false; authentication,
        // support checks and registrations without an attachment all allow local.
        if (request != null && request instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (options.getAuthenticatorSelection() != null && options.getAuthenticatorSelection().getAuthenticatorAttachment() != null) {
                if (options.getAuthenticatorSelection().getAuthenticatorAttachment() == Attachment.CROSS_PLATFORM) {
                    return false;
                }
            }
        }
        return true;
    }

    //判断是否只需要跨端
    public boolean requestCross() {
        // Mirror of requestLocal: only a registration naming PLATFORM rules out cross-platform
        // transports.
        if (request != null && request instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (options.getAuthenticatorSelection() != null && options.getAuthenticatorSelection().getAuthenticatorAttachment() != null) {
                if (options.getAuthenticatorSelection().getAuthenticatorAttachment() == Attachment.PLATFORM) {
                    return false;
                }
            }
        }
        return true;
    }

    //判断是否只需要检查平台支持性
    public boolean requestCheck() {
        if (request != null && request instanceof PlatformSupportOptions) {
            return true;
        }
        return false;
    }

    //判断是否需要强制平台认证
    public boolean forceLocal() {
        return localTransport.forceLocal();
    }

    /**
     * 弹出凭证选择框并等待用户选择
     */
    @Override
    public int getCredentialSelect(List<PublicKeyCredentialUserEntity> users) {
        // The method blocks until the user chooses, so calling it on the main thread would stall
        // the UI that must show the choice.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }
        // Starts with zero permits, so acquire waits until the fragment callback releases one.
        Semaphore semaphore = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 展示下个界面
                CredentialSelectFragment credentialSelectFragment = new CredentialSelectFragment(users, new CredentialSelectFragment.SelectCallback() {
                    @Override
                    public void onResult(int result) {
                        // The chosen index is written before release, so the waiting thread reads
                        // it after acquire returns.
                        credentialSelect = result;
                        // 选择完成，释放等待
                        semaphore.release();
                    }
                });
                // The dialog cannot be dismissed without a choice, because dismissing it would
                // never release the semaphore.
                credentialSelectFragment.setCancelable(false);
                credentialSelectFragment.show(getSupportFragmentManager(), "selectCredentials");
            }
        });
        try {
            // 等待credential select执行完毕
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the wait is interrupted, the last stored value is returned, which is 0 unless an
        // earlier choice was made.
        return credentialSelect;

    }

    /**
     * 获取RP
     */
    public String getRequestRp() {
        String rp = null;
        // Registration takes the ID from the rp entity, and authentication takes rpId; a support
        // check returns null.
        if (isReg()) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (options.getRp() != null && options.getRp().id != null) {
                rp = options.getRp().id;
            }
        }

        if (isAuth()) {
            PublicKeyCredentialRequestOptions requestOptions = (PublicKeyCredentialRequestOptions) request;
            if (requestOptions.getRpId() != null) {
                rp = requestOptions.getRpId();
            }
        }
        return rp;
    }

    /**
     * 获取输入的pin
     */
    private String pinInput;
    /**
     * Blocks the processor's worker thread until the PIN screen answers. It returns the entered
     * PIN when the code is 0, or null for any other code.
     */
    @Override
    public String getPin() {
        // Reset first, so a cancelled entry returns null rather than a PIN from an earlier call.
        pinInput = null;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }
        Semaphore semaphore = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is hidden while the PIN screen is up and shown again once the
                // user answers.
                showLoading(false);
                showPin(new PinFragment.IPinCallback() {
                    @Override
                    public void onResponse(int code, String pin) {
                        showLoading(true);
                        if (code == 0) {
                            pinInput = pin;
                            semaphore.release();
                        } else {// client返回失败
                            semaphore.release();
                        }
                    }
                });
            }
        });
        try {
            // 一定会返回结果
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pinInput;
    }


    /**
     * ************************* init fragment操作 那边调用
     */

    public void initUsb() {
        // Returns early once a helper exists, so repeated calls from the USB screen do not
        // register a second listener.
        if (hidHelper != null) {
            Logger.d(TAG, "initUsb already connect");
            return;
        }
        executorUsb.execute(new Runnable() {
            @Override
            public void run() {
                // The helper is built on the USB executor, so the connect callback and
                // handleUsbAsync share that thread's queue.
                hidHelper = new HidHelper(FidoActivity.this);
                // 注册监听，用于实时感知usb设备插入
                hidHelper.connect(getApplicationContext(), new HidCallback() {
                    @Override
                    public void onConnected(boolean connected) {
                        Logger.d(TAG, "hid onConnected status:" + connected);
                        if (connected) {
                            // The transport is taken only when the connect callback reports
                            // success; a failed connection ends the request with status 1.
                            hidTransport = hidHelper.getTransport();
                            handleUsbAsync();
                        } else {
                            onResponseFailed(1);
                        }
                    }
                });
            }
        });
    }

    public void initNfc() {
        Logger.d(TAG, "initNfc");
        nfcAdapter = NfcAdapter.getDefaultAdapter(FidoActivity.this);
        // Reader mode polls only NFC-A tags and skips the NDEF check; each found tag goes to the
        // NFC executor.
        nfcAdapter.enableReaderMode(
                FidoActivity.this,
                new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        Log.d(TAG, "tag discovered:" + tag);
                        handleNfcAsync(tag);
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
        );
    }

    /**
     * nfc fido协议客户端处理流程
     * 异步
     */
    private void handleNfcAsync(Tag tag) {
        Logger.d(TAG, "handleNfcAsync");
        // Tags are handled one at a time on a single thread; a new tap waits for the previous
        // exchange.
        executorNfc.execute(new Runnable() {
            @Override
            public void run() {
                handleNfc(tag);
            }
        });
    }

    /**
     * nfc fido协议处理流程
     * 同步
     */
    private void handleNfc(Tag tag) {
        Logger.d(TAG, "handleNfc");
        // Each tag gets a new transport and processor, so a retry tap starts the exchange from the
        // beginning.
        IsoDep isoDep = IsoDep.get(tag);
        try {
            // client响应request
            nfcTransport = new NfcTransport(isoDep);
            nfcProcessor = new Fido2Processor(this, nfcTransport);
            nfcProcessor.setmProcessorCallback(this);
            AuthenticatorResponse response = nfcProcessor.process(request);
            onResponseSuccess(response);
        } catch (AkException e) {
            e.printStackTrace();
            // The offset status is stored first. For code 11 it becomes 267, but no reply is sent,
            // so a later tap can still finish.
            status = e.getCode() + 256;
            if (e.getCode() == 11) {
                // 此错误码不返回结果，继续等待nfc再次唤醒
                return;
            }
            onResponseFailed(status, e.getMessage());
        } catch (Exception e) {
            // Any other exception is reported as status 2 with its message.
            status = 2;
            onResponseFailed(2, e.getMessage());
        }
    }

    public void handleBleAsync(BluetoothDevice device, FIDO2BLEDeviceNotification callback, boolean enableDialog) {
        Logger.d(TAG, "handleBleAsync");
        executorBle.execute(new Runnable() {
            @Override
            public void run() {
                handleBle(device, callback, enableDialog);
            }
        });
    }

    public void handleBle(BluetoothDevice device, FIDO2BLEDeviceNotification callback, boolean enableDialog) {
        Logger.d(TAG, "handleBle");
        // Any earlier BLE transport is stopped before a new device is tried, so only one link is
        // active.
        if (bleTransport != null) {
            try {
                bleTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        bleTransport = new BleTransport(this, device, callback);
        // When enableDialog is false, a failed connection returns silently and the request stays
        // open for another attempt.
        if (!bleTransport.connect()) {
            // BLE连接错误
            if (enableDialog) {
                onResponseFailed(267);
            }
            return;
        }
        try {
            // showLoading posts to the UI thread when called here from the BLE worker thread.
            showLoading(true);
            bleProcessor = new Fido2Processor(this, bleTransport);
            bleProcessor.setmProcessorCallback(this);
            AuthenticatorResponse response = bleProcessor.process(request);
            onResponseSuccess(response);
            showLoading(false);
        } catch (AkException e) {
            e.printStackTrace();
            // With enableDialog false, authenticator errors are swallowed and the user may retry;
            // other exceptions always fail the request.
            if (enableDialog) {
                onResponseFailed(e.getCode() + 256, e.getMessage());
            }
            showLoading(false);
        } catch (Exception e) {
            status = 2;
            onResponseFailed(2, e.getMessage());
        }
    }

    public void handleLocalAsync() {
        Logger.d(TAG, "handleLocalAsync");
        executorLocal.execute(new Runnable() {
            @Override
            public void run() {
                handleLocal();
            }
        });
    }

    private void handleLocal() {
        Logger.d(TAG, "handleLocal");
        try {
            //本地处理类，发起处理
            localProcessor = new Fido2Processor(this, localTransport);
            AuthenticatorResponse response = localProcessor.process(request);
            onResponseSuccess(response);
        } catch (AkException e) {
            e.printStackTrace();
            // Only AkException is caught here; the same 256 offset applies as for the other
            // transports.
            onResponseFailed(e.getCode() + 256, e.getMessage());
        }
    }

    /*
    * 成功
    * */
    public synchronized void onResponseSuccess(AuthenticatorResponse res) {
        Logger.d(TAG, "onResponseSuccess");
        if (alreadyReturn) {
            Logger.e(TAG, "onResponseSuccess already");
            return;
        }
        alreadyReturn = true;
        // A success always reports status 0, whatever status a failed attempt stored before.
        status = 0;
        response = res;
        callback();
        forceFinish();
    }

    /*
    * 失败
    * */
    public void onResponseFailed(int status) {
        // A failure without a message leaves response unchanged, null unless something earlier set
        // it.
        onResponseFailed(status, null);
    }

    /*
    * 失败回调
    * */
    public synchronized void onResponseFailed(int status, String errMessage) {
        Logger.d(TAG, "onResponseFailed :" + status + ",errMessage=" + errMessage);
        if (alreadyReturn) {
            Logger.e(TAG, "onResponseFailed already");
            return;
        }
        alreadyReturn = true;
        this.status = status;
        if (!TextUtils.isEmpty(errMessage)) {
            // Only a non-empty message replaces response with an error payload; null or empty
            // messages send the status alone.
            response = new AuthenticatorErrorResponse(errMessage);
        }
        callback();
        forceFinish();
    }

    // 直接终止
    private void forceFinish() {
        // Results arrive on worker and timer threads, so finish is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FidoActivity.this.finish();
            }
        });
    }


    /**
     * *************************  停止设备
     */
    public void finishUsb() {
        if (hidTransport != null) {
            try {
                // Stop errors are only logged; markStopped then marks the helper as stopped.
                hidTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        if (hidHelper != null) {
            hidHelper.markStopped();
        }
    }

    public void finishNfc() {
        Logger.d(TAG, "finishNfc");
        if (nfcAdapter != null) {
            // Called on every pause; stops the NFC transport and drops the processor so a later
            // tag starts fresh.
            nfcAdapter.disableForegroundDispatch(this);
        }
        if (nfcTransport != null) {
            try {
                nfcTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        nfcProcessor = null;
    }

    public void finishBle() {
        Logger.d(TAG, "finishBle");
        // Safe to call when no BLE device was ever used; both references are checked for null.
        if (bleTransport != null) {
            try {
                bleTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        if (bleProcessor != null) {
            bleProcessor = null;
        }
    }

    /*
     * 关闭线程池
     * */
    private void closeThreads() {
        // shutdown accepts no new tasks but lets queued ones finish, so an exchange already
        // running is not interrupted.
        executorUsb.shutdown();
        executorLocal.shutdown();
        executorNfc.shutdown();
        executorBle.shutdown();
    }

    /**
     * *************************  前端按钮点击事件
     */

    // 缓存的BLE设备仍在已配对列表中则使用它，否则去检索
    public void switchBle() {
        // Gets the adapter through BluetoothManager to list bonded devices, so a remembered
        // address is only used while it is still paired.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (Fido2Cache.isBleCache(this)) {
            // 已经有绑定的设备
            String cachedBle = Fido2Cache.getBleCache(this);
            boolean isExist = false;
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    // The cached value is compared with each bonded device's address; no match
                    // falls back to scanning.
                    if (cachedBle.equals(device.getAddress())) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                switchBleCached();
            } else {
                switchBleScan();
            }
        } else {
            switchBleScan();
        }
    }

    /**
     * 去检索附近的BLE设备
     *
     */
    public void switchBleScan() {
        bleScanFragment = new BleScanFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The scan screen goes on the back stack under "Ble"; onBackPressed fails the request
        // instead of popping it.
        fragmentTransaction.replace(R.id.fg_root, bleScanFragment, TAG_BLE_SCAN);
        fragmentTransaction.addToBackStack("Ble");
        fragmentTransaction.commit();
    }

    /**
     * 使用已绑定的BLE设备
     */
    public void switchBleCached() {
        bleCachedFragment = new BleCachedFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Unlike the scan screen, the cached-device and transport screens replace the content
        // without a back-stack entry.
        fragmentTransaction.replace(R.id.fg_root, bleCachedFragment, TAG_BLE_CACHED);
        fragmentTransaction.commit();
    }

    public void switchSelect() {
        selectFragment = new SelectFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, selectFragment, TAG_SELECT);
        fragmentTransaction.commit();
    }

    public void switchUsb() {
        usbFragment = new UsbFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, usbFragment, TAG_USB);
        fragmentTransaction.commit();
    }

    public void switchNfc() {
        nfcFragment = new NfcFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, nfcFragment, TAG_NFC);
        fragmentTransaction.commit();
    }

    /**
     *  消除pin输入界面
     *
     */
    public void dismissPin() {
        // Pops the top back-stack entry, the one showPin added, and does so at once rather than on
        // a later frame.
        fragmentManager.popBackStackImmediate();
    }


    public void showPin(final PinFragment.IPinCallback callback) {
        Logger.d(TAG, "showPin");
        pinFragment = new PinFragment(callback);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The PIN screen is added on top of the current screen instead of replacing it, and goes
        // on the back stack so dismissPin can remove only it.
        fragmentTransaction.add(R.id.fg_root, pinFragment, TAG_PIN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * 跨端权限处理
     */

    //显示跨端权限提示框
    public void showPermissionDialog(int stringRes) {
        Logger.i(TAG, "showPermissionDialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        alertDialog.setMessage(stringRes);
        // Both buttons return to the transport selection screen; only the positive one also opens
        // the app's system settings.
        alertDialog.setPositiveButton(R.string.yes, (di, which) -> {
            Logger.i(TAG, "showPermissionDialog sure");
            if (permissionManage != null) {
                //打开系统设置中的应用详情页
                permissionManage.openAppSettingDetail(this);
            }
            switchSelect();
            di.cancel();
        });
        alertDialog.setNegativeButton(R.string.no, (di, which) -> {
            Logger.i(TAG, "showPermissionDialog cancel");
            switchSelect();
            di.cancel();
        });
        // The dialog can only be closed with a button, so the user always lands back on the
        // selection screen.
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    public PermissionManage getPermissionManage() {
        return permissionManage;
    }

    //ble已经配对过了
    private boolean hasBlePaired() {
        Logger.d(TAG, "hasBlePaired");
        // True only when Fido2Cache holds a device; bonding is not checked here, unlike switchBle.
        return Fido2Cache.isBleCache(FidoActivity.this);
    }

    /**
     * 显示/隐藏loading
     */
    public void showLoading(boolean show) {
        Logger.d(TAG, "showLoading:" + show);
        // Worker threads may call this after finish, so it does nothing once the activity is
        // finishing or destroyed.
        if (isDestroyed() || isFinishing()) {
            Logger.d(TAG, "showLoading1");
            // activity销毁后，直接return
            return;
        }
        // The same show/hide logic runs directly on the main thread or is posted there from any
        // other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (show) {
                // A new dialog is made only when none is visible, so repeated show calls do not
                // stack dialogs.
                if (loadingFragment == null || !loadingFragment.isVisible()) {
                    loadingFragment = new LoadingFragment();
                    loadingFragment.setCancelable(false);
                    loadingFragment.show(getSupportFragmentManager(), "loading");
                }
            } else {
                if (loadingFragment != null) {
                    try {
                        // Errors from dismissing a dialog that is no longer attached are ignored.
                        loadingFragment.dismiss();
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        if (loadingFragment == null || !loadingFragment.isVisible()) {
                            loadingFragment = new LoadingFragment();
                            loadingFragment.setCancelable(false);
                            loadingFragment.show(getSupportFragmentManager(), "loading");
                        }
                    } else {
                        if (loadingFragment != null) {
                            try {
                                loadingFragment.dismiss();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            });
        }
    }
}
