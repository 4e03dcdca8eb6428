/*
 * Shadows Android's USB so a FIDO HID key shows up on the host. plug registers the device with the
 * shadow UsbManager and broadcasts the attach. PermissionShadow keeps the app's permission
 * PendingIntent in a static field, and answer later fires it. On each connection, written reports
 * go to NfcKeyShadow.key.hid, and the replies are queued for later reads. The needed order is
 * plug, then the app's requestPermission, then answer.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's USB: the security key the user holds (NfcKeyShadow.key) as a FIDO HID device. It is
 * plugged in, the user answers the app's permission request, and on the opened connection each
 * report the app writes goes to the key while the reports it reads are the key's answers. The
 * runner and the tests register this shadow and its UsbManager part.
 */
@Implements(UsbDeviceConnection.class)
public class UsbKeyShadow extends ShadowUsbDeviceConnection {
    /**
     * Static and shared by PermissionShadow, plug and answer. It holds only the latest request,
     * and plug and answer both reset it to null.
     */
    private static PendingIntent permissionRequest;
    /**
     * One queue per connection shadow, unbounded and FIFO. Replies from one write are read back
     * one report per read call.
     */
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The endpoint address 0x01 has bit 0x80 clear and so is OUT. The address 0x81 is IN.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Only the first length bytes reach the key. All of its replies are queued before the
            // write reports length bytes as sent.
            answers.addAll(NfcKeyShadow.key.hid(Arrays.copyOf(buffer, length)));
            return length;
        }
        try {
            // This waits at most timeout milliseconds. With a timeout of 0, poll returns at once.
            byte[] report = answers.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) {
                return -1;
            }
            // The report is already dequeued, so any excess is dropped. A 64-byte report read with
            // length 32 copies 32 bytes and loses the other 32.
            System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
            return Math.min(length, report.length);
        } catch (InterruptedException e) {
            // An interrupt is treated like a timeout.
            return -1;
        }
    }

    /** The phone's USB: the permission request goes to the user (answer). */
    @Implements(UsbManager.class)
    public static class PermissionShadow extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // The request is kept instead of being shown, and it replaces any earlier one. The
            // device argument is not kept.
            permissionRequest = pendingIntent;
        }
    }

    /** The key is plugged in, with the app allowed to use it already or not. */
    public static UsbDevice plug(Context context, boolean permitted) {
        // Cleared so that a request left from an earlier plug cannot be answered for this device.
        permissionRequest = null;
        UsbInterface hid = new UsbInterface(0, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0);
        // Two interrupt endpoints with a 64-byte max packet each: 0x81 is IN and 0x01 is OUT.
        hid.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FIDO", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Key maker", "FIDO key",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted decides whether the shadow manager reports permission for the device from the
        // start.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        // Sent only to the app's own package.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
                .setPackage(context.getPackageName()));
        return device;
    }

    /** The user answers the app's request to use the key. */
    public static void answer(Context context, boolean grant) throws PendingIntent.CanceledException {
        if (permissionRequest == null) {
            throw new PhoneHost.NotYet("the app has not asked to use the key");
        }
        UsbManager manager = context.getSystemService(UsbManager.class);
        // Takes the first listed device. With no device plugged in, next() throws
        // NoSuchElementException.
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        if (grant) {
            // Granted before the intent is sent, so a receiver that checks permission sees it. A
            // denial leaves any permission given at plug time unchanged.
            shadowOf(manager).addOrUpdateUsbDevice(device, true);
        }
        PendingIntent request = permissionRequest;
        // Cleared before send, so a second answer throws NotYet even if send throws
        // CanceledException.
        permissionRequest = null;
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    }
}
