/*
 * Shows the USB transport screen with shortcuts to BLE, NFC and fingerprint, each hidden when the
 * activity reports it unsupported; this screen has no USB option. The activity's USB setup starts
 * from onAttach rather than onCreateView, so it runs once per attachment and is not repeated when
 * the view is recreated. The other lifecycle overrides only log.
 */
package com.garletra.fido2.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.android.utils.Logger;

public class UsbFragment extends BaseFragment {

    private static final String TAG = "UsbFragment";

    private View root;

    private LinearLayout llBle;
    private LinearLayout llNfc;
    private LinearLayout llFinger;

    private void initView() {

        llBle = root.findViewById(R.id.ll_ble);
        llBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchBle();
            }
        });

        llNfc = root.findViewById(R.id.ll_nfc);
        llNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });

        llFinger = root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        // The first failing check hides the fingerprint option and breaks out. The option stays
        // only when FINGER is supported, requestLocal is true, and an auth request has local auth.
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
    }

    private void initData() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.d(TAG, "onAttach");
        // Runs before onCreateView, so this fragment's views do not exist yet when initUsb is
        // called.
        getFidoActivity().initUsb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.usb_fragment, null, false);

        initView();

        initData();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.d(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.d(TAG, "onDetach");
    }
}
