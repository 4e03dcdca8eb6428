/*
 * Exposes the ASM to other apps over a binder. Each call checks its listener and its caller, then
 * queues the request on one worker thread shared by every binding. There it is processed while
 * holding the lock that AsmActivity's requests also take, and the answer goes back through the
 * listener. The caller's package name is passed to AsmFactory to pick the ASM instance, so nothing
 * in the intent chooses it.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garletra.android.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fido.aidl.UafOperation;
import fido.aidl.UafResponseListener;

/**
 * The ASM as a bound service. A request's extra "message" holds the ASM request JSON; the
 * listener gets the ASM response JSON in extra "message". The caller is the package of the
 * binder's calling uid.
 */
public class AsmService extends Service {
    private static final String TAG = AsmService.class.getSimpleName();
    /** One request at a time, off the main thread: the matcher UI runs there. */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh stub. All stubs share the static executor, so requests from all
        // clients still run one after another.
        return new AsmServiceImpl();
    }

    public class AsmServiceImpl extends UafOperation.Stub {

        @Override
        public void process(Intent intent, UafResponseListener listener) throws RemoteException {
            if (listener == null) {
                Logger.e(TAG, "uafResponseListener is null");
                return;
            }
            // The calling uid is read here, on the binder thread during the transaction; inside
            // the executor task it would no longer name the client. A uid shared by several
            // packages yields the first of them.
            String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            if (intent == null || packages == null || packages.length == 0) {
                Logger.e(TAG, "request or calling package is null");
                listener.onResponse(new Intent().putExtra(AsmActivity.UAF_RESPONSE_INTENT_EXTRA_ID,
                        "Cannot obtain the request or the calling package name."));
                return;
            }
            final String request = intent.getStringExtra(AsmActivity.UAF_REQUEST_INTENT_EXTRA_ID);
            final String callerName = packages[0];
            Logger.i(TAG, "Processing service request from " + callerName);
            executor.execute(() -> {
                // Stays null when processing throws, so the listener is always answered, with a
                // null message in that case.
                String response = null;
                // the same lock as AsmActivity's requests: the ASM serves one request at a time
                synchronized (AsmActivity.MessageProcessorTask.class) {
                    try {
                        response = new AsmFactory(getApplicationContext()).getAsmInstance(callerName).process(request, null);
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
                try {
                    listener.onResponse(new Intent().putExtra(AsmActivity.UAF_RESPONSE_INTENT_EXTRA_ID, response));
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            });
        }
    }
}
