/*
 * Runs the Bluetooth Low Energy step of a FIDO2 client. It checks scan permissions, makes sure
 * Bluetooth and location are on, and scans for devices advertising either of two FIDO2 service
 * UUIDs. The user then picks one, the fragment bonds with it if needed, and passes it to the host
 * activity's handleBleAsync. Four panels share one layout: resetView hides them all before a show
 * method reveals one, so panel visibility is the screen state the scan callback reads. Scan
 * results flow into matchedDevices and the list adapter, and one Handler schedules both the
 * candidate switch and a 20-second scan timeout.
 */
package com.garletra.fido2.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.transport.ble.BleConstants;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.utils.LocationUtil;
import com.garletra.fido2.client.utils.PermissionManage;
import com.garletra.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleScanFragment extends BaseFragment {
    private TextView tvHint1;
    private ViewGroup vgStart;
    private Button btnStartNext;
    private ViewGroup vgFinger;
    private ViewGroup vgNfc;
    private ViewGroup vgUsb;
    private ViewGroup vgPairStart;
    private ViewGroup vgPairCandidate;
    private ListView lvPairCandidate;
    private ViewGroup vgPairHint;
    private Button btnPairHintNext;
    private TextView tvPairHintTarget;
    private static final String TAG = "BleScanFragment";

    /**
     * Created in initData before initBle can run, so startLeScan and startToCandidate can always
     * post to it.
     */
    private Handler mHandler;    // 主线程Handler（扫描蓝牙设备时用到）

    /**
     * Assigned in initBle. startLeScan dereferences it, so a scan can only start after initBle has
     * run.
     */
    private BluetoothAdapter adapter;    // 本地蓝牙适配器的引用
    private BluetoothLeScanner scanner;    // BLE扫描器

    /**
     * A single instance is kept so that stopLeScan and CancelScanner stop the same scan that
     * startLeScan registered.
     */
    private final LeScanCallback scanCallback = new LeScanCallback();
    /**
     * Keyed by device address, so repeated advertisements from one device add it to the list only
     * once. Entries are only ever added, never removed.
     */
    private final Map<String, BluetoothDevice> matchedDevices = new HashMap<>();    // 符合请求的设备集
    private LeDeviceListAdapter deviceListAdapter = null;
    /**
     * Set when the user taps a candidate row. It is read by the pair-hint button, by bond() and by
     * BleBondReceiver to match broadcasts.
     */
    private BluetoothDevice targetDevice;

    /**
     * Non-null from the first bond attempt until onDestroyView. bond() replaces it, unregistering
     * the previous instance first.
     */
    private BleBondReceiver mBluetoothReceiver = null;

    private BleStateReceiver mBleStateReceiver = null;

    /**
     * These request codes let onActivityResult tell the Bluetooth enable prompt apart from the
     * location settings screen.
     */
    private static final int REQUEST_CODE_ENABLE = 101;
    private static final int REQUEST_CODE_ENABLE_LOCATION = 102;


    /**
     * Non-null once a switch to the candidate list has been scheduled. It is never reset, so the
     * switch is posted at most once per fragment instance.
     */
    private Runnable startToCandidateRunnable = null;

    /**
     * Handles the runtime permission request. The first denied entry sends the activity back to
     * transport selection and stops the loop. Only when every entry is granted, including the case
     * of an empty map, does the flow continue to initBle.
     */
    private void handlePermissionResult(Map<String, Boolean> results) {
        Logger.i(TAG, "initData permission result");
        Set<String> keys = results.keySet();
        for (String key : keys) {
            if (!results.get(key)) {
                Logger.e(TAG, "permission DENIED");
                getFidoActivity().switchSelect();
                // When the system will not show its own rationale for this permission, the
                // fragment's explanation dialog is shown instead.
                boolean show = shouldShowRequestPermissionRationale(key);
                if (!show) {
                    showPermissionDialog();
                }
                return;
            }
        }
        initBle();
    }

    /**
     * Starts pairing with targetDevice if it is not bonded yet, and registers BleBondReceiver to
     * learn the outcome. Returns createBond's result, or false for an already bonded device. The
     * pair-hint button treats false as "go back to the candidate list".
     */
    private boolean bond() {
        if (targetDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Logger.d(TAG, "not bond , bond");
            // The receiver of an earlier attempt goes before the new one is registered.
            if (mBluetoothReceiver != null) {
                getActivity().unregisterReceiver(mBluetoothReceiver);
            }
            mBluetoothReceiver = new BleBondReceiver();
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            getActivity().registerReceiver(mBluetoothReceiver, intentFilter);
            // createBond only starts bonding. The final state arrives later as an
            // ACTION_BOND_STATE_CHANGED broadcast handled by BleBondReceiver.
            boolean ret = targetDevice.createBond();
            loading(true);
            return ret;
        }
        return false;
    }

    /**
     * Leaving the candidate list also stops the scan, since no further devices are needed there.
     */
    private void finishPairCandidate() {
        vgPairCandidate.setVisibility(View.GONE);
        stopLeScan();
    }

    private void finishPairHint() {
        vgPairHint.setVisibility(View.GONE);
    }

    private void finishPairStart() {
        vgPairStart.setVisibility(View.GONE);
    }


    private void finishStart() {
        vgStart.setVisibility(View.GONE);
    }

    /**
     * Checks the scan preconditions in order: adapter enabled, then location enabled, then
     * startLeScan. Each missing step opens a system screen or dialog, and the chain resumes in
     * onActivityResult.
     */
    private void initBle() {
        Logger.d(TAG, "initBle");
        adapter = BluetoothAdapter.getDefaultAdapter();
        String addr = adapter.getAddress();
        String name = adapter.getName();
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_CODE_ENABLE);
        } else {
            if (!isLocationEnable()) {
                requestLocationEnable();
            } else {
                startLeScan();
            }
        }
    }

    /**
     * Runs once from onCreateView, after initView. It creates the Handler and list adapter that
     * startLeScan and the scan callback rely on, and registers the adapter-state receiver. If
     * scan/connect permissions are already held, it continues straight to initBle. If
     * requestBleScanConnect returns false, the explanation dialog is shown and initBle is not
     * reached from here.
     */
    private void initData() {
        Logger.d(TAG, "initData");
        mHandler = new Handler();
        deviceListAdapter = new LeDeviceListAdapter();
        mBleStateReceiver = new BleStateReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mBleStateReceiver, intentFilter);
        PermissionManage permissionManage = getFidoActivity().getPermissionManage();
        if (permissionManage.checkBleScanConnect(getFidoActivity())) {
            initBle();
        } else if (!permissionManage.requestBleScanConnect(map -> handlePermissionResult(map))) {
            showPermissionDialog();
        }
    }

    /**
     * Inflates the layout, binds the four panels and wires the alternative transport shortcuts
     * (local, NFC, USB) to the host activity. NFC and USB are hidden when the activity does not
     * support them.
     */
    private View initView(LayoutInflater inflater) {
        Logger.d(TAG, "initView");
        View view = inflater.inflate(R.layout.ble_scan_fragment, null, false);
        tvHint1 = view.findViewById(R.id.tv_ble_hint1);
        // start first
        vgStart = view.findViewById(R.id.rl_ble_start);
        btnStartNext = view.findViewById(R.id.btn_next_start);
        btnStartNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairStart();
            }
        });
        vgFinger = view.findViewById(R.id.ll_finger);
        vgFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });
        vgNfc = view.findViewById(R.id.ll_nfc);
        vgNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });
        vgUsb = view.findViewById(R.id.ll_usb);
        vgUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });
        // pair start
        vgPairStart = view.findViewById(R.id.rl_ble_pair_start);
        // pair candidate
        vgPairCandidate = view.findViewById(R.id.rl_ble_candidate);
        lvPairCandidate = view.findViewById(R.id.lv_ble_candidate);
        // pair hint
        vgPairHint = view.findViewById(R.id.rl_ble_pair_hint);
        btnPairHintNext = view.findViewById(R.id.btn_next_pair_hint);
        tvPairHintTarget = view.findViewById(R.id.tv_hint2_pair_target);
        // The local shortcut needs both fingerprint support and a local request. In an auth flow
        // it also needs existing local auth. Example: supportLocal true, requestLocal true, isAuth
        // true, hasLocalAuth false hides it; with isAuth false it stays visible.
        if (getFidoActivity().supportLocal(MatcherType.FINGER) && getFidoActivity().requestLocal()) {
            if (getFidoActivity().isAuth()) {
                if (!getFidoActivity().hasLocalAuth()) {
                    vgFinger.setVisibility(View.GONE);
                }
            }
        } else {
            vgFinger.setVisibility(View.GONE);
        }
        if (!getFidoActivity().supportNfc()) {
            vgNfc.setVisibility(View.GONE);
        }
        if (!getFidoActivity().supportUsb()) {
            vgUsb.setVisibility(View.GONE);
        }
        return view;
    }

    private boolean isLocationEnable() {
        Logger.i(TAG, "isEnable");
        return LocationUtil.isLocationEnabled(getFidoActivity());
    }

    private boolean isPairCandidateShow() {
        return vgPairCandidate.getVisibility() == View.VISIBLE;
    }

    /**
     * Checked by the scan callback to decide whether a found device should trigger the switch to
     * the candidate list.
     */
    private boolean isPairStart() {
        return vgPairStart.getVisibility() == View.VISIBLE;
    }


    private boolean isStart() {
        return vgStart.getVisibility() == View.VISIBLE;
    }

    private void loading(boolean show) {
        getFidoActivity().showLoading(show);
    }


    /**
     * The dialog cannot be cancelled, so one of the two buttons must be chosen. Yes opens the
     * system location settings and resumes in onActivityResult; No returns to transport selection.
     */
    private void requestLocationEnable() {
        Logger.i(TAG, "requestEnable");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle("");
        builder.setMessage(R.string.ble_request_location);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.i(TAG, "start success");
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.i(TAG, "start failed");
                getFidoActivity().switchSelect();
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Every show method calls this first, so only the panel it then makes visible is on screen.
     */
    private void resetView() {
        vgStart.setVisibility(View.GONE);
        vgPairStart.setVisibility(View.GONE);
        vgPairCandidate.setVisibility(View.GONE);
        vgPairHint.setVisibility(View.GONE);
    }


    /**
     * Binding the shared LeDeviceListAdapter here makes devices collected while the pair-start
     * panel was up appear at once. Tapping a row stores that device as targetDevice and moves to
     * the pair hint.
     */
    private void showPairCandidate() {
        Thread.dumpStack();
        resetView();
        vgPairCandidate.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.ble_hint1_list);
        lvPairCandidate.setAdapter(deviceListAdapter);
        lvPairCandidate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                targetDevice = deviceListAdapter.getDevice(position);
                showPairHint();
            }
        });
    }

    /**
     * Shows the chosen device's name and rewires the next button. An already bonded device is
     * handed to the activity straight away. Otherwise bond() is tried: false returns to the
     * candidate list, and a started bond is finished by BleBondReceiver.
     */
    private void showPairHint() {
        resetView();
        vgPairHint.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.ble_hint1_pair_hint);
        tvPairHintTarget.setText(targetDevice.getName());
        btnPairHintNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetDevice != null) {
                    Logger.d(TAG, "bond state:" + targetDevice.getBondState());
                    if (targetDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // The scan is stopped before the activity connects, so scanning and
                        // connecting do not run at the same time.
                        stopLeScan();
                        getFidoActivity().showLoading(true);
                        getFidoActivity().handleBleAsync(targetDevice, null, true);
                    } else if (!bond()) {
                        Logger.d(TAG, "can't bond!");
                        showPairCandidate();
                    }
                } else {
                    Logger.e(TAG, "targetDevice is null!");
                    showPairCandidate();
                }
            }
        });
    }

    private void showPairStart() {
        resetView();
        vgPairStart.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.ble_hint1_pair_start);
    }

    /**
     * Android 12 (API 31) added the Bluetooth scan and connect permissions, so the message names
     * connect permission there and location permission on older releases.
     */
    private void showPermissionDialog() {
        int content;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            content = R.string.ble_permission_connect;
        } else {
            content = R.string.ble_permission_location;
        }
        getFidoActivity().showPermissionDialog(content);
    }

    private void showStart() {
        resetView();
        vgStart.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.ble_hint1);
        // Sets the same listener as initView, so the start panel still advances to pair start if
        // it is shown again.
        btnStartNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairStart();
            }
        });
    }

    /**
     * Registers a low-latency scan with two filters, one per FIDO2 service UUID, so a device
     * matching either one is reported. A report delay of 0 delivers each match through
     * onScanResult rather than in batches. If the adapter yields no LE scanner, the activity gets
     * failure code 11 and nothing is scanned.
     */
    private void startLeScan() {
        Log.d(TAG, "startLeScan");
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.e(TAG, "startLeScan failed by scanner null");
            getFidoActivity().onResponseFailed(11, "startLeScan failed by scanner null");
            return;
        }
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(BleConstants.FIDO2_SERVICE));
        ScanFilter.Builder builder2 = new ScanFilter.Builder();
        builder2.setServiceUuid(new ParcelUuid(BleConstants.FIDO2_SERVICE2));
        List<ScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        list.add(builder2.build());

        // 创建扫描配置
        ScanSettings.Builder settingBuilder = new ScanSettings.Builder();
        settingBuilder.setReportDelay(0L);
        settingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanner.startScan(list, settingBuilder.build(), scanCallback);

        // Stops this scan after 20000 ms, that is 20 s. Every call to startLeScan posts its own
        // timeout for the scanner it started.
        mHandler.postDelayed(new CancelScanner(scanner, scanCallback), 20000L);
    }

    /**
     * 切换到选择设备
     */
    private void startToCandidate() {
        // Only the first call posts anything. showPairCandidate then runs 1000 ms later on the
        // Handler's thread, so devices found during that second are already in the list when it
        // appears.
        if (startToCandidateRunnable == null) {
            startToCandidateRunnable = new Runnable() {
                @Override
                public void run() {
                    showPairCandidate();
                }
            };
            mHandler.postDelayed(startToCandidateRunnable, 1000L);
        }
    }

    /**
     * Does nothing before startLeScan has obtained a scanner. Exceptions from stopScan are logged
     * and swallowed, so teardown and panel changes carry on.
     */
    private void stopLeScan() {
        Log.d(TAG, "stopLeScan");
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Logger.i(TAG, "cancel failed!", e);
            }
        }
    }

    /**
     * Caches a row's name view so a recycled row skips findViewById. The constructor ignores its
     * argument; getView fills in deviceName.
     */
    static class ViewHolder {
        TextView deviceName;

        public ViewHolder(View view) {
        }
    }

    /**
     * Holds devices in discovery order, so a list position is a direct index into mLeDevices.
     * getDevice relies on this when a row is tapped.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private final ArrayList<BluetoothDevice> mLeDevices;    // 设备集合
        private final LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflator = getActivity().getLayoutInflater();
        }

        // 添加设备
        public void addDevice(BluetoothDevice device) {
            // A second duplicate guard, alongside the address check on matchedDevices in the scan
            // callback.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        // 清除所有设备
        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        // 根据位置获取选中的设备
        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id. This stays consistent because devices are only
            // appended while the list is shown.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.ble_item, null);
                viewHolder = new ViewHolder(view);
                viewHolder.deviceName = (TextView) view
                        .findViewById(R.id.tv_ble_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            // Unnamed devices get an empty label rather than the text "null".
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText("");
            }
            return view;
        }
    }

    /**
     * Only onScanResult changes state. With a report delay of 0, the batch callback is not
     * expected, and both it and the failure callback only log.
     */
    private class LeScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "onBatchScanResults");
            if (results != null) {
                for (ScanResult result : results) {
                    Log.d(TAG, "onBatchScanResults:" + result.toString());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A scan failure only logs, so the UI stays on whatever panel is showing.
            Log.d(TAG, "onScanFailed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            int advertiseFlags = result.getScanRecord().getAdvertiseFlags();

            // getAdvertiseFlags returns -1 when the advertisement has no flags field, so such
            // devices are skipped.
            if (advertiseFlags == -1) {
                Logger.e(TAG, "Scanned device %s is discarded since ad flags are not set");
                return;
            }

            Logger.i(TAG, "Scanned device advertise flag is " + advertiseFlags);

            // Exactly one of the two low bits must be set for a device to be accepted. Examples:
            // 0x06 gives discover 2, connect 0 and is kept; 0x05 gives connect 1 and is kept; 0x04
            // has neither and is dropped; 0x03 has both and is dropped.
            int discoverFlags = advertiseFlags & 2;
            int connectFlags = advertiseFlags & 1;


            // Rule out invalid advertise flags
            if ((discoverFlags == 0) && (connectFlags == 0)) {
                Logger.e(TAG, "Scanned device discarded since the advertise flag is " + advertiseFlags);
                return;
            }

            if ((discoverFlags != 0) && (connectFlags != 0)) {
                Logger.e(TAG, "Advertise flag for device is impossible " + advertiseFlags);
                return;
            }

            Logger.d(TAG, "found device!");

            // 第一次找到设备时
            if (isPairStart()) {
                startToCandidate();
            }


            // Devices are deduplicated by address. notifyDataSetChanged refreshes the list view if
            // it is already bound.
            if (!matchedDevices.containsKey(device.getAddress())) {
                matchedDevices.put(device.getAddress(), device);
                deviceListAdapter.addDevice(device);
                deviceListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, so it holds no fragment reference. Weak references let the scanner and callback be
     * collected if they are gone before the 20 s elapse. stopScan runs only if both still exist,
     * and any exception is logged.
     */
    private static class CancelScanner implements Runnable {
        private final WeakReference<BluetoothLeScanner> mScanner;
        private final WeakReference<LeScanCallback> mCallback;

        private CancelScanner(BluetoothLeScanner scanner, LeScanCallback callback) {
            this.mScanner = new WeakReference<>(scanner);
            this.mCallback = new WeakReference<>(callback);
        }

        @Override
        public void run() {
            if (mScanner != null && mScanner.get() != null) {
                if (mCallback != null && mCallback.get() != null) {
                    try {
                        mScanner.get().stopScan(mCallback.get());
                    } catch (Exception e) {
                        Logger.e(TAG, "cancelScanner failed!", e);
                    }
                }
            }
        }
    }


    /**
     * Acts only on broadcasts for targetDevice's address. BOND_NONE, which is also the default
     * when the state extra is missing, counts as failure: loading is hidden and the list is shown
     * again. BOND_BONDED follows the same hand-off as the already-bonded path. Intermediate states
     * such as BOND_BONDING fall through with no action.
     */
    private class BleBondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d(TAG, "onReceive bond state");
            if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(targetDevice.getAddress())) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                Logger.d(TAG, "onReceive state:" + state);
                switch (state) {
                    case BluetoothDevice.BOND_NONE: {
                        Logger.e(TAG, "bond failed");
                        loading(false);
                        showPairCandidate();
                        break;
                    }
                    case BluetoothDevice.BOND_BONDED: {
                        stopLeScan();
                        getFidoActivity().showLoading(true);
                        getFidoActivity().handleBleAsync(targetDevice, null, true);
                        break;
                    }

                }
            } else {
                Logger.d(TAG, "onReceive not request device");
            }
        }
    }

    /**
     * Reports failure code 3 only when the adapter leaves STATE_ON for turning off or off.
     * Example: ON to TURNING_OFF reports, while TURNING_OFF to OFF does not, so a normal
     * switch-off reports once.
     */
    private class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Logger.d(TAG, "BleStateReceiver state:" + state + " preState:" + preState);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (preState == BluetoothAdapter.STATE_ON) {
                        Logger.d(TAG, "BleStateReceiver user close ble");
                        getFidoActivity().onResponseFailed(3, "BleStateReceiver user close ble");
                    }
                    break;
            }
        }
    }

    /**
     * Resumes the initBle chain. If Bluetooth was enabled, it checks location and then scans; if
     * enabling was refused, it returns to selection. After the location settings screen, scanning
     * starts without rechecking whether location is now on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE) {
            if (resultCode == Activity.RESULT_OK) {
                if (isLocationEnable()) {
                    startLeScan();
                } else {
                    requestLocationEnable();
                }
            } else {
                getFidoActivity().switchSelect();
            }
        }
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION) {
            startLeScan();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must come first, because initData may start a scan whose callback reads panel
        // visibility.
        View view = initView(inflater);
        initData();
        return view;
    }

    /**
     * Undoes initData and bond(): it unregisters both receivers, stops any scan and tells the
     * activity the BLE step has finished.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBluetoothReceiver != null) {
            getActivity().unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        if (mBleStateReceiver != null) {
            getActivity().unregisterReceiver(mBleStateReceiver);
        }
        stopLeScan();
        getFidoActivity().finishBle();
    }

}
