/*
 * First screen of the flow: shows a hint naming the relying party from getRequestRp and a Next
 * button that moves the activity to the transport selection screen.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garletra.fido2.client.fido2_client.R;

public class StartFragment extends BaseFragment {

    private static final String TAG = "StartFragment";

    private View root;

    private TextView tvHint;
    private Button btnNext;

    private void initView() {

        tvHint = root.findViewById(R.id.tv_start_hint);
        btnNext = root.findViewById(R.id.btn_start_next);

        // The relying party is read once, when the view is built, so the hint reflects the request
        // as it was at that moment.
        tvHint.setText(getString(R.string.start_hint1, getFidoActivity().getRequestRp()));

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchSelect();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.start_fragment, null, false);

        initView();

        return root;
    }

}
