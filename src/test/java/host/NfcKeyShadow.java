/*
 * Points every IsoDep.transceive at the shared SecurityKey, so the app's NFC exchanges reach the
 * same key that BleKeyShadow serves over Bluetooth. switchOn must run first, and tap works only
 * once the app has put the adapter into reader mode.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import key.SecurityKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The host's NFC: the phone's adapter is on, and the ISO-DEP tag that answers is the security key
 * held to the phone. The runner and the tests register this shadow.
 */
@Implements(IsoDep.class)
public class NfcKeyShadow extends ShadowIsoDep {
    /**
     * Shared with BleKeyShadow and set by the PhoneHost constructor; while it is null, transceive
     * fails.
     */
    public static SecurityKey key;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        // Whatever tag was dispatched, the key answers every command.
        return key.nfc(data);
    }

    public static void switchOn(Context context) {
        // The package manager feature, the hardware flag and the adapter state are all set, so
        // each way the app checks for NFC finds it on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** The user holds the key to the phone, which must be reading. */
    public static void tap(Context context) {
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(context));
        // Thrown as NotYet, so whenAsked retries until the app starts reading.
        if (!adapter.isInReaderMode()) {
            throw new PhoneHost.NotYet("the phone is not reading NFC");
        }
        // A mock tag that supports only ISO-DEP, with an empty extras bundle for that technology.
        adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L));
    }
}
