/*
 * Shows a dialog listing the display names of the given user entities, reports the tapped position
 * to a SelectCallback, then dismisses itself. Positions follow the order of the list passed in, so
 * the caller maps the index back to its own list.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.util.List;

public class CredentialSelectFragment extends DialogFragment {
    private static final String TAG = "CredentialSelectFragment";
    private View root;
    private final Handler mHandler = null;
    private ListView lvCredentialSelect = null;
    private final List<PublicKeyCredentialUserEntity> users;
    private ArrayAdapter selectionAdapter = null;
    private final SelectCallback callback;

    /**
     * users is read by size and index in initData, so it must not be null. callback may be null,
     * in which case a tap only dismisses the dialog.
     */
    public CredentialSelectFragment(List<PublicKeyCredentialUserEntity> users, SelectCallback callback) {
        this.users = users;
        this.callback = callback;
    }

    private void initData() {
        // Builds one label per user in list order, so list position i shows
        // users.get(i).displayName.
        String[] values = new String[users.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = users.get(i).displayName;
        }
        selectionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, values);
        lvCredentialSelect.setAdapter(selectionAdapter);
    }

    private void initView() {
        lvCredentialSelect = root.findViewById(R.id.lv_credential_select);
        lvCredentialSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onResult(position);
                }
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before initData because initData sets the adapter on the list that
        // initView looks up.
        root = inflater.inflate(R.layout.credential_select, container);
        initView();
        initData();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * pos is the tapped list position, which equals the index in the users list.
     */
    public interface SelectCallback {
        void onResult(int pos);
    }

}
