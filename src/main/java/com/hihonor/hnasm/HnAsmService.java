/*
 * Serves the ASM core through a binder that records the caller package for HiViewReporter before
 * each request goes to the inherited processing.
 */
package com.hihonor.hnasm;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garletra.android.uaf.asm.implementation.asmcore.AsmService;

import fido.aidl.UafResponseListener;

public class HnAsmService extends AsmService {

    /**
     * Binder that records the calling package before processing a request
     */
    public class AsmServiceBinder extends AsmServiceImpl {

        @Override
        public void process(Intent intent, UafResponseListener uafResponseListener) throws RemoteException {
            // Set before super.process, so reports made while this request runs carry its caller
            // package unless a later request replaces it.
            HiViewReporter.setCallerPackage(intent.getStringExtra("callingPackageName"));
            super.process(intent, uafResponseListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AsmServiceBinder();
    }
}
