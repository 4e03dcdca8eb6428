/*
 * Checks the USB path. After the select screen's USB choice is made, UsbKeyShadow plugs in a key
 * and answers the permission request, and the registration and signing answers are read back. The
 * tests cover a permitted key, a U2F-only key reached the same way, a refused permission, and a
 * request with no key attached that the user backs out of.
 */
package com.garletra.fido2.client.logical.transport.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.garletra.fido2.client.FidoActivity;
import com.garletra.fido2.client.Fido2Service;
import com.hihonor.hnasm.R;

import host.NfcKeyShadow;
import host.PhoneHost;
import host.UsbKeyShadow;
import key.SecurityKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbKeyShadow.class, UsbKeyShadow.PermissionShadow.class})
public class HidTransportTest {
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHost();
    }

    /** The request, with the select screen's USB choice made. */
    private CompletableFuture<Intent> overUsb(String operation, String message) throws Exception {
        // The USB choice is made right after sending, so each test continues from the point where
        // a key is awaited.
        CompletableFuture<Intent> answer = phone.sendFido2(Fido2Service.class, new Intent().putExtra("operation", operation)
                .putExtra("requestid", 1).putExtra("message", message));
        phone.choose(R.id.ll_usb);
        return answer;
    }

    @Test
    public void aKeyPluggedInAndPermittedRegistersThenSigns() throws Exception {
        CompletableFuture<Intent> registering = overUsb("reg", PhoneHost.REGISTRATION);
        UsbKeyShadow.plug(phone.app, false);
        // The permission is granted once the app asks for it, and a cancelled PendingIntent fails
        // the test instead of leaving it waiting.
        phone.whenAsked(() -> {
            try {
                UsbKeyShadow.answer(phone.app, true);
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
        String credentialId = phone.message(registering).get("credentialId").getAsString();

        // Nothing is plugged in for this request; the key stays attached and permitted from the
        // registration.
        CompletableFuture<Intent> signing = overUsb("sign", "{\"rpId\":\"example.com\",\"challenge\":\"Y2hhbGxlbmdl\","
                + "\"allowList\":[{\"type\":\"public-key\",\"id\":\"" + credentialId + "\"}]}");
        assertEquals(credentialId, phone.message(signing).get("credentialId").getAsString());
    }

    @Test
    public void aU2fOnlyKeyRegistersThroughU2f() throws Exception {
        // The U2F-only key is set through NfcKeyShadow.key, the same field the NFC tests use to
        // choose their key, and this test expects the plugged device to answer with it.
        NfcKeyShadow.key = new SecurityKey(true, null);
        CompletableFuture<Intent> registering = overUsb("reg", PhoneHost.REGISTRATION);
        UsbKeyShadow.plug(phone.app, true);
        Map attestation = (Map) CborDecoder.decode(Base64.decode(
                phone.message(registering).get("attestationObject").getAsString(), B64)).get(0);
        assertEquals("fido-u2f", ((UnicodeString) attestation.get(new UnicodeString("fmt"))).getString());
        byte[] authData = ((ByteString) attestation.get(new UnicodeString("authData"))).getBytes();
        // A U2F registration leaves the 16 AAGUID bytes at positions 37 to 53 all zero.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(authData, 37, 53));
    }

    @Test
    public void aRefusedKeyIsStatus1AndNoKeyWaitsForTheUser() throws Exception {
        CompletableFuture<Intent> refused = overUsb("reg", PhoneHost.REGISTRATION);
        UsbDevice key = UsbKeyShadow.plug(phone.app, false);
        phone.run();
        // Refusing the permission answers status 1.
        UsbKeyShadow.answer(phone.app, false);
        assertEquals(1, phone.answer(refused).getIntExtra("status", -1));

        // With the device removed no key is found, so the screen waits until the user backs out,
        // which answers status 3.
        shadowOf(phone.app.getSystemService(UsbManager.class)).removeUsbDevice(key);
        CompletableFuture<Intent> noKey = overUsb("reg", PhoneHost.REGISTRATION);
        phone.screen(FidoActivity.class).onBackPressed();
        assertEquals(3, phone.answer(noKey).getIntExtra("status", -1));
    }
}
