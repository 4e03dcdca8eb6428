/*
 * Runs registration, signing, PIN entry, credential choice and reset against a software security
 * key reached through NfcKeyShadow. PhoneHost sends the requests to Fido2Service and acts for the
 * user. tapped sends a request, waits for FidoActivity and then taps the key, and phone.message or
 * phone.answer waits for the reply. Some tests replace NfcKeyShadow.key to change the kind of key
 * that gets tapped.
 */
package com.garletra.fido2.client.logical.transport.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import com.garletra.fido2.client.FidoActivity;
import com.garletra.fido2.client.Fido2Service;
import com.google.gson.JsonObject;
import com.hihonor.hnasm.R;

import host.NfcKeyShadow;
import host.PhoneHost;
import key.SecurityKey;

import org.junit.After;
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
import phone.VendorFramework;

/** A security key held to the phone, on a phone without the vendor framework (so reset reaches the key). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcKeyShadow.class)
public class NfcTransportTest {
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHost();
        // The vendor framework is switched off before each test and back on afterwards, because it
        // is a static switch that would otherwise carry over into other tests.
        VendorFramework.setPresent(false);
    }

    @After
    public void restoreThePhone() {
        VendorFramework.setPresent(true);
    }

    private CompletableFuture<Intent> send(String operation, String message) {
        Intent request = new Intent().putExtra("operation", operation).putExtra("requestid", 1);
        return phone.sendFido2(Fido2Service.class, message == null ? request : request.putExtra("message", message));
    }

    private static String registration(String user) {
        // The user id is the base64url of the name's bytes, so each name gives its own user handle
        // on the same rp.
        return "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\"" + Base64.encodeToString(user.getBytes(), B64)
                + "\",\"name\":\"" + user + "\",\"displayName\":\"" + user + "\"},\"challenge\":\"Y2hhbGxlbmdlLXJlZw\","
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}],\"timeoutSeconds\":60}";
    }

    private static String signing(String credentialId) {
        return "{\"rpId\":\"example.com\",\"challenge\":\"Y2hhbGxlbmdlLXNpZ24\""
                + (credentialId == null ? "" : ",\"allowList\":[{\"type\":\"public-key\",\"id\":\"" + credentialId + "\"}]") + "}";
    }

    /** The request, with the key held to the phone once it reads. */
    private CompletableFuture<Intent> tapped(String operation, String message) throws Exception {
        CompletableFuture<Intent> answer = send(operation, message);
        phone.screen(FidoActivity.class);
        // The key is tapped only after FidoActivity is up, so the tap arrives while the screen is
        // waiting to read.
        phone.whenAsked(() -> NfcKeyShadow.tap(phone.app));
        return answer;
    }

    private static Map attestation(JsonObject registered) throws Exception {
        return (Map) CborDecoder.decode(Base64.decode(registered.get("attestationObject").getAsString(), B64)).get(0);
    }

    private static byte[] authData(JsonObject message) {
        return Base64.decode(message.get("authenticatorData").getAsString(), B64);
    }

    private FidoActivity pinScreen() throws Exception {
        FidoActivity screen = phone.screen(FidoActivity.class);
        phone.whenAsked(() -> {
            // Throws until the PIN field exists, so the wait ends once the PIN screen is showing.
            if (screen.findViewById(R.id.et_pin) == null) {
                throw new IllegalStateException("no PIN screen yet");
            }
        });
        return screen;
    }

    private void enterPin(String pin, boolean ok) throws Exception {
        FidoActivity screen = pinScreen();
        ((EditText) screen.findViewById(R.id.et_pin)).setText(pin);
        screen.findViewById(ok ? R.id.btn_pin_ok : R.id.btn_pin_cancel).performClick();
    }

    @Test
    public void aFido2KeyRegistersAndSigns() throws Exception {
        JsonObject registered = phone.message(tapped("reg", registration("alice")));
        assertEquals("fido-u2f", ((UnicodeString) attestation(registered).get(new UnicodeString("fmt"))).getString());
        String credentialId = registered.get("credentialId").getAsString();

        JsonObject signed = phone.message(tapped("sign", signing(credentialId)));
        assertEquals(credentialId, signed.get("credentialId").getAsString());
        // Byte 32 of the authenticator data is the flags byte; 0x01 in a signature means user
        // present only.
        assertEquals(0x01, authData(signed)[32]);
    }

    @Test
    public void aU2fOnlyKeyRegistersAndSignsThroughU2f() throws Exception {
        NfcKeyShadow.key = new SecurityKey(true, null);
        JsonObject registered = phone.message(tapped("reg", registration("alice")));
        Map attestation = attestation(registered);
        assertEquals("fido-u2f", ((UnicodeString) attestation.get(new UnicodeString("fmt"))).getString());
        // Bytes 37 to 53 hold the AAGUID, which a U2F registration leaves as 16 zeros.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(((ByteString) attestation.get(new UnicodeString("authData"))).getBytes(), 37, 53));

        String credentialId = registered.get("credentialId").getAsString();
        assertEquals(credentialId, phone.message(tapped("sign", signing(credentialId))).get("credentialId").getAsString());
    }

    @Test
    public void aKeyWithAPinAsksForItAndRefusesAWrongOneOrACancel() throws Exception {
        NfcKeyShadow.key = new SecurityKey(false, "1234");
        CompletableFuture<Intent> right = tapped("reg", registration("alice"));
        enterPin("1234", true);
        // 0x45 sets user present, user verified and attested credential data, so a correct PIN
        // counts as user verification.
        assertEquals(0x45, authData(phone.message(right))[32]);

        CompletableFuture<Intent> wrong = tapped("reg", registration("alice"));
        enterPin("0000", true);
        // A wrong PIN and a cancel each answer their own status, 256 + 49 and 256 + 55.
        assertEquals(256 + 49, phone.answer(wrong).getIntExtra("status", -1));

        CompletableFuture<Intent> cancelled = tapped("reg", registration("alice"));
        enterPin("", false);
        assertEquals(256 + 55, phone.answer(cancelled).getIntExtra("status", -1));

        CompletableFuture<Intent> recreated = tapped("reg", registration("alice"));
        // a configuration change that the manifest leaves to the system, such as dark mode
        pinScreen().recreate();
        // After recreation the screen is expected back at its first step, showing Next rather than
        // the PIN field, and going back answers status 3.
        FidoActivity again = phone.screen(FidoActivity.class);
        assertTrue(PhoneHost.texts(again.getWindow().getDecorView()).contains("Next"));
        again.onBackPressed();
        assertEquals(3, phone.answer(recreated).getIntExtra("status", -1));
    }

    @Test
    public void withSeveralCredentialsTheUserChoosesOne() throws Exception {
        String alice = phone.message(tapped("reg", registration("alice"))).get("credentialId").getAsString();
        // Three users are registered on the same rp, so a signing without an allowList finds three
        // credentials.
        phone.message(tapped("reg", registration("bob")));
        phone.message(tapped("reg", registration("carol")));

        CompletableFuture<Intent> signing = tapped("sign", signing(null));
        phone.whenAsked(() -> {
            if (!(PhoneHost.latestDialog() != null && PhoneHost.latestDialog().findViewById(R.id.lv_credential_select) != null)) {
                throw new IllegalStateException("no list yet");
            }
        });
        ListView list = PhoneHost.latestDialog().findViewById(R.id.lv_credential_select);
        assertEquals(3, list.getAdapter().getCount());
        // The list shows the newest registration first, so alice, registered first, is at position
        // 2.
        assertEquals("carol", list.getAdapter().getItem(0));
        list.performItemClick(list, 2, 2);
        assertEquals(alice, phone.message(signing).get("credentialId").getAsString());
    }

    @Test
    public void resetOnTheKeyRemovesItsCredentials() throws Exception {
        String credentialId = phone.message(tapped("reg", registration("alice"))).get("credentialId").getAsString();
        // Reset takes no message and answers an empty JSON object.
        assertEquals("{}", phone.answer(tapped("reset", null)).getStringExtra("message"));
        // Signing with the credential made before the reset now fails with status 256 + 0x2E.
        assertEquals(256 + 0x2E, phone.answer(tapped("sign", signing(credentialId))).getIntExtra("status", -1));
    }
}
