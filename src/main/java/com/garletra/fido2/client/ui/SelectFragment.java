/*
 * Lets the user pick how to reach an authenticator: fingerprint, BLE, NFC or USB. Each option
 * forwards to the activity and is hidden when the activity reports it unsupported. BLE is the only
 * option gated on runtime permissions. switchBleFragment switches at once if they are granted;
 * otherwise it requests them and continues in onPermissionResult, which either switches to BLE or
 * shows a dialog about the missing permission.
 */
package com.garletra.fido2.client.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.utils.PermissionManage;
import com.garletra.android.utils.Logger;

import java.util.Map;

public class SelectFragment extends BaseFragment {

    private static final String TAG = "SelectFragment";

    private View root;

    protected LinearLayout llFinger;
    protected LinearLayout llBle;
    protected LinearLayout llNfc;
    protected LinearLayout llUsb;

    /**
     * Switches to BLE only when every requested permission was granted; an empty map also leads to
     * the switch because the loop never runs. On the first denial it stops. The dialog is shown
     * only when shouldShowRequestPermissionRationale is false, which after a denial on Android
     * typically means the system will not prompt again.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        Logger.i(TAG, "switchBleFragment permission result");
        for (String k : result.keySet()) {
            Boolean v = result.get(k);
            if (!v) {
                Logger.e(TAG, "permission DENIED");
                if (!shouldShowRequestPermissionRationale(k)) {
                    showPermissionDialog();
                }
                return;
            }
        }

        getFidoActivity().switchBle();
    }

    private void initView() {
        llFinger = root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        llBle = root.findViewById(R.id.ll_ble);
        llBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBleFragment();
            }
        });

        llNfc = root.findViewById(R.id.ll_nfc);
        llNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });

        llUsb = root.findViewById(R.id.ll_usb);
        llUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });

        // Same breakable block as on the other transport screens: the first failing check hides
        // the fingerprint option. It stays visible only when FINGER is supported, requestLocal is
        // true, and an auth request has local auth available.
        do {
            if (!getFidoActivity().supportLocal(MatcherType.FINGER)) {
                llFinger.setVisibility(View.GONE);
                break;
            }

            if (!getFidoActivity().requestLocal()) {
                llFinger.setVisibility(View.GONE);
                break;
            }

            if (getFidoActivity().isAuth() && !getFidoActivity().hasLocalAuth()) {
                llFinger.setVisibility(View.GONE);
                break;
            }
        } while (false);

        if (!getFidoActivity().supportBle()) {
            llBle.setVisibility(View.GONE);
        }

        if (!getFidoActivity().supportNfc()) {
            llNfc.setVisibility(View.GONE);
        }

        if (!getFidoActivity().supportUsb()) {
            llUsb.setVisibility(View.GONE);
        }
    }


    private void showPermissionDialog() {
        int message;
        // From Android 12 (API 31, S) BLE connection has its own runtime permission, so the
        // message names that; older versions need location permission for BLE, hence the location
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            message = R.string.ble_permission_connect;
        } else {
            message = R.string.ble_permission_location;
        }
        getFidoActivity().showPermissionDialog(message);
    }

    private void switchBleFragment() {
        final PermissionManage permissionManage = getFidoActivity().getPermissionManage();
        if (permissionManage.checkBleConnect(getFidoActivity())) {
            getFidoActivity().switchBle();
            return;
        }

        // A false return shows the explanation dialog right away; otherwise the outcome arrives
        // later through onPermissionResult.
        if (!permissionManage.requestBleConnect(result -> onPermissionResult(result))) {
            showPermissionDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.select_fragment, null, false);

        initView();

        return root;
    }
}
