/*
 * Acts as the security key in NfcKeyShadow.key, reached over Bluetooth LE, for the app's FIDO2
 * transport. Tests call setUp first, then advertise once the app is scanning, then bond once the
 * app has begun pairing. The device's connection interceptor, served, builds the GATT service for
 * each new connection. After that, every write to the control point is handed to the shared key,
 * and the frames it returns come back as status notifications. The connection notice and the
 * notifications run on one static radio thread after a 50 ms delay, so they arrive in order and
 * off the main looper.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.garletra.fido2.client.logical.transport.ble.BleConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host's Bluetooth: the security key the user holds (NfcKeyShadow.key) as a BLE peripheral.
 * It advertises the FIDO service to the app's scan, bonds, and serves that service over GATT:
 * what the app writes to the control point goes to the key, and the key's frames come back as
 * status notifications, from the radio's own thread as a real link's would. The runner and the
 * tests register this shadow.
 */
@Implements(BluetoothGatt.class)
public class BleKeyShadow extends ShadowBluetoothGatt {
    /**
     * The one address that advertise, bond and the adapter's getRemoteDevice share, so they all
     * reach the same shadowed device.
     */
    public static final String ADDRESS = "F1:D0:00:00:00:01";
    /**
     * Passed to the key with every write and also served as the control point length, so the app
     * and the key use the same frame size.
     */
    private static final int FRAME_SIZE = 64;
    /**
     * One daemon thread for all instances and tests: tasks run one at a time in submission order,
     * and the thread doesn't keep the JVM alive.
     */
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "radio");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The real BluetoothGatt, passed back to the app's callback so it sees its own connection
     * object.
     */
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only control point writes reach the key; every write still goes on to the shadow's own
        // handling below.
        if (BleConstants.FIDO_CONTROL_POINT.equals(characteristic.getUuid())) {
            // The key's frames are computed now, on the writing thread, and only delivered later.
            List<byte[]> frames = NfcKeyShadow.key.ble(characteristic.getValue(), FRAME_SIZE);
            BluetoothGattCharacteristic status = characteristic.getService().getCharacteristic(BleConstants.FIDO_STATUS);
            // Delivered after this write has returned, each frame as its own notification, as a
            // real link would send them.
            later(() -> {
                for (byte[] frame : frames) {
                    // Set first, so an app that reads the characteristic's value instead of the
                    // callback argument sees the same frame.
                    status.setValue(frame);
                    getGattCallback().onCharacteristicChanged(gatt, status, frame);
                }
            });
        }
        return super.writeCharacteristic(characteristic);
    }

    private static void later(Runnable radio) {
        // Waits 50 ms before running; an interrupted wait drops the task without running it.
        RADIO.execute(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            radio.run();
        });
    }

    /** The phone's Bluetooth, on or off, and whether the app may use it. */
    public static void setUp(Context context, boolean on, boolean permitted) {
        // Off lets a test drive the enable request; answerSystemScreen turns it on when that
        // request is accepted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Without the grant, the app's checks for the scan and connect permissions fail.
        if (permitted) {
            shadowOf((Application) context.getApplicationContext()).grantPermissions(
                    android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    /** The key advertises the FIDO service, ready to pair, to the scan that is running. */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Thrown as NotYet, so whenAsked keeps running the phone until the app's scan has
        // registered a callback.
        if (adapter.getBluetoothLeScanner() == null
                || shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
            throw new PhoneHost.NotYet("the phone is not scanning");
        }
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("FIDO key");
        // Lets the app's createBond call succeed, which moves the bond state out of BOND_NONE, as
        // bond() requires.
        shadowOf(device).setCreatedBond(true);
        // Every GATT connection to this device is first served the key's FIDO service.
        shadowOf(device).setGattConnectionInterceptor(BleKeyShadow::served);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        // flags: LE limited discoverable, no BR/EDR
        advertisement.write(new byte[] {2, 0x01, 0x05, 3, 0x03, (byte) 0xFD, (byte) 0xFF}, 0, 7);
        byte[] name = "FIDO key".getBytes(StandardCharsets.US_ASCII);
        // The length counts the type byte as well as the name, so it is 9 for the 8-byte name.
        advertisement.write(name.length + 1);
        advertisement.write(0x09);
        advertisement.write(name, 0, name.length);
        // A fixed signal strength of -50 and a timestamp of 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()), -50, 0);
        // Every running scan gets the same result.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Pairing with the key succeeds. */
    public static void bond(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // createBond has not been called yet
            throw new PhoneHost.NotYet("the phone is not pairing");
        }
        // The adapter must list the device as bonded too, and the broadcast gives the app the
        // change from BONDING to BONDED, as the system would.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** The key's FIDO service on a new connection, which the key then accepts. */
    private static void served(BluetoothGatt gatt) {
        // A fresh service for each connection, so nothing carries over between connections.
        BluetoothGattService service = new BluetoothGattService(BleConstants.FIDO2_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.FIDO_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleConstants.FIDO_STATUS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        status.addDescriptor(new BluetoothGattDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(status);
        BluetoothGattCharacteristic length = new BluetoothGattCharacteristic(BleConstants.FIDO_CONTROL_POINT_LENGTH,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // A big-endian two-byte length: 0 and 64 make 64.
        length.setValue(new byte[] {0, FRAME_SIZE});
        service.addCharacteristic(length);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(BleConstants.FIDO_SERVICE_REVISION_BITFIELD,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // FIDO2 and U2F 1.2
        revision.setValue(new byte[] {0x60});
        service.addCharacteristic(revision);
        shadowOf(gatt).addDiscoverableService(service);
        // Reported later on the radio thread, after the service is discoverable, so the app's
        // service discovery finds it.
        later(() -> shadowOf(gatt).notifyConnection(ADDRESS));
    }
}
