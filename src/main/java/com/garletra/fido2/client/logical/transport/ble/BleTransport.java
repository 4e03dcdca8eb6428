/*
 * Runs a FIDO2 BLE device as a blocking request and reply transport. connect and exec each start
 * an asynchronous device operation, then block on a semaphore until a device callback releases it.
 * The callbacks store the response and release the waiter on initialization, on an exception or on
 * state 0. They also forward events to a weakly held notification listener and pass keep-alives to
 * the IConnect callback set by init. mSemaphore and mResponse are the state that the blocked
 * caller and the callbacks share.
 */
package com.garletra.fido2.client.logical.transport.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleTransport implements ITransport, FIDO2BLEDeviceNotification {

	private static final String TAG = "BleTransport";

	private byte[] mResponse;
	private WeakReference<ITransport.IConnect> mCallback;
	private WeakReference<FIDO2BLEDeviceNotification> mNotification;
	private FIDO2BLEDevice mFidoDevice;
	private Context mContext = null;
	private final BluetoothDevice mDevice;
	/**
	 * Volatile so that a semaphore replaced by exec is seen by whichever thread calls unlock.
	 */
	private volatile Semaphore mSemaphore;

	public BleTransport(Context context, final BluetoothDevice device, final FIDO2BLEDeviceNotification notificator) {
		mContext = context;
		this.mDevice = device;
		mNotification = new WeakReference<>(notificator);
		mFidoDevice = new FIDO2BLEDevice(device, this, context);
	}

	public BleTransport(BluetoothDevice device) {
		this.mDevice = device;
	}

	private boolean connectState() {
		return mFidoDevice != null && mFidoDevice.isConnected();
	}

	/**
	 * Makes up to five attempts; each calls connect on the device, then waits with no timeout
	 * until onInitialized, onException or a state-0 change releases it. Once the device is
	 * connected, its initialization result is returned with no further tries; a discarded device
	 * ends with false.
	 */
	public boolean connect() {
		for (int i = 0; i < 5; i++) {
			if (!connectState()) {
				if (mFidoDevice.isDiscarded()) {
					return false;
				}
				mFidoDevice.connect(mContext);
				lock(0);
				Logger.d(TAG, "connect state:"+mFidoDevice.isConnected());
				if (mFidoDevice.isConnected()) {
					Logger.d(TAG, "connect success");
					if(mFidoDevice.isInitialize()){
						Logger.d(TAG, "init success");
						return true;
					}else{
						Logger.d(TAG, "init failed");
						return false;
					}
					
				} else {
					Logger.d(TAG, "connect failed");
				}
			}
		}

		return false;
	}

	@Override
	public byte[] exec(String description, byte[] data) throws AkException{
		// Default reply kept when onException or a disconnect ends the wait instead of
		// onResponseAvailable; for example, a drop mid-exchange returns { 6 }.
		mResponse = new byte[] { 6 };
		// The semaphore is made before the APDU goes out, so a response that comes at once
		// releases the one waited on. Wait until a response, an exception or a disconnect
		// releases it.
		mSemaphore = new Semaphore(0);
		if (!mFidoDevice.exchangeApdu(data)) {
			throw new AkException((short)6);
		}
		lock(0);
		if(mResponse != null){
			Logger.d(TAG, "exec response:"+UtilByte.byte2hex(mResponse));
		}else{
			// mResponse is null here only if onResponseAvailable delivered null data; that case is
			// reported as { 127 }.
			mResponse = new byte[] { 127 };
			Logger.d(TAG, "exec response null");
		}
		return mResponse;
	}

	/**
	 * A positive timeout waits at most that many milliseconds, and zero or less waits
	 * indefinitely. An interrupt is only logged and returns without a permit, so the caller goes
	 * on as if released.
	 */
	private void lock(long timeout) {
		if (mSemaphore == null) {
			mSemaphore = new Semaphore(0);
		}
		if(timeout > 0){
			try {
				mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			try {
				mSemaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void init(Context context, ITransport.IConnect callback) {
		Logger.d(TAG, "init start");
		mCallback = new WeakReference<>(callback);
		Logger.d(TAG, "init finish");
	}

	@Override
	public void onCharacteristicDataAvailable(FIDO2BLEDevice device, byte[] data) {
		Logger.d(TAG, "onCharacteristicDataAvailable");
	}

	@Override
	public void onConnectionStateChanged(FIDO2BLEDevice device, int state) {
		Logger.d(TAG, "onConnectionStateChanged state:"+state);
		// State 2 saves the device address to the BLE cache, and state 0 releases any waiting
		// connect or exec.
		if (state == 2) {
				Fido2Cache.saveBleCache(mContext, device.getAddress());
		}
		if (state == 0) {
			unlock();
		}
		if (mNotification != null && mNotification.get() != null) {
			mNotification.get().onConnectionStateChanged(device, state);
		}
	}

	@Override
	public void onException(FIDO2BLEDevice device, String message) {
		Logger.d(TAG, "onException");
		Thread.dumpStack();
		unlock();
		if (mNotification != null && mNotification.get() != null) {
			mNotification.get().onException(device, message);
		}

	}

	@Override
	public void onInitialized(FIDO2BLEDevice device) {
		Logger.d(TAG, "onInitialized");
		unlock();
	}

	@Override
	public void onResponseAvailable(FIDO2BLEDevice device, byte[] data) {
		Logger.d(TAG, "onResponseAvailable");
		mResponse = data;
		unlock();
		if (mNotification != null && mNotification.get() != null) {
			mNotification.get().onResponseAvailable(device, data);
		}

	}

	@Override
	public void stop() throws AkException {
		
		// Requests the disconnect without waiting for the resulting state change.
		if (!mFidoDevice.isDiscarded()) {
			mFidoDevice.disconnect();
		}

	}

	@Override
	public void onKeepAlive(FIDO2BLEDevice device, int reason) {
		Logger.d(TAG, "onKeepAlive");
		// The reason is dropped; the IConnect callback receives null.
		onKeepAlive();
	}

	private void onKeepAlive() {
		if (mCallback != null && mCallback.get() != null) {
			mCallback.get().onKeeplive(null);
		}
	}
	
	private void unlock() {
		// Releasing only when no permit is free stops repeated callbacks from stacking permits
		// that would let a later wait return at once.
		if (mSemaphore != null && mSemaphore.availablePermits() <= 0) {
			mSemaphore.release();
		}
	}

}
