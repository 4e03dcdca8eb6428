/*
 * Fragment that reuses a remembered Bluetooth authenticator for a FIDO2 request, or hands off to
 * another screen when it can't. On view creation it builds the layout, then initData checks the
 * Bluetooth connect permission and requests it if needed. Once it is granted, initBle makes sure
 * the adapter is on, asking the user through the system enable screen. handle then looks up the
 * cached address, drops the cache if the device is no longer bonded, and otherwise shows the
 * device and starts the asynchronous BLE flow. Buttons switch to scanning, local fingerprint, NFC
 * or USB, and onDestroyView calls finishBle.
 */
package com.garletra.fido2.client.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.utils.PermissionManage;
import com.garletra.android.utils.Logger;

import java.util.Map;
import java.util.Set;

public class BleCachedFragment extends BaseFragment {

    private static final String TAG = "BleCachedFragment";
    /**
     * Passed with the enable intent and matched in onActivityResult, so only that result resumes
     * handle.
     */
    private static final int REQUEST_CODE_ENABLE = 101;

    private String cacheAddress;
    private BluetoothDevice targetDevice;
    private BluetoothAdapter adapter;
    private TextView tvHint1, tvHintStart, tvOtherPair;
    private ViewGroup vgFinger, vgNfc, vgUsb;

    /**
     * The map holds permission names to granted flags. The first denied entry sends the user back
     * to the selection screen and stops, so initBle runs only when every entry is true.
     */
    private void handlePermissionResult(Map result) {
        Logger.i(TAG, "initData permission result");

        Set<String> keys = result.keySet();
        for (String key : keys) {
            // Each value is unboxed, so every key is expected to map to a Boolean.
            Boolean value = (Boolean) result.get(key);
            if (!value) {
                Logger.e(TAG, "permission DENIED");
                getFidoActivity().switchSelect();

                //don't show again
                if (!shouldShowRequestPermissionRationale(key)) {
                    showPermissionDialog();
                }
                return;
            }
        }


        initBle();
    }

    /**
     * Requires adapter to have been set by initBle, because getRemoteDevice is called on it.
     */
    private void handle() {

        if (Fido2Cache.isBleCache(getActivity())) {
            Logger.i(TAG, "cached");
            cacheAddress = Fido2Cache.getBleCache(getActivity());

            targetDevice = adapter.getRemoteDevice(cacheAddress);
            Logger.i(TAG, "cached device bond state:" + targetDevice.getBondState());
            // A device unpaired in system settings since it was cached must not be used.
            boolean isBonded = targetDevice.getBondState() == BluetoothDevice.BOND_BONDED;

            if (!isBonded) {
                //unpaired. so remove cache.
                Logger.d(TAG, "already unbonded!");
                // After deletion isBleCache is false, so the next visit goes straight to
                // switchBleScan instead of this check.
                Fido2Cache.deleteBleCache(getActivity());
                getFidoActivity().switchSelect();
                return;
            }

            tvHintStart.setText(targetDevice.getName());

            // The hint names the relying party when the activity has one, and uses a generic text
            // otherwise.
            if (getFidoActivity().getRequestRp() != null) {
                tvHint1.setText(getString(R.string.ble_cached_hint1, getFidoActivity().getRequestRp()));
            } else {
                tvHint1.setText(getString(R.string.ble_cached_hint1_no_origin));
            }

            getFidoActivity().handleBleAsync(targetDevice, null, false);

        } else {
            //no cache
            //boot ble scan
            Logger.i(TAG, "no cache!");
            getFidoActivity().switchBleScan();
        }
    }

    private void initBle() {
        Logger.d(TAG, "initBle");

        adapter = BluetoothAdapter.getDefaultAdapter();
        // handle is reached either here directly or later from onActivityResult once the user
        // agrees to turn Bluetooth on.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE);
        } else {
            handle();
        }
    }

    private void initData() {
        PermissionManage pm = getFidoActivity().getPermissionManage();

        if (pm.checkBleConnect(getFidoActivity())) {
            initBle();
        } else {
            // If requestBleConnect returns false, no callback is expected, so the dialog is shown
            // at once instead of waiting for handlePermissionResult.
            if (!pm.requestBleConnect(this::handlePermissionResult)) {
                showPermissionDialog();
            }
        }
    }

    private View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.ble_cached_fragment, null, false);

        tvHint1 = (TextView) view.findViewById(R.id.tv_ble_hint1);
        tvHintStart = view.findViewById(R.id.iv_hint2_start);

        tvOtherPair = view.findViewById(R.id.btn_other_pair);
        // Calls finishBle before switching, so the cached-device flow started by handle is closed
        // before a scan begins.
        tvOtherPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().finishBle();
                getFidoActivity().switchBleScan();
            }
        });

        vgFinger = view.findViewById(R.id.ll_finger);
        vgFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().finishBle();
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

        // The finger option stays visible only when finger matching is supported and local auth is
        // requested. In auth mode a local credential must also exist; for example, isAuth true
        // with hasLocalAuth false hides it, while isAuth false keeps it.
        if (!getFidoActivity().supportLocal(MatcherType.FINGER)) {
            vgFinger.setVisibility(View.GONE);
        } else {
            if (!getFidoActivity().requestLocal()) {
                vgFinger.setVisibility(View.GONE);
            } else {
                if (getFidoActivity().isAuth()) {
                    if (!getFidoActivity().hasLocalAuth()) {
                        vgFinger.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (!getFidoActivity().supportNfc()) {
            vgNfc.setVisibility(View.GONE);
        }

        if (!getFidoActivity().supportUsb()) {
            vgUsb.setVisibility(View.GONE);
        }

        return view;
    }

    private void loading(boolean showLoading) {
        Logger.d(TAG, "loading this:" + toString());

        if (getFidoActivity() != null) {
            Logger.d(TAG, "loading activity null!");
            getFidoActivity().showLoading(showLoading);
        }
    }

    private void showPermissionDialog() {
        // From API level 31 the message asks for the connect permission; older levels ask for
        // location.
        int msgId = Build.VERSION.SDK_INT >= 31 ? R.string.ble_permission_connect : R.string.ble_permission_location;
        getFidoActivity().showPermissionDialog(msgId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_ENABLE){
            if(resultCode == Activity.RESULT_OK){
                handle();
            }else{
                //bluetooth was not enabled
                getFidoActivity().switchSelect();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView this:" + toString());
        // initView runs before initData because handle may write to tvHint1 and tvHintStart.
        View view = initView(inflater);
        initData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.d(TAG, "onDestroyView this:" + toString());
        getFidoActivity().finishBle();
    }
}
