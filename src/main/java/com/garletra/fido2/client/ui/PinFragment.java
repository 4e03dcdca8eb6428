/*
 * Collects a PIN and hands the result to the IPinCallback given to the constructor. OK reports
 * code 0 with the entered text, and Cancel reports code 1 with a null PIN. In both cases the
 * callback runs first and then the activity is asked to dismiss the screen.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garletra.fido2.client.fido2_client.R;

public class PinFragment extends BaseFragment {

    private static final String TAG = "PinFragment";

    private View root;

    private EditText etPin;
    private Button btnPinOk;
    private Button btnPinCancel;

    public interface IPinCallback {
        /**
         * onResponse
         * @param code 0-OK; 1-Cancel
         * @param pin pin code
         */
        void onResponse(int code, String pin);
    }

    /**
     * Set once in the constructor and must be non-null, since both button handlers call it without
     * a check.
     */
    private final IPinCallback mCallback;

    public PinFragment(IPinCallback callback) {
        mCallback = callback;
    }

    private void initView() {
        etPin = root.findViewById(R.id.et_pin);

        btnPinOk = root.findViewById(R.id.btn_pin_ok);
        btnPinOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, so an empty field yields code 0 with an empty
                // string.
                mCallback.onResponse(0, etPin.getText().toString());
                getFidoActivity().dismissPin();
            }
        });

        btnPinCancel = root.findViewById(R.id.btn_pin_cancel);
        btnPinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onResponse(1, null);
                getFidoActivity().dismissPin();
            }
        });
    }

    private void initData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.pin_fragment, container, false);

        initView();

        initData();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
