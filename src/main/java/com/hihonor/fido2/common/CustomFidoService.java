/*
 * Makes the client service start CustomFidoActivity as its activity.
 */
package com.hihonor.fido2.common;

import com.garletra.fido2.client.Fido2Service;
import com.garletra.fido2.client.FidoActivity;

/**
 * fido client service
 */
public class CustomFidoService extends Fido2Service {
    @Override
    protected Class<? extends FidoActivity> getStartActivity() {
        return CustomFidoActivity.class;
    }
}
