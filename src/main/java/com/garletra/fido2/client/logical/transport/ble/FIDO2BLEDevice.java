/*
 * Drives one FIDO authenticator over BLE GATT through a chain of callbacks started by connect. On
 * connection, services are discovered, the control point length is read into frameSize, and the
 * revision bitfield, when present, is read and written back with one bit. Then status
 * notifications are switched on, initialized becomes true and onInitialized fires. exchangeApdu
 * splits a request into frames in framesToWrite and writes one frame per write callback. Status
 * notifications are reassembled in answer until answerLength bytes have arrived.
 */
package com.garletra.fido2.client.logical.transport.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.garletra.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A FIDO authenticator over Bluetooth LE (CTAP over BLE). connect() reaches the FIDO service,
 * selects the protocol revision and turns on fidoStatus notifications; exchangeApdu() writes a
 * request as MSG frames to fidoControlPoint; the answer's frames come back as notifications and
 * are put together. Everything is reported through the notification.
 */
public class FIDO2BLEDevice {
    private static final String TAG = "FIDO2BLEDevice";
    /**
     * Command bytes have the top bit set; a first byte below 0x80 marks a continuation frame.
     */
    private static final int CMD_KEEPALIVE = 0x82;
    private static final int CMD_MSG = 0x83;
    private static final int CMD_ERROR = 0xBF;
    /**
     * FIDO2 is chosen when the device offers it, otherwise U2F 1.2.
     */
    private static final int REVISION_FIDO2 = 0x20;
    private static final int REVISION_U2F_1_2 = 0x40;

    private final BluetoothDevice device;
    private final FIDO2BLEDeviceNotification notification;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic status;
    private BluetoothGattCharacteristic revision;
    /**
     * Largest frame in bytes; 20 until the control point length has been read.
     */
    private int frameSize = 20;
    /**
     * Volatile because GATT callbacks set these flags and callers read them.
     */
    private volatile boolean connected;
    private volatile boolean initialized;
    private volatile boolean discarded;

    /**
     * Frames of the current request still to be written, guarded by the deque's own monitor.
     */
    private final Deque<byte[]> framesToWrite = new ArrayDeque<>();
    /**
     * The answer being put together, or null when none is in progress.
     */
    private ByteArrayOutputStream answer;
    private int answerLength;

