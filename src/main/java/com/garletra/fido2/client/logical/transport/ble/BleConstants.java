/*
 * UUIDs that a FIDO2BLEDevice looks up: the FIDO service, its characteristics and the notification
 * descriptor.
 */
package com.garletra.fido2.client.logical.transport.ble;

import java.util.UUID;

/**
 * The FIDO GATT service (CTAP over BLE) and its characteristics.
 */
public class BleConstants {
    /** 16-bit UUID 0xFFFD, the FIDO service of authenticators */
    public static final UUID FIDO2_SERVICE = UUID.fromString("0000fffd-0000-1000-8000-00805f9b34fb");
    /** 16-bit UUID 0xFFF9, the FIDO Alliance's other service UUID */
    public static final UUID FIDO2_SERVICE2 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");

    /**
     * Request frames are written here.
     */
    public static final UUID FIDO_CONTROL_POINT = UUID.fromString("f1d0fff1-deaa-ecee-b42f-c9ba7ed623bb");
    /**
     * Notifies answer, keepalive and error frames.
     */
    public static final UUID FIDO_STATUS = UUID.fromString("f1d0fff2-deaa-ecee-b42f-c9ba7ed623bb");
    /**
     * Read once, to set the largest frame size.
     */
    public static final UUID FIDO_CONTROL_POINT_LENGTH = UUID.fromString("f1d0fff3-deaa-ecee-b42f-c9ba7ed623bb");
    /**
     * Read, then written back with the single revision bit chosen.
     */
    public static final UUID FIDO_SERVICE_REVISION_BITFIELD = UUID.fromString("f1d0fff4-deaa-ecee-b42f-c9ba7ed623bb");
    /** The Client Characteristic Configuration descriptor, which turns notifications on */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
