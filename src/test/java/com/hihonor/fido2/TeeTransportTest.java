/*
 * Exercises the phone's own authenticators through CustomFidoService: fingerprint and face
 * registration and signing, a device key that needs no user, reset, a cancel, a failed face match,
 * and two helper classes. Requests go out as intents, PhoneHost waits for FPTActivity or
 * FaceActivity, and the user's part is played through the shadowed sensor or
 * FaceRecognizeManager.showFace. The checks read the returned base64url fields: the flags at byte
 * 32 of the authenticator data, the AAGUID at 37 to 53, and the counter at 33 to 37.
 */
package com.hihonor.fido2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.garletra.fido2.ak.qsee.utils.CertTrans;
import com.google.gson.JsonObject;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.fido2.common.CustomFidoService;
import com.hihonor.fido2.face.FaceActivity;
import com.hihonor.fido2.fp.FPTActivity;
import com.hihonor.fido2.fp.FingerprintMatcher;

import host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

@RunWith(RobolectricTestRunner.class)
public class TeeTransportTest {
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * An aaguid extension that sends the request to the face authenticator instead of the
     * fingerprint, as the FaceActivity in the face test shows.
     */
    private static final String FACE = "\"aaguid\":[\"686f6e6f-725f-6661-6365-5f3030303031\"]";
    /**
     * The two certificate extensions differ only in CUVM. The fingerprint one leads to FPTActivity
     * and the face one to FaceActivity.
     */
    private static final String CERT_FINGERPRINT = "\"GMCert\":\"oWtycEFsaWFzTmFtZWxFeGFtcGxlIEJhbms=\",\"CUVM\":\"AAAAAgAE\"";
    private static final String CERT_FACE = "\"GMCert\":\"oWtycEFsaWFzTmFtZWxFeGFtcGxlIEJhbms=\",\"CUVM\":\"AAAAEAAE\"";
    private PhoneHost phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHost();
    }

    private CompletableFuture<Intent> send(String operation, String message) {
        Intent request = new Intent().putExtra("operation", operation).putExtra("requestid", 1);
        return phone.sendFido2(CustomFidoService.class, message == null ? request : request.putExtra("message", message));
    }

    /**
     * A registration with platform attachment, where userVerification and the raw text of the
     * extensions object are passed in.
     */
    private static String registration(String extensions, String userVerification) {
        return "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\"dXNlci0x\",\"name\":\"alice\","
                + "\"displayName\":\"Alice\"},\"challenge\":\"Y2hhbGxlbmdlLXJlZw\",\"pubKeyCredParams\":[{\"type\":\"public-key\","
                + "\"alg\":-7}],\"timeoutSeconds\":60,\"authenticatorSelection\":{\"authenticatorAttachment\":\"platform\","
                + "\"userVerification\":\"" + userVerification + "\"},\"extensions\":{" + extensions + "}}";
    }

    private static String signing(String credentialId, String extensions) {
        return "{\"rpId\":\"example.com\",\"challenge\":\"Y2hhbGxlbmdlLXNpZ24\",\"allowList\":[{\"type\":\"public-key\",\"id\":\""
                + credentialId + "\"}],\"extensions\":{" + extensions + "}}";
    }

    private static byte[] bytes(JsonObject message, String name) {
        return Base64.decode(message.get(name).getAsString(), B64);
    }

    private void touch() throws Exception {
        phone.whenAsked(phone.sensor::authenticationSucceeds);
    }

    @Test
    public void theFingerprintRegistersAndSignsThroughTheTee() throws Exception {
        // platform_support takes no message and is expected to answer status 0 here.
        assertEquals(0, phone.answer(send("platform_support", null)).getIntExtra("status", -1));

        CompletableFuture<Intent> registering = send("reg", registration("", "required"));
        phone.screen(FPTActivity.class);
        assertTrue(phone.dialogTexts().contains("Link your fingerprint"));
        touch();
        JsonObject registered = phone.message(registering);
        byte[] authData = bytes(registered, "authenticatorData");
        assertEquals(0x45, authData[32]);
        // The AAGUID here is ASCII text, so its 16 bytes read as the authenticator's name.
        assertEquals("honor_fp_0000001", new String(authData, 37, 16, StandardCharsets.US_ASCII));
        Map attestation = (Map) CborDecoder.decode(bytes(registered, "attestationObject")).get(0);
        // The first x5c certificate in attStmt; its public key is used below to check the
        // signature.
        byte[] certificate = ((ByteString) ((Array) ((Map) attestation.get(new UnicodeString("attStmt")))
                .get(new UnicodeString("x5c"))).getDataItems().get(0)).getBytes();

        CompletableFuture<Intent> signing = send("sign", signing(registered.get("credentialId").getAsString(), ""));
        phone.screen(FPTActivity.class);
        touch();
        JsonObject signed = phone.message(signing);
        byte[] signedData = bytes(signed, "authenticatorData");
        // 0x05 means user present and user verified, with no attested data. The counter, read as a
        // big-endian int, is 1 on the first signature after the registration.
        assertEquals(0x05, signedData[32]);
        assertEquals(1, ByteBuffer.wrap(signedData, 33, 4).getInt());
        // The signature covers authenticatorData followed by the SHA-256 of clientDataJSON. It
        // must verify under the registration certificate's public key, so the credential signs
        // with the key that certificate holds.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey());
        verifier.update(signedData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(bytes(signed, "clientDataJSON")));
        assertTrue(verifier.verify(bytes(signed, "signature")));
    }

    @Test
    public void theFaceChosenByAaguidRegistersAndSigns() throws Exception {
        CompletableFuture<Intent> registering = send("reg", registration(FACE, "required"));
        phone.screen(FaceActivity.class);
        assertTrue(phone.dialogTexts().contains("Link your face"));
        phone.whenAsked(() -> FaceRecognizeManager.showFace(true));
        JsonObject registered = phone.message(registering);
        assertEquals("honor_face_00001", new String(bytes(registered, "authenticatorData"), 37, 16, StandardCharsets.US_ASCII));

        CompletableFuture<Intent> signing = send("sign", signing(registered.get("credentialId").getAsString(), FACE));
        phone.screen(FaceActivity.class);
        phone.whenAsked(() -> FaceRecognizeManager.showFace(true));
        assertEquals(registered.get("credentialId").getAsString(), phone.message(signing).get("credentialId").getAsString());
    }

    @Test
    public void theDeviceKeyNeedsNoUserAndTheCertificateShowsItsAlias() throws Exception {
        // GMKeyID with userVerification discouraged registers without any screen. The flags are
        // 0x41 (present and attested, not verified) and the AAGUID is zero.
        byte[] deviceKey = bytes(phone.message(send("reg", registration("\"GMKeyID\":true", "discouraged"))), "authenticatorData");
        assertEquals(0x41, deviceKey[32]);
        assertArrayEquals(new byte[16], Arrays.copyOfRange(deviceKey, 37, 53));

        CompletableFuture<Intent> registering = send("reg", registration(CERT_FINGERPRINT, "required"));
        phone.screen(FPTActivity.class);
        // The alias from the certificate extension appears in quotes just before the prompt.
        assertTrue(phone.dialogTexts().contains("\"Example Bank\"Link your fingerprint"));
        touch();
        assertEquals(0x45, bytes(phone.message(registering), "authenticatorData")[32]);
    }

    @Test
    public void resetRemovesTheFingerprintAndFaceCredentials() throws Exception {
        CompletableFuture<Intent> registering = send("reg", registration(CERT_FINGERPRINT, "required"));
        phone.screen(FPTActivity.class);
        touch();
        String credentialId = phone.message(registering).get("credentialId").getAsString();
        CompletableFuture<Intent> registeringFace = send("reg", registration(CERT_FACE, "required"));
        phone.screen(FaceActivity.class);
        phone.whenAsked(() -> FaceRecognizeManager.showFace(true));
        String faceCredentialId = phone.message(registeringFace).get("credentialId").getAsString();

        // One reset removes both the fingerprint credential and the face credential.
        assertEquals("{}", phone.answer(send("reset", null)).getStringExtra("message"));

        CompletableFuture<Intent> signing = send("sign", signing(credentialId, CERT_FINGERPRINT));
        // The user is still asked before the missing credential is reported, so the sensor must
        // answer before the 256 + 0x2E status comes back.
        phone.screen(FPTActivity.class);
        touch();
        assertEquals(256 + 0x2E, phone.answer(signing).getIntExtra("status", -1));
        CompletableFuture<Intent> signingFace = send("sign", signing(faceCredentialId, CERT_FACE));
        phone.screen(FaceActivity.class);
        phone.whenAsked(() -> FaceRecognizeManager.showFace(true));
        assertEquals(256 + 0x2E, phone.answer(signingFace).getIntExtra("status", -1));
    }

    @Test
    public void aCancelAndAFailedFaceAnswerTheirStatus() throws Exception {
        CompletableFuture<Intent> cancelled = send("reg", registration("", "required"));
        // Backing out of the fingerprint screen answers 256 + 39.
        phone.screen(FPTActivity.class).onBackPressed();
        assertEquals(256 + 39, phone.answer(cancelled).getIntExtra("status", -1));

        CompletableFuture<Intent> failed = send("reg", registration(FACE, "required"));
        phone.screen(FaceActivity.class);
        phone.whenAsked(() -> FaceRecognizeManager.showFace(false));
        phone.run();
        // After the failed match, the dialog's negative button ends the request with 256 + 127.
        phone.tap(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(256 + 127, phone.answer(failed).getIntExtra("status", -1));
    }

    @Test
    public void anUnlockBeforeTheWaitIsKeptAndATransactionTextFollowsATagOfAnotherKind() throws Exception {
        FingerprintMatcher matcher = new FingerprintMatcher(phone.app);
        // unlock is called before lock, and the thread calling lock must finish within 5 seconds,
        // so an unlock that comes first is kept rather than missed.
        matcher.unlock();
        Thread waiting = new Thread(matcher::lock);
        waiting.start();
        waiting.join(5000);
        assertFalse(waiting.isAlive());

        // A TLV payload in which the transaction text comes after a tag of a different kind; only
        // the text "Pay" must be picked out.
        byte[] tlv = {0x01, (byte) 0x8A, 0x0D, 0x00, 0x09, (byte) 0x8A, 0x02, 0x00, 0x05, 0x00,
                0x04, (byte) 0x8A, 0x03, 0x00, 'P', 'a', 'y'};
        ByteArrayOutputStream extension = new ByteArrayOutputStream();
        // The payload goes in as standard base64 under p7SourceData in a CBOR map, which is the
        // form getCertTrans receives.
        new CborEncoder(extension).encode(new CborBuilder().addMap()
                .put("p7SourceData", Base64.encodeToString(tlv, Base64.NO_WRAP)).end().build());
        assertEquals("Pay", CertTrans.getCertTrans(extension.toByteArray()).getTransactionText());
    }
}
