/*
 * Lets each screen reach its hosting FidoActivity; null while detached, ClassCastException under
 * another activity.
 */
package com.garletra.fido2.client.ui;

import androidx.fragment.app.Fragment;

import com.garletra.fido2.client.FidoActivity;

/**
 * A screen of FidoActivity.
 */
public class BaseFragment extends Fragment {

    protected FidoActivity getFidoActivity() {
        return (FidoActivity) getActivity();
    }
}