    public FIDO2BLEDevice(BluetoothDevice device, FIDO2BLEDeviceNotification notification, Context context) {
        this.device = device;
        this.notification = notification;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInitialize() {
        return initialized;
    }

    /** True once disconnect() was called: the device is not used again. */
    public boolean isDiscarded() {
        return discarded;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public void connect(Context context) {
        initialized = false;
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Never cleared again once set.
        discarded = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Sends data as one CTAP MSG; false when the device is not ready for it.
     */
    public boolean exchangeApdu(byte[] data) {
        // The MSG header holds a two-byte length, so longer data cannot be framed.
        if (!initialized || data.length > 0xFFFF) {
            return false;
        }
        synchronized (framesToWrite) {
            // A new request drops the unwritten frames and any partial answer of the previous one.
            framesToWrite.clear();
            // With frameSize 20 and 50 bytes of data, the first frame has 3 header bytes and 17
            // data bytes. Continuation 0 then carries 19 bytes and continuation 1 the last 14.
            int first = Math.min(data.length, frameSize - 3);
            byte[] frame = new byte[3 + first];
            frame[0] = (byte) CMD_MSG;
            frame[1] = (byte) (data.length >> 8);
            frame[2] = (byte) data.length;
            System.arraycopy(data, 0, frame, 3, first);
            framesToWrite.add(frame);
            for (int position = first, sequence = 0; position < data.length; sequence++) {
                int length = Math.min(data.length - position, frameSize - 1);
                byte[] continuation = new byte[1 + length];
                // The sequence starts at 0 and wraps after 0x7F, keeping the top bit clear so a
                // continuation is not read as a command.
                continuation[0] = (byte) (sequence & 0x7F);
                System.arraycopy(data, position, continuation, 1, length);
                framesToWrite.add(continuation);
                position += length;
            }
            answer = null;
        }
        // Only the first frame is written here; the rest follow from onCharacteristicWrite. The
        // result tells only whether this first write started.
        return writeNextFrame();
    }

    private boolean writeNextFrame() {
        byte[] frame;
        synchronized (framesToWrite) {
            frame = framesToWrite.poll();
        }
        if (frame == null) {
            // An empty queue means the request is fully written.
            return true;
        }
        controlPoint.setValue(frame);
        controlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(controlPoint);
    }

    /** A frame from fidoStatus: a whole answer is reported once its last frame is in. */
    private void onStatus(byte[] frame) {
        // Every frame is passed on raw before parsing, empty ones included.
        notification.onCharacteristicDataAvailable(this, frame);
        if (frame.length == 0) {
            return;
        }
        int command = frame[0] & 0xFF;
        if (command == CMD_KEEPALIVE) {
            // Keepalive and error frames carry their status byte after the command and the two
            // length bytes, at index 3. When it is missing, 0 or -1 is reported.
            notification.onKeepAlive(this, frame.length > 3 ? frame[3] : 0);
        } else if (command == CMD_ERROR) {
            notification.onException(this, "CTAP BLE error " + (frame.length > 3 ? frame[3] & 0xFF : -1));
        } else if (command == CMD_MSG && frame.length >= 3) {
            // A MSG frame starts a new answer and drops any unfinished one.
            answerLength = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
            answer = new ByteArrayOutputStream();
            answer.write(frame, 3, frame.length - 3);
        } else if (command < 0x80 && answer != null) {
            // A continuation is appended without its sequence byte, and is ignored when no MSG
            // frame came first.
            answer.write(frame, 1, frame.length - 1);
        }
        // With answerLength 30 and frameSize 20, the MSG frame brings 17 bytes and the first
        // continuation 19, so 36 ≥ 30 and the answer is cut to 30 bytes. A MSG frame with length 0
        // completes at once with empty data.
        if (answer != null && answer.size() >= answerLength) {
            byte[] data = Arrays.copyOf(answer.toByteArray(), answerLength);
            answer = null;
            notification.onResponseAvailable(this, data);
        }
    }

    private void enableNotifications() {
        // This only routes notifications to the callback; the device starts sending them once the
        // configuration descriptor is written.
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor config = status.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, initialization ends here; otherwise onDescriptorWrite ends it.
        if (config == null) {
            initialized = true;
            notification.onInitialized(this);
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int result) {
        if (result != BluetoothGatt.GATT_SUCCESS || value == null || value.length == 0) {
            notification.onException(this, "cannot read " + characteristic.getUuid());
            return;
        }
        if (BleConstants.FIDO_CONTROL_POINT_LENGTH.equals(characteristic.getUuid())) {
            // Two or more bytes are read as a big-endian length, so 0x00 0x80 gives 128; a single
            // byte is used as it is.
            frameSize = value.length >= 2 ? ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) : value[0] & 0xFF;
            if (revision != null) {
                gatt.readCharacteristic(revision);
            } else {
                enableNotifications();
            }
        } else if (BleConstants.FIDO_SERVICE_REVISION_BITFIELD.equals(characteristic.getUuid())) {
            // A bitfield of 0x60 offers both revisions and gets 0x20 written back; 0x40 alone gets
            // 0x40.
            revision.setValue(new byte[] {(byte) ((value[0] & REVISION_FIDO2) != 0 ? REVISION_FIDO2 : REVISION_U2F_1_2)});
            gatt.writeCharacteristic(revision);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int result, int newState) {
            Logger.d(TAG, "connection state " + newState + " (" + result + ")");
            // Any state other than connected clears initialized, so exchangeApdu refuses requests
            // until initialization has run again.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                initialized = false;
            }
            notification.onConnectionStateChanged(FIDO2BLEDevice.this, newState);
            if (connected) {
                bluetoothGatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int result) {
            // The revision characteristic is optional; the other three are required.
            BluetoothGattService service = bluetoothGatt.getService(BleConstants.FIDO2_SERVICE);
            if (service == null || service.getCharacteristic(BleConstants.FIDO_CONTROL_POINT) == null
                    || service.getCharacteristic(BleConstants.FIDO_STATUS) == null
                    || service.getCharacteristic(BleConstants.FIDO_CONTROL_POINT_LENGTH) == null) {
                notification.onException(FIDO2BLEDevice.this, "no FIDO service");
                return;
            }
            controlPoint = service.getCharacteristic(BleConstants.FIDO_CONTROL_POINT);
            status = service.getCharacteristic(BleConstants.FIDO_STATUS);
            revision = service.getCharacteristic(BleConstants.FIDO_SERVICE_REVISION_BITFIELD);
            // This read starts the rest of initialization in onRead.
            bluetoothGatt.readCharacteristic(service.getCharacteristic(BleConstants.FIDO_CONTROL_POINT_LENGTH));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int result) {
            // Both overloads lead to onRead, so it does not matter which one the platform calls.
            onRead(characteristic, characteristic.getValue(), result);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value, int result) {
            onRead(characteristic, value, result);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int result) {
            // A successful revision write moves on to notifications; any other successful write
            // was a request frame, so the next one is sent.
            if (result != BluetoothGatt.GATT_SUCCESS) {
                notification.onException(FIDO2BLEDevice.this, "cannot write " + characteristic.getUuid());
            } else if (BleConstants.FIDO_SERVICE_REVISION_BITFIELD.equals(characteristic.getUuid())) {
                enableNotifications();
            } else {
                writeNextFrame();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int result) {
            if (result != BluetoothGatt.GATT_SUCCESS) {
                notification.onException(FIDO2BLEDevice.this, "cannot turn notifications on");
                return;
            }
            initialized = true;
            notification.onInitialized(FIDO2BLEDevice.this);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Both overloads lead to onStatus.
            onStatus(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onStatus(value);
        }
    };
}
