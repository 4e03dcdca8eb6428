/*
 * Drives registrations and a signing through the Bluetooth choice on the FidoActivity screen, with
 * PhoneHost acting as the calling app and the user, and BleKeyShadow advertising and bonding a
 * key. registerThroughTheScan walks through the scan, the candidate list and pairing, and returns
 * the JSON message of the answer. The tests check the attestation format, that a second request
 * reuses the paired key without a scan, and that a refused permission or Bluetooth left off ends
 * in status 3 after going back.
 */
package com.garletra.fido2.client.logical.transport.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.garletra.fido2.client.FidoActivity;
import com.garletra.fido2.client.Fido2Service;
import com.google.gson.JsonObject;
import com.hihonor.hnasm.R;

import host.BleKeyShadow;
import host.NfcKeyShadow;
import host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcKeyShadow.class, BleKeyShadow.class})
public class BleTransportTest {
    // Base64url without padding or line breaks, the encoding the answer uses for its binary
    // fields.
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHost();
    }

    private CompletableFuture<Intent> send(String operation, String message) {
        return phone.sendFido2(Fido2Service.class, new Intent().putExtra("operation", operation).putExtra("requestid", 1)
                .putExtra("message", message));
    }

    // The check throws while the view is absent or hidden, so the wait completes only once the
    // view is on screen.
    private void waitFor(FidoActivity screen, int id) throws Exception {
        phone.whenAsked(() -> {
            View view = screen.findViewById(id);
            if (view == null || !view.isShown()) {
                throw new IllegalStateException("not shown yet");
            }
        });
    }

    /** The registration, with a first pairing that fails and is tried again when asked. */
    private JsonObject registerThroughTheScan(boolean pairingFailsFirst) throws Exception {
        CompletableFuture<Intent> registering = send("reg", PhoneHost.REGISTRATION);
        FidoActivity screen = phone.choose(R.id.ll_ble);
        waitFor(screen, R.id.btn_next_start);
        screen.findViewById(R.id.btn_next_start).performClick();
        // The key starts advertising only after the start button is clicked, so the scan is
        // already running when it appears.
        phone.whenAsked(BleKeyShadow::advertise);
        waitFor(screen, R.id.lv_ble_candidate);
        ListView candidates = screen.findViewById(R.id.lv_ble_candidate);
        assertTrue(PhoneHost.texts(candidates.getAdapter().getView(0, null, candidates)).contains("FIDO key"));
        candidates.performItemClick(candidates, 0, 0);
        screen.findViewById(R.id.btn_next_pair_hint).performClick();
        // Simulates a failed bond by setting BOND_NONE and sending the bond-state broadcast that
        // the pairing step listens for. The screen must then return to the candidate list so the
        // user can pick the key again.
        if (pairingFailsFirst) {
            BluetoothDevice key = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BleKeyShadow.ADDRESS);
            shadowOf(key).setBondState(BluetoothDevice.BOND_NONE);
            phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, key).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            waitFor(screen, R.id.lv_ble_candidate);
            candidates.performItemClick(candidates, 0, 0);
            screen.findViewById(R.id.btn_next_pair_hint).performClick();
            // After the retry, exactly one bond-state receiver may be registered, so a second
            // pairing attempt must not leave the first receiver behind.
            assertEquals(1, shadowOf(phone.app).getRegisteredReceivers().stream()
                    .filter(receiver -> receiver.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).count());
        }
        phone.whenAsked(() -> BleKeyShadow.bond(phone.app));
        return phone.message(registering);
    }

    @Test
    public void aKeyFoundByTheScanIsPairedAndRegisters() throws Exception {
        JsonObject registered = registerThroughTheScan(true);
        // attestationObject is CBOR, and its first data item is the map that holds fmt.
        Map attestation = (Map) CborDecoder.decode(Base64.decode(registered.get("attestationObject").getAsString(), B64)).get(0);
        assertEquals("fido-u2f", ((UnicodeString) attestation.get(new UnicodeString("fmt"))).getString());
    }

    @Test
    public void theNextRequestGoesToTheCachedKeyWithoutAScan() throws Exception {
        String credentialId = registerThroughTheScan(false).get("credentialId").getAsString();

        CompletableFuture<Intent> signing = send("sign", "{\"rpId\":\"example.com\",\"challenge\":\"Y2hhbGxlbmdl\","
                + "\"allowList\":[{\"type\":\"public-key\",\"id\":\"" + credentialId + "\"}]}");
        // No choice or scan step is made here; the screen is expected to show the cached key's
        // name straight away.
        FidoActivity screen = phone.screen(FidoActivity.class);
        assertTrue(PhoneHost.texts(screen.getWindow().getDecorView()).contains("FIDO key"));
        assertEquals(credentialId, phone.message(signing).get("credentialId").getAsString());
    }

    @Test
    public void aRefusedPermissionOrBluetoothLeftOffLeadsBackToTheChoice() throws Exception {
        // Both runtime Bluetooth permissions are denied, so the screen has to ask for them, and
        // the request is answered with a refusal.
        shadowOf(phone.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        CompletableFuture<Intent> refused = send("reg", PhoneHost.REGISTRATION);
        FidoActivity screen = phone.choose(R.id.ll_ble);
        phone.whenAsked(() -> PhoneHost.answerPermission(screen, false));
        phone.run();
        assertTrue(phone.dialogTexts().contains("Allow this app to connect to Bluetooth devices"));
        screen.onBackPressed();
        assertEquals(3, phone.answer(refused).getIntExtra("status", -1));

        // The second half prepares the shadow for the Bluetooth-off case and declines the system
        // screen, after which the Bluetooth choice must be visible again.
        BleKeyShadow.setUp(phone.app, false, true);
        CompletableFuture<Intent> leftOff = send("reg", PhoneHost.REGISTRATION);
        FidoActivity second = phone.choose(R.id.ll_ble);
        phone.whenAsked(() -> PhoneHost.answerSystemScreen(second, phone.systemScreen, false));
        phone.run();
        assertTrue(second.findViewById(R.id.ll_ble).isShown());
        second.onBackPressed();
        assertEquals(3, phone.answer(leftOff).getIntExtra("status", -1));
    }
}
