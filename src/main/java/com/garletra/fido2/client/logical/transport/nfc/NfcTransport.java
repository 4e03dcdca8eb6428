/*
 * Adapts an IsoDep tag to ITransport. init builds the IsoDepHelper, which connects and selects,
 * exec routes each request by its first byte, and stop closes the tag. init must come before exec,
 * because depHelper is only assigned there. I/O failures and most status errors surface as
 * AkException.
 */
package com.garletra.fido2.client.logical.transport.nfc;

import android.content.Context;
import android.nfc.tech.IsoDep;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.android.utils.Logger;

import java.io.IOException;

/**
 * the  logical layer face for external , open-close,send data,recv data etc
 * this class handle data transfer from the external device and the security device.
 */

public class NfcTransport implements ITransport {
    private static final String TAG = "NfcTransport";
    private final IsoDep isoDep;
    private IsoDepHelper depHelper;
    private IConnect callback;

    public NfcTransport(IsoDep isoDep){
        this.isoDep = isoDep;
    }
    @Override
    public byte[] exec(String header, byte[] data) throws AkException {
        byte[] responseBytes = new byte[0];
        try {
            // Null or empty data sends nothing and returns an empty array.
            if(data != null && data.length > 0){
                //u2f request,the first byte is 0
                if(data[0] == 0){
                    responseBytes = depHelper.execU2F(data);
                }else{
                    //fido request
                    responseBytes = depHelper.execFIDO(data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "exec IOException", e);
            throw new AkException((short) 11);
        } catch (APDUError e) {
            e.printStackTrace();
            Logger.e(TAG, "exec APDUError", e);
            // This status is returned to the caller as the single byte 0x01 instead of being
            // thrown.
            if(e.getCode() == APDUError.ERR_INSTRUCTION){
                //for error
                responseBytes = new byte[]{(byte) 1};
            }else{
                throw new AkException((short) 11);
            }
        }
        return responseBytes;
    }

    @Override
    public void init(Context context, IConnect callback) throws AkException {
        this.callback = callback;
        try {
            depHelper = new IsoDepHelper(isoDep);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG,"init IOException", e);
            throw new AkException((short) 11);
        }
    }

    @Override
    public void stop() throws AkException {
        try {
            // Close errors are only printed, so they never reach the caller.
            if(isoDep != null){
                isoDep.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
