/*
 * Finds a FIDO key's HID interface on an attached USB device, gets permission for it and hands
 * back an opened HidTransport through a one-shot callback. connect() registers one receiver for
 * attach and permission broadcasts, then scans the devices already attached. Both paths lead to
 * open(), which either requests permission or claims the interface and builds the transport. A
 * permission answer comes back through the receiver into open() again. finish() reports the
 * outcome at most once, and markStopped() sets the flag that the receiver and open() check, then
 * unregisters the receiver.
 */
package com.garletra.fido2.client.logical.transport.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garletra.android.utils.Logger;

/**
 * Finds a FIDO key among the attached USB devices, or waits for one to be plugged in, asks for
 * the permission to use it and opens it. A FIDO key is a HID interface with an interrupt IN and
 * an interrupt OUT endpoint. The callback gets true with the transport ready, or false when the
 * permission is refused or the key cannot be opened.
 */
public class HidHelper {
    private static final String TAG = "HidHelper";
    /**
     * Action of the permission broadcast; the intent is limited to this package and the receiver
     * is registered not exported.
     */
    private static final String ACTION_USB_PERMISSION = "com.garletra.fido2.USB_PERMISSION";

    private final Context context;
    /**
     * Context the receiver is registered on, also used to build the permission PendingIntent; it
     * stays null until connect().
     */
    private Context receiverContext;
    /**
     * Cleared by finish(), so the callback fires at most once, whichever of scan, attach or
     * permission answer ends first.
     */
    private HidCallback callback;
    /**
     * Null until open() has claimed the interface.
     */
    private HidTransport transport;
    /**
     * Volatile so that the receiver and open() see the write from markStopped() without further
     * locking.
     */
    private volatile boolean stopped;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Both broadcasts carry the device in EXTRA_DEVICE; one without it is ignored, and so
            // is any broadcast after markStopped().
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (stopped || device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                // An attached device without a FIDO interface is dropped inside open() by
                // fidoInterface().
                open(device);
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // A missing extra counts as a refusal.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(device);
                } else {
                    Logger.w(TAG, "USB permission refused");
                    finish(false);
                }
            }
        }
    };

    public HidHelper(Context context) {
        this.context = context;
    }

    /**
     * Registering before the scan means a key attached while the list is read still reaches open()
     * by broadcast. Only the first device with a FIDO interface is opened. With none, the callback
     * stays pending until a key is attached or permission is refused.
     */
    public void connect(Context appContext, HidCallback hidCallback) {
        callback = hidCallback;
        receiverContext = appContext;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Not exported, so only the system and this app can deliver to it.
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            if (fidoInterface(device) != null) {
                open(device);
                return;
            }
        }
        Logger.d(TAG, "no FIDO key yet, waiting for one");
    }

    public HidTransport getTransport() {
        return transport;
    }

    /**
     * Neither closes the transport nor calls the callback. A second call, or a call before
     * connect() while receiverContext is null, throws inside the try, and that is caught and
     * logged.
     */
    public void markStopped() {
        stopped = true;
        try {
            receiverContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException | NullPointerException notRegistered) {
            Logger.d(TAG, "receiver not registered");
        }
    }

    /**
     * Without permission it requests it and returns. A grant re-enters open() for the same device
     * through the receiver, and a refusal goes to finish(false) there.
     */
    private void open(UsbDevice device) {
        UsbInterface hidInterface = fidoInterface(device);
        if (hidInterface == null || stopped) {
            return;
        }
        UsbManager manager = usbManager();
        if (!manager.hasPermission(device)) {
            // The explicit package keeps the permission answer within this app's receiver.
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(receiverContext.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(receiverContext, 0, permission, PendingIntent.FLAG_MUTABLE));
            return;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        // claimInterface with force true takes the interface even from a kernel driver that holds
        // it; failing to open or claim reports false.
        if (connection == null || !connection.claimInterface(hidInterface, true)) {
            Logger.e(TAG, "cannot open the key");
            finish(false);
            return;
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // fidoInterface() already found both interrupt directions; this loop keeps the last IN
        // endpoint as in and the last other one as out.
        for (int i = 0; i < hidInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = hidInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else {
                out = endpoint;
            }
        }
        transport = new HidTransport(connection, hidInterface, in, out);
        finish(true);
    }

    /**
     * callback is read and cleared before it is called, so a later finish, such as a refusal after
     * success, reports nothing.
     */
    private void finish(boolean connected) {
        HidCallback hidCallback = callback;
        callback = null;
        if (hidCallback != null) {
            hidCallback.onConnected(connected);
        }
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The device's HID interface with interrupt endpoints both ways, or null. */
    private static UsbInterface fidoInterface(UsbDevice device) {
        // The interface class must be HID with at least one interrupt IN and one interrupt OUT
        // endpoint; other endpoint types are ignored, and the first match by index wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            boolean hasIn = false;
            boolean hasOut = false;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    hasIn |= endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                    hasOut |= endpoint.getDirection() == UsbConstants.USB_DIR_OUT;
                }
            }
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_HID && hasIn && hasOut) {
                return candidate;
            }
        }
        return null;
    }
}
