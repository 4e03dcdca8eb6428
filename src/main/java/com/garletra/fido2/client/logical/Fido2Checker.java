/*
 * Holds FIDO2 request-option checks; the rpId helper accepts only a non-null, non-empty value.
 */
package com.garletra.fido2.client.logical;

import android.text.TextUtils;

import com.garletra.fido2.param.client.RequestOptions;

public class Fido2Checker {
    private boolean checkRpId(String rpId) {
        if (TextUtils.isEmpty(rpId)) {
            return false;
        }
        return true;
    }

    public boolean check(RequestOptions options) {
        return false;
    }
}
