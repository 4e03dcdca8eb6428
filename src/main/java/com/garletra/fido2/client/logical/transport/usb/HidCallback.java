/*
 * Receives the connection state as a boolean through one callback.
 */
package com.garletra.fido2.client.logical.transport.usb;

public interface HidCallback {
    public void onConnected(boolean state);
}
