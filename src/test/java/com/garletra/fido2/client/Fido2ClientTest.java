/*
 * Runs the FIDO2 client end to end on a simulated phone built by PhoneHost, with the vendor
 * framework turned off for each test and back on afterwards. Requests are intents with
 * "operation", "requestid" and an optional JSON "message" extra. They are sent to Fido2Service or
 * CustomFidoService, and each one returns a future for the answer intent, which carries "status",
 * "requestid" and a JSON "message". The tests drive the screens and the fingerprint sensor that a
 * request brings up. They cover service and activity-result answers, refusals with status 6,
 * keystore registration and signing with signature verification, reset and del, a cross-platform
 * timeout and AlignTextView line drawing.
 */
package com.garletra.fido2.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.util.Base64;

import com.garletra.fido2.client.logical.transport.local.FingerprintAuthenticatorDescriptor;
import com.garletra.fido2.client.ui.view.AlignTextView;
import com.google.gson.JsonObject;
import com.hihonor.fido2.common.CustomFidoActivity;
import com.hihonor.fido2.common.CustomFidoService;

import host.PhoneHost;
import phone.VendorFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

@RunWith(RobolectricTestRunner.class)
public class Fido2ClientTest {
    /**
     * Fields such as attestationObject, credentialId and signature are decoded with these flags:
     * URL-safe alphabet, no padding, no line breaks.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHost();
        // a phone without the vendor framework: the keystore authenticator stands in for the TEE
        VendorFramework.setPresent(false);
    }

    @After
    public void restoreThePhone() {
        // Turns the vendor framework back on so that later tests do not inherit its absence.
        VendorFramework.setPresent(true);
    }

    /**
     * Leaves out the "message" extra when message is null, for operations that take no JSON.
     */
    static Intent request(String operation, String message, int requestId) {
        Intent intent = new Intent().putExtra("operation", operation).putExtra("requestid", requestId);
        return message == null ? intent : intent.putExtra("message", message);
    }

    /**
     * Builds a create request for example.com with an ES256 (COSE -7) key and the given timeout;
     * authenticatorSelection is added only when attachment is non-null, so null leaves the
     * authenticator choice open.
     */
    static String registration(String attachment, int timeoutSeconds) {
        return "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\"dXNlci0x\",\"name\":\"alice\","
                + "\"displayName\":\"Alice\"},\"challenge\":\"Y2hhbGxlbmdlLXJlZw\",\"pubKeyCredParams\":[{\"type\":\"public-key\","
                + "\"alg\":-7}],\"timeoutSeconds\":" + timeoutSeconds
                + (attachment == null ? "" : ",\"authenticatorSelection\":{\"authenticatorAttachment\":\"" + attachment + "\"}") + "}";
    }

