/*
 * Callbacks through which a FIDO2BLEDevice reports connection, initialization, frames, answers and
 * errors.
 */
package com.garletra.fido2.client.logical.transport.ble;

/**
 * What a FIDO2BLEDevice reports. States are BluetoothProfile's: 2 connected, 0 disconnected.
 */
public interface FIDO2BLEDeviceNotification {
    /** A raw frame from the device's fidoStatus characteristic. */
    void onCharacteristicDataAvailable(FIDO2BLEDevice device, byte[] data);

    /**
     * Reports the newState of the GATT callback; after a connected report, service discovery
     * starts.
     */
    void onConnectionStateChanged(FIDO2BLEDevice device, int state);

    /**
     * Sent for GATT failures, a missing FIDO service and CTAP error frames.
     */
    void onException(FIDO2BLEDevice device, String message);

    /** Connected, the FIDO service found and its notifications on: requests may be sent. */
    void onInitialized(FIDO2BLEDevice device);

    /** A whole answer to the last request. */
    void onResponseAvailable(FIDO2BLEDevice device, byte[] data);

    /** The device asks for patience: 1 processing, 2 waiting for the user. */
    void onKeepAlive(FIDO2BLEDevice device, int reason);
}
