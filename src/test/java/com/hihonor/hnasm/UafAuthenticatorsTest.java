/*
 * Runs the honor ASM end to end on a Robolectric phone. Each test sends JSON ASM requests through
 * a PhoneHost to HnAsmService, and the request runs on its own thread. The test then runs the
 * phone until the expected match screen opens, plays the user's finger, face, taps or broadcasts,
 * and reads the answer future. The helpers share the one phone field, so whatever a test registers
 * stays visible to its later requests. tlv and keyIdOf dig key IDs out of base64url assertions, so
 * registration, authentication and GetRegistrations can be compared by key.
 */
package com.hihonor.hnasm;

import static host.PhoneHost.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.hnasm.faceidauthenticator.HnFaceIdMatchActivity;
import com.hihonor.hnasm.faceidauthenticator.HnFaceIdMatcher;

import host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Robolectric supplies the application, package manager, looper and system service shadows that
 * PhoneHost configures.
 */
@RunWith(RobolectricTestRunner.class)
public class UafAuthenticatorsTest {
    /**
     * Every request uses this one appID, which is why registeredKeyIds can read only the first
     * appRegs entry.
     */
    private static final String APP_ID = "https://example.com/app";
    /**
     * Replaced by a fresh host before each test, and once more in the middle of
     * anotherCallerDoesNotSeeTheRegistrationsOfTheFirst; every helper reads the field at call
     * time, so they follow the replacement.
     */
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        // The constructor clears AsmFactory's static instance and reinstalls the caller and
        // devices, so each test starts from a new ASM object.
        phone = new PhoneHost();
    }

    private static String registerArgs(String username, String challenge) {
        // Built by plain concatenation with no escaping, so username and challenge must not
        // contain quotes or backslashes.
        return "{\"appID\":\"" + APP_ID + "\",\"username\":\"" + username + "\",\"finalChallenge\":\"" + challenge
                + "\",\"attestationType\":15880}";
    }

    /** Registers with the fingerprint; returns the answer. */
    private JsonObject registerWithFinger(String username) throws Exception {
        // send only starts the request on another thread, so the sensor must wait for
        // HnMatchActivity; before that screen exists there is no authentication for the sensor to
        // answer.
        CompletableFuture<JsonObject> answer = phone.send(request("Register", 0, registerArgs(username, "reg-" + username)));
        phone.screen(HnMatchActivity.class);
        phone.sensor.authenticationSucceeds();
        // Runs the phone until the answer arrives, for at most 1000 rounds, then waits up to 5
        // seconds.
        return phone.answer(answer);
    }

    private JsonObject registerWithFace(String username) throws Exception {
        // Authenticator index 1 is the face one; index 0 is the fingerprint one.
        CompletableFuture<JsonObject> answer = phone.send(request("Register", 1, registerArgs(username, "reg-" + username)));
        phone.screen(HnFaceIdMatchActivity.class);
        showFace(true);
        return phone.answer(answer);
    }

    /** The face is shown once the screen has begun looking for one. */
    private void showFace(boolean match) throws Exception {
        // whenAsked retries the call while it throws IllegalStateException, running the phone
        // between tries, so the face is shown only once the screen is looking; match false shows a
        // face that does not match.
        phone.whenAsked(() -> FaceRecognizeManager.showFace(match));
    }

    private JsonArray registeredKeyIds(int index) throws Exception {
        // A GetRegistrations request with no args for one authenticator index; only that index's
        // registrations are listed.
        JsonArray apps = phone.answer(phone.send(request("GetRegistrations", index, null)))
                .getAsJsonObject("responseData").getAsJsonArray("appRegs");
        // Returns an empty array when no app is registered, so callers can assert size 0 instead
        // of getting an exception.
        return apps.size() == 0 ? new JsonArray() : apps.get(0).getAsJsonObject().getAsJsonArray("keyIDs");
    }

    /** The value under the path of tags in an assertion's little-endian TLVs. */
    private static byte[] tlv(String assertion, int... path) {
        // Each entry is a 2-byte tag, a 2-byte length and then the value, read as unsigned through
        // & 0xFFFF. Entries whose tag doesn't match are skipped by their length, and the value of
        // the matching entry becomes the data searched for the next tag, so the path descends into
        // nested entries. For example, bytes 01 3E 03 00 AA BB CC with tag 0x3E01 give the value
        // AA BB CC. A missing tag runs off the end and throws BufferUnderflowException or
        // IllegalArgumentException.
        byte[] data = Base64.getUrlDecoder().decode(assertion);
        for (int tag : path) {
            // A new buffer at each level starts at position 0 of the current value; byte order is
            // a per-buffer setting, so it has to be set each time.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while ((buffer.getShort() & 0xFFFF) != tag) {
                int skip = buffer.getShort() & 0xFFFF;
                buffer.position(buffer.position() + skip);
            }
            data = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(data);
        }
        return data;
    }

    private static String keyIdOf(JsonObject answer, int... path) {
        // Re-encoded as base64url without padding, so it can be compared as a string with the
        // keyIDs that GetRegistrations returns.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                tlv(answer.getAsJsonObject("responseData").get("assertion").getAsString(), path));
    }

    @Test
    public void getInfoDescribesBothAuthenticators() throws Exception {
        // Written out by hand because request() always adds an authenticatorIndex, and GetInfo is
        // sent without one.
        JsonArray authenticators = phone.answer(phone.send("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":1}}"))
                .getAsJsonObject("responseData").getAsJsonArray("Authenticators");

        assertEquals(2, authenticators.size());
        for (int i = 0; i < 2; i++) {
            JsonObject info = authenticators.get(i).getAsJsonObject();
            assertEquals(i, info.get("authenticatorIndex").getAsInt());
            // The expected aaid is built from the position, so it is 0081#0001 for index 0 and
            // 0081#0002 for index 1.
            assertEquals("0081#000" + (i + 1), info.get("aaid").getAsString());
            assertEquals(phone.app.getString(R.string.my_title), info.get("title").getAsString());
            assertEquals(phone.app.getString(R.string.my_description), info.get("description").getAsString());
            // Only the data URL prefix is checked, not the image itself.
            assertTrue(info.get("icon").getAsString().startsWith("data:image/png;base64,iVBOR"));
        }
        // Only the face authenticator's userVerification value is pinned.
        assertEquals(16, authenticators.get(1).getAsJsonObject().get("userVerification").getAsInt());
    }

    @Test
    public void aFingerprintRegistrationIsStoredAndSignsATransactionLater() throws Exception {
        JsonObject registered = registerWithFinger("alice");
        assertEquals(0, registered.get("statusCode").getAsInt());
        // The key ID nested in the registration assertion must be the one stored for index 0.
        String keyId = keyIdOf(registered, 0x3E01, 0x3E03, 0x2E09);
        assertEquals(keyId, registeredKeyIds(0).get(0).getAsString());

        // The transaction text travels base64url-encoded; the dialog check below expects it shown
        // in plain text.
        String content = Base64.getUrlEncoder().withoutPadding().encodeToString("Pay 10 EUR to Bob".getBytes());
        CompletableFuture<JsonObject> answer = phone.send(request("Authenticate", 0, "{\"appID\":\"" + APP_ID
                + "\",\"finalChallenge\":\"auth\",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\"" + content + "\"}]}"));
        phone.screen(HnMatchActivity.class);
        // Read while the match dialog is up, before the finger succeeds and the screen closes.
        assertTrue(phone.dialogTexts().contains("Pay 10 EUR to Bob"));
        phone.sensor.authenticationSucceeds();
        JsonObject signed = phone.answer(answer);

        assertEquals(0, signed.get("statusCode").getAsInt());
        // Finding the same key ID under the authentication path shows that the key registered
        // above made the signature.
        assertEquals(keyId, keyIdOf(signed, 0x3E02, 0x3E04, 0x2E09));
        // Pins the byte at index 2 of the value under this path to 2.
        assertEquals(2, tlv(signed.getAsJsonObject("responseData").get("assertion").getAsString(), 0x3E02, 0x3E04, 0x2E0E)[2]);
    }

    @Test
    public void withSeveralUsersTheUserPicksTheAccountToSignWith() throws Exception {
        // Two accounts under the same appID, and an Authenticate with no keyID, make the ASM ask
        // which account to use after the face matches.
        registerWithFace("alice");
        String bobsKey = keyIdOf(registerWithFace("bob"), 0x3E01, 0x3E03, 0x2E09);

        CompletableFuture<JsonObject> answer = phone.send(request("Authenticate", 1, "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"auth\"}"));
        phone.screen(HnFaceIdMatchActivity.class);
        showFace(true);
        // The account picker opens only after the face has matched, so it is awaited after
        // showFace.
        phone.screen(SelectFromDialogActivity.class);
        android.widget.ListView users = ((android.app.AlertDialog) PhoneHost.latestDialog()).getListView();
        // Bob's row is found by its text, so the test doesn't rely on the order the accounts are
        // listed in.
        int bob = -1;
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if ("bob".equals(users.getAdapter().getItem(i))) {
                bob = i;
            }
        }
        // performItemClick runs the list's item-click listener, which the dialog uses to report
        // the choice.
        users.performItemClick(users, bob, bob);
        JsonObject signed = phone.answer(answer);

        assertEquals(0, signed.get("statusCode").getAsInt());
        assertEquals(bobsKey, keyIdOf(signed, 0x3E02, 0x3E04, 0x2E09));
    }

    @Test
    public void aCancelIsStatus3AndAFaceMismatchLeftIsStatus1() throws Exception {
        // Fingerprint path: one failed touch leaves the dialog showing 4 attempts left, and the
        // negative button then gives status 3.
        CompletableFuture<JsonObject> cancelled = phone.send(request("Register", 0, registerArgs("alice", "c")));
        phone.screen(HnMatchActivity.class);
        phone.sensor.authenticationFails();
        assertTrue(phone.dialogTexts().contains("4 attempts left"));
        phone.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, phone.answer(cancelled).get("statusCode").getAsInt());

        // Face path: after a face that doesn't match, HnFaceIdMatchActivity is awaited again
        // before tapping, and that cancel gives status 1.
        CompletableFuture<JsonObject> mismatch = phone.send(request("Register", 1, registerArgs("alice", "c")));
        phone.screen(HnFaceIdMatchActivity.class);
        showFace(false);
        phone.screen(HnFaceIdMatchActivity.class);
        phone.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, phone.answer(mismatch).get("statusCode").getAsInt());
        // Neither failed attempt leaves a registration under either index.
        assertEquals(0, registeredKeyIds(0).size() + registeredKeyIds(1).size());
    }

    @Test
    public void deregisterDropsTheRegistrationAndOpenSettingsAnswers() throws Exception {
        String keyId = keyIdOf(registerWithFinger("alice"), 0x3E01, 0x3E03, 0x2E09);

        // An empty keyID is answered with status 1 and removes nothing.
        JsonObject noKey = phone.answer(phone.send(request("Deregister", 0, "{\"appID\":\"" + APP_ID + "\",\"keyID\":\"\"}")));
        assertEquals(1, noKey.get("statusCode").getAsInt());
        assertEquals(1, registeredKeyIds(0).size());

        JsonObject deregistered = phone.answer(phone.send(request("Deregister", 0, "{\"appID\":\"" + APP_ID + "\",\"keyID\":\"" + keyId + "\"}")));

        assertEquals(0, deregistered.get("statusCode").getAsInt());
        assertEquals(0, registeredKeyIds(0).size());
        // OpenSettings with no args only has to answer 0.
        assertEquals(0, phone.answer(phone.send(request("OpenSettings", 0, null))).get("statusCode").getAsInt());
    }

    @Test
    public void anotherCallerDoesNotSeeTheRegistrationsOfTheFirst() throws Exception {
        registerWithFinger("alice");
        // The second package is signed with other bytes than the caller PhoneHost installs.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] {new Signature(new byte[] {4, 5, 6})};
        shadowOf(phone.app.getPackageManager()).installPackage(other);

        // The new host's constructor maps CALLER_UID back to CALLER, so the remapping to the other
        // package must come after it.
        phone = new PhoneHost();
        shadowOf(phone.app.getPackageManager()).setPackagesForUid(PhoneHost.CALLER_UID, other.packageName);

        assertEquals(0, registeredKeyIds(0).size());
    }

    @Test
    public void aRegistrationGoesWhenItsFingerIsRemoved() throws Exception {
        registerWithFinger("alice");
        assertEquals(1, registeredKeyIds(0).size());

        // With no finger enrolled any more, the test expects GetRegistrations to drop the key
        // registered with that finger.
        phone.sensor.setDefaultFingerprints(0);

        assertEquals(0, registeredKeyIds(0).size());
    }

    @Test
    public void theActivityRefusesACallerOffItsWhiteList() throws Exception {
        // HnAsmActivity is built directly with a GetInfo message and not through PhoneHost.send.
        ActivityController<HnAsmActivity> controller = Robolectric.buildActivity(HnAsmActivity.class,
                new Intent().putExtra("message", "{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":1}}"));
        // Must come before setup, which runs onCreate, where the caller is checked.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(PhoneHost.CALLER, PhoneHost.CALLER + ".Main"));
        controller.setup();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertEquals("Access Denied! The caller is not in the white list.",
                shadowOf(controller.get()).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void aVerificationRestartPendingWhenTheUserLeavesDoesNotRun() throws Exception {
        // A system property, the fingerinfo setting and a secure keyguard lead registration to
        // start an outside screen, which run() stores in systemScreen for answerSystemScreen.
        ShadowSystemProperties.override("ro.product.custom", "docomo");
        Settings.System.putInt(phone.app.getContentResolver(), "fingerinfo", 0);
        shadowOf(phone.app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        CompletableFuture<JsonObject> answer = phone.send(request("Register", 0, registerArgs("alice", "r")));
        HnMatchActivity screen = phone.screen(HnMatchActivity.class);
        phone.run();
        PhoneHost.answerSystemScreen(screen, phone.systemScreen, true);

        // the system's home key broadcast, from a sender that holds the receiver's permission
        shadowOf(phone.app).grantPermissions("com.hihonor.hnasm.permission_confirmpassword");
        // Pressing the home key while a verification restart is pending ends the request with
        // status 3.
        phone.app.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"));
        assertEquals(3, phone.answer(answer).get("statusCode").getAsInt());
        // About 1.2 s of main-looper time, so any delayed restart would have come due; no dialog
        // may have been shown.
        for (int i = 0; i < 60; i++) {
            phone.run();
        }

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theMatchResultIsReadUnderItsOwnNamesAndAnInterruptedWaitIsACancel() throws Exception {
        // The setters and getters must give back what was set, byte for byte.
        ActivityCommunication.setUserId(new byte[] {1});
        ActivityCommunication.setUvt(new byte[] {2});
        assertArrayEquals(new byte[] {1}, ActivityCommunication.getUserId());
        assertArrayEquals(new byte[] {2}, ActivityCommunication.getUvt());

        // A leftover SUCCESS and a pending interrupt: showUI must give CANCEL and must not pass
        // the old result to the callback.
        ActivityCommunication.setResult(IMatcher.RESULT.SUCCESS);
        Thread.currentThread().interrupt();
        IMatcher.RESULT result = new HnFaceIdMatcher(phone.app).showUI(0, "{}", json -> {
            throw new AssertionError("a stale result was handed on: " + json);
        });

        // Thread.interrupted also clears the flag, so it doesn't carry over into later tests.
        assertTrue(Thread.interrupted());
        assertEquals(IMatcher.RESULT.CANCEL, result);
    }
}