    @Test
    public void theLauncherStartsTheService() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(Fido2Service.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRequestIsAnsweredThroughEitherServiceOrAsAnActivityResult() throws Exception {
        // platform_support answers status 0, echoes the requestid and reports versionCode 1.
        Intent answer = phone.answer(phone.sendFido2(Fido2Service.class, request("platform_support", null, 7)));
        assertEquals(0, answer.getIntExtra("status", -1));
        assertEquals(7, answer.getIntExtra("requestid", -1));
        assertEquals(1, answer.getIntExtra("versionCode", -1));
        // Two requests are in flight at once; after the pause each answer must still carry its own
        // requestid, so answers are not mixed up.
        CompletableFuture<Intent> first = phone.sendFido2(Fido2Service.class, request("platform_support", null, 10));
        CompletableFuture<Intent> second = phone.sendFido2(Fido2Service.class, request("platform_support", null, 11));
        Thread.sleep(300);
        assertEquals(10, phone.answer(first).getIntExtra("requestid", -1));
        assertEquals(11, phone.answer(second).getIntExtra("requestid", -1));

        // Backing out of the screen CustomFidoService opens ends the request with status 3.
        CompletableFuture<Intent> custom = phone.sendFido2(CustomFidoService.class, request("reg", registration(null, 60), 8));
        phone.screen(CustomFidoActivity.class).onBackPressed();
        assertEquals(3, phone.answer(custom).getIntExtra("status", -1));

        // The same operation started as an activity with a calling activity set answers through
        // setResult, echoing requestid 9.
        ActivityController<FidoActivity> forResult = Robolectric.buildActivity(FidoActivity.class, request("platform_support", null, 9));
        shadowOf(forResult.get()).setCallingActivity(new ComponentName(PhoneHost.CALLER, PhoneHost.CALLER + ".Main"));
        forResult.setup();
        phone.run();
        assertEquals(Activity.RESULT_OK, shadowOf(forResult.get()).getResultCode());
        assertEquals(9, shadowOf(forResult.get()).getResultIntent().getIntExtra("requestid", -1));
    }

    @Test
    public void noRequestOrACallerWithoutAPackageGetsStatus6() throws Exception {
        // A null request intent is answered with status 6.
        CompletableFuture<Intent> noRequest = phone.sendFido2(Fido2Service.class, null);
        assertEquals(6, phone.answer(noRequest).getIntExtra("status", -1));

        CompletableFuture<Intent> unknownCaller = new CompletableFuture<>();
        fido.aidl.FidoOperation service = fido.aidl.FidoOperation.Stub.asInterface(
                Robolectric.buildService(CustomFidoService.class).create().get().onBind(new Intent()));
        // The binder call is made as uid 99999, which has no installed package, so the answer is
        // status 6.
        ShadowBinder.setCallingUid(99999);
        service.process(request("platform_support", null, 1), new fido.aidl.FidoResponseListener.Stub() {
            @Override
            public void onResponse(Intent response) {
                unknownCaller.complete(response);
            }
        });
        assertEquals(6, phone.answer(unknownCaller).getIntExtra("status", -1));
    }

    @Test
    public void theKeystoreAuthenticatorRegistersAndSignsAfterTheFingerprint() throws Exception {
        CompletableFuture<Intent> registering = phone.sendFido2(Fido2Service.class, request("reg", registration("platform", 60), 1));
        phone.screen(FidoActivity.class);
        phone.whenAsked(phone.sensor::authenticationSucceeds);
        // a close tapped while the match is still shown changes nothing
        PhoneHost.latestDialog().findViewById(com.hihonor.hnasm.R.id.rv_finger_auth_close).performClick();
        JsonObject registered = phone.message(registering);

        // Offset 37 is the 32-byte RP ID hash plus the flags byte and the 4-byte counter, so bytes
        // 37 to 52 of authData are the AAGUID, compared with the descriptor's.
        Map attestation = (Map) CborDecoder.decode(Base64.decode(registered.get("attestationObject").getAsString(), B64)).get(0);
        assertEquals("android-key", ((UnicodeString) attestation.get(new UnicodeString("fmt"))).getString());
        assertArrayEquals(new FingerprintAuthenticatorDescriptor().getAAGUID(), Arrays.copyOfRange(
                ((ByteString) attestation.get(new UnicodeString("authData"))).getBytes(), 37, 53));
        // The first x5c certificate holds the credential's public key, used below to verify the
        // sign result.
        byte[] certificate = ((ByteString) ((Array) ((Map) attestation.get(new UnicodeString("attStmt")))
                .get(new UnicodeString("x5c"))).getDataItems().get(0)).getBytes();
        String credentialId = registered.get("credentialId").getAsString();

        CompletableFuture<Intent> signing = phone.sendFido2(Fido2Service.class, request("sign", "{\"rpId\":\"example.com\","
                + "\"challenge\":\"Y2hhbGxlbmdlLXNpZ24\",\"allowList\":[{\"type\":\"public-key\",\"id\":\"" + credentialId + "\"}]}", 2));
        phone.screen(FidoActivity.class);
        phone.whenAsked(phone.sensor::authenticationSucceeds);
        JsonObject signed = phone.message(signing);

        assertEquals(credentialId, signed.get("credentialId").getAsString());
        byte[] authData = Base64.decode(signed.get("authenticatorData").getAsString(), B64);
        byte[] clientData = Base64.decode(signed.get("clientDataJSON").getAsString(), B64);
        assertTrue(new String(clientData, StandardCharsets.UTF_8).contains("\"type\":\"webauthn.get\""));
        // The signature counter is the big-endian int after the RP ID hash and flags byte; it is 1
        // after this first signature.
        assertEquals(1, ByteBuffer.wrap(authData, 33, 4).getInt());
        // The signature covers authData followed by the SHA-256 of clientDataJSON, so both are fed
        // to the verifier in that order.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey());
        verifier.update(authData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        assertTrue(verifier.verify(Base64.decode(signed.get("signature").getAsString(), B64)));
    }

    @Test
    public void resetAndDelGoThroughTheFingerprintChoice() throws Exception {
        CompletableFuture<Intent> registering = phone.sendFido2(Fido2Service.class, request("reg", registration("platform", 60), 1));
        phone.screen(FidoActivity.class);
        phone.whenAsked(phone.sensor::authenticationSucceeds);
        String credentialId = phone.message(registering).get("credentialId").getAsString();

        CompletableFuture<Intent> reset = phone.sendFido2(Fido2Service.class, request("reset", null, 2));
        // Picking the fingerprint option answers reset with an empty JSON object and del with
        // status 0 and no message.
        phone.choose(com.hihonor.hnasm.R.id.ll_finger);
        assertEquals("{}", phone.answer(reset).getStringExtra("message"));
        CompletableFuture<Intent> del = phone.sendFido2(Fido2Service.class, request("del", null, 3));
        phone.choose(com.hihonor.hnasm.R.id.ll_finger);
        Intent deleted = phone.answer(del);
        assertEquals(0, deleted.getIntExtra("status", -1));
        assertNull(deleted.getStringExtra("message"));

        CompletableFuture<Intent> signing = phone.sendFido2(Fido2Service.class, request("sign", "{\"rpId\":\"example.com\","
                + "\"challenge\":\"Y2hhbGxlbmdl\",\"allowList\":[{\"type\":\"public-key\",\"id\":\"" + credentialId + "\"}]}", 4));
        // After reset and del, signing with the old credential shows a screen with "Next"; backing
        // out yields status 3.
        assertTrue(PhoneHost.texts(phone.screen(FidoActivity.class).getWindow().getDecorView()).contains("Next"));
        phone.screen(FidoActivity.class).onBackPressed();
        assertEquals(3, phone.answer(signing).getIntExtra("status", -1));
    }

    @Test
    public void aCrossPlatformRequestOffersTheKeysAndTimesOut() throws Exception {
        // With no attachment and a two-second timeout, the first screen asks to sign in to
        // example.com, and Next leads to both the phone's fingerprint and a Bluetooth key.
        CompletableFuture<Intent> registering = phone.sendFido2(Fido2Service.class, request("reg", registration(null, 2), 1));
        FidoActivity screen = phone.screen(FidoActivity.class);
        assertTrue(PhoneHost.texts(screen.getWindow().getDecorView()).contains("Sign in to example.com"));
        screen.findViewById(com.hihonor.hnasm.R.id.btn_start_next).performClick();
        phone.run();
        String choices = PhoneHost.texts(screen.getWindow().getDecorView());
        assertTrue(choices.contains("This phone's fingerprint") && choices.contains("Security key over Bluetooth"));

        // Sleeping 2.5 s outlasts the two-second timeout with no choice made, so the request ends
        // with status 3.
        Thread.sleep(2500);
        assertEquals(3, phone.answer(registering).getIntExtra("status", -1));
    }

    @Test
    public void anAlignedTextWhoseTwoLinesFitIsDrawnOnTwoLines() {
        AlignTextView view = new AlignTextView(phone.app);
        view.setText("Pay\nBob");
        // Measured at exactly 1000 pixels wide with unbounded height, then drawn on a canvas whose
        // drawText only records each string it is given.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1000, view.getMeasuredHeight());
        List<String> drawn = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.subSequence(start, end).toString());
            }
        });

        // Two layout lines, and no drawn string holds the whole newline-joined text, so each line
        // is drawn on its own.
        assertEquals(2, view.getLayout().getLineCount());
        assertFalse(String.join("|", drawn).contains("Pay\nBob"));
    }
}
