/*
 * Shows the NFC waiting screen with shortcuts to the BLE, USB and fingerprint paths, hiding any
 * that the activity reports as unsupported. When the view is created, it registers a receiver for
 * NFC adapter state changes. If the device has an adapter that is switched off, it also opens the
 * system NFC settings. While the fragment is resumed, the receiver forwards adapter on and off
 * events to the activity's initNfc and finishNfc. onDestroyView unregisters the receiver, pairing
 * with the registration made during onCreateView.
 */
package com.garletra.fido2.client.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.android.utils.Logger;

public class NfcFragment extends BaseFragment {

    private static final String TAG = "NfcFragment";

    private BroadcastReceiver mNfcStateReceiver;
    private void initView(View root) {

        LinearLayout llBle = root.findViewById(R.id.ll_ble);
        llBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchBle();
            }
        });

        LinearLayout llUsb = root.findViewById(R.id.ll_usb);
        llUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });

        LinearLayout llFinger = root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        // The do/while(false) is a breakable block: the first failing check hides the fingerprint
        // option and skips the rest. The option stays visible only when FINGER is supported,
        // requestLocal is true, and the request is not an auth that lacks local auth.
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

        if (!getFidoActivity().supportUsb()) {
            llUsb.setVisibility(View.GONE);
        }
    }

    /**
     * The receiver is registered before the adapter check, so it exists in both branches below.
     */
    private void initData() {
        registerNfcStateReceiver();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        // A null adapter means the device has no NFC, and an enabled one needs no action; both
        // return without opening settings.
        if (nfcAdapter == null || nfcAdapter.isEnabled()) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView: ");

        View root = inflater.inflate(R.layout.nfc_fragment, null, false);

        initView(root);

        initData();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.i(TAG, "onDestroyView: ");

        if (mNfcStateReceiver != null) {
            getFidoActivity().unregisterReceiver(mNfcStateReceiver);
        }
    }

    private void registerNfcStateReceiver() {
        Logger.i(TAG, "registerNfcStateReceiver");

        //注册监听
        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        mNfcStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i(TAG, "onReceive: " + isResumed());
                // Broadcasts that arrive while the fragment is not resumed, for instance while the
                // settings screen is in front, are dropped rather than acted on.
                if (!isResumed()) {
                    return;
                }

                if (intent == null || !intent.hasExtra(NfcAdapter.EXTRA_ADAPTER_STATE)) {
                    return;
                }

                // The default of 0 is never used because the extra was checked above; intermediate
                // states such as turning on or turning off match neither branch and are ignored.
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0);
                Logger.d(TAG, "state " + state);
                if (state == NfcAdapter.STATE_ON) {
                    getFidoActivity().initNfc();
                } else if (state == NfcAdapter.STATE_OFF) {
                    getFidoActivity().finishNfc();
                }
            }
        };
        getFidoActivity().registerReceiver(mNfcStateReceiver, intentFilter);
    }
}
