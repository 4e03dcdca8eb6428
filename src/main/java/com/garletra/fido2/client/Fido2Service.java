/*
 * Bound service that takes FIDO requests from other apps and relays them to an activity. process
 * tags the request Intent with the caller's package name and a Messenger, then starts the activity
 * in a new task. The activity's reply comes back as a Message whose obj is an Intent, and the
 * ResultHandle behind that Messenger passes it to the caller's listener on the main thread. A null
 * request, or one from a UID with no packages, gets an immediate response with status 6.
 */
package com.garletra.fido2.client;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.garletra.android.utils.Logger;

import fido.aidl.FidoOperation;
import fido.aidl.FidoResponseListener;

/**
 * An extension to support FIDO operations.
 */

public class Fido2Service extends Service {
    private static final String TAG = Fido2Service.class.getSimpleName();
    /**
     * Each request gets a handler of its own with its listener, so each response goes to the
     * client that sent its request; this holds the last one.
     */
    private ResultHandle requestHandler = null;

    /**
     * get which activity to start. You can override to provide an activity that you prepare.
     *
     * @return Site provided activity
     * @see FidoActivity
     */
    protected Class<? extends FidoActivity> getStartActivity() {
        return FidoActivity.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind: " + intent.toString());
        // Each onBind call returns a fresh stub.
        return new Fido2ServiceImpl();
    }

    /**
     * Bound to the main thread's looper, so handleMessage runs there.
     */
    private static class ResultHandle extends Handler {
        protected FidoResponseListener mListener;

        ResultHandle() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.d(TAG, "handleMessage");
            // msg.obj must be the response Intent; any other type throws ClassCastException here.
            Intent intent = (Intent) msg.obj;
            if (mListener != null) {
                Logger.d(TAG, "listener is not null");
                try {
                    mListener.onResponse(intent);
                } catch (RemoteException e) {
                    // If the remote call fails, the response is dropped after the stack trace is
                    // printed.
                    e.printStackTrace();
                }
            } else {
                Logger.d(TAG, "listener is null");
            }
        }

        protected void setListener(FidoResponseListener listener) {
            Logger.d(TAG, "setListener listener:" + listener);
            mListener = listener;
        }
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate looper:" + Looper.myLooper());
        // This first handler has no listener; process replaces it before any request is forwarded.
        requestHandler = new ResultHandle();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        this.stopSelf();
        super.onDestroy();
    }

    private class Fido2ServiceImpl extends FidoOperation.Stub {

        /**
         * synchronized serializes calls on one stub, but it only covers starting the activity, not
         * waiting for its reply.
         */
        @Override
        public synchronized void process(Intent request, FidoResponseListener fidoResponseListener) throws RemoteException {
            Logger.i(TAG, "Recv request from sdk");
            // With no listener nothing can be answered, so the request is dropped after logging.
            if (fidoResponseListener == null) {
                Logger.e(TAG, "uafResponseListener is null");
            } else if (request == null) {
                Logger.e(TAG, "request is null");
                Intent resp = new Intent();
                resp.putExtra("status", 6);
                fidoResponseListener.onResponse(resp);
            } else {
                // getCallingUid is read inside the binder call, where it gives the client app's
                // UID.
                int uid = Binder.getCallingUid();
                PackageManager pm = getApplicationContext().getPackageManager();
                String[] packages = pm.getPackagesForUid(uid);
                if (packages == null || packages.length == 0) {
                    Logger.e(TAG, "calling uid is null");
                    Intent resp = new Intent();
                    resp.putExtra("status", 6);
                    fidoResponseListener.onResponse(resp);

                } else {
                    // A UID shared by several packages is reported by its first package name only.
                    Logger.i(TAG, "Processing service request from " + packages[0]);
                    request.putExtra("caller_pkg_name", packages[0]);
                    requestHandler = new ResultHandle();
                    requestHandler.setListener(fidoResponseListener);
                    request.putExtra(Fido2Intent.EXTRA_MESSENGER, new Messenger(requestHandler));
                    request.setClass(Fido2Service.this,getStartActivity());
                    // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK,
                    // and setFlags replaces any flags the caller put on the request.
                    request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Fido2Service.this.startActivity(request);
                }
            }

        }
    }

}
