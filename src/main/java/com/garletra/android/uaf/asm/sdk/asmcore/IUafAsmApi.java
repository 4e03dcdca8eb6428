package com.garletra.android.uaf.asm.sdk.asmcore;

import android.app.Activity;

/**
 * Handles an incoming UAF ASM request and returns the UAF response message.
 * 
 *
 */
public interface IUafAsmApi {

    /**
     * Process incoming UAF message
     *
     * @param requestMessage UAF message
     * @param activity the calling activity
     *
     * @return the response message
     */
    String process(String requestMessage, Activity activity);

}
