/*
 * Checks the CTAP2 encoding path: the clientPIN key agreement the platform sends, the parsing of a
 * sign request's JSON, the round trip of authenticator data with an attested credential, and the
 * resident-key option a registration passes down. Each test either encodes and decodes objects
 * directly or routes commands through an ITransport written in the test, which records what was
 * sent and returns a chosen answer.
 */
package com.garletra.fido2.client.logical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garletra.fido2.client.Fido2Intent;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.utils.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import key.SecurityKey;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

@RunWith(RobolectricTestRunner.class)
public class Fido2CodecTest {

    /** Hands out an authenticator key agreement and keeps the last clientPIN request. */
    private static class PinKey implements ITransport {
        /**
         * Every exec call decodes into this same object, so after a run it holds the most recent
         * clientPIN request, which the key-agreement test then reads.
         */
        final AuthenticatorClientPinRequest last = new AuthenticatorClientPinRequest();

        @Override
        public void init(android.content.Context context, IConnect callback) {
        }

        @Override
        public byte[] exec(String description, byte[] data) {
            try {
                // Byte 0 is the CTAP command byte, so only the bytes after it are the CBOR request
                // body.
                last.decode(Arrays.copyOfRange(data, 1, data.length));
                // A fresh P-256 key pair on each call serves as the authenticator's key agreement
                // key, and only its public point is sent back.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
                Map answer = new Map();
                answer.put(new UnsignedInteger(1), new EccKey(Algorithm.ECDH, fixed(key.getW().getAffineX()),
                        fixed(key.getW().getAffineY())).encode());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The leading 0 is the success status byte that comes before the CBOR body in a
                // CTAP2 response.
                out.write(0);
                new CborEncoder(out).encode(answer);
                // Only subCommand 2, getKeyAgreement, gets the key. Any other subcommand, such as
                // the PIN token request, gets the single error byte 0x31, so getPinToken fails
                // only after its request has been recorded in last.
                return last.subCommand == 2 ? out.toByteArray() : new byte[] {0x31};
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Turns a coordinate into exactly 32 big-endian bytes. toByteArray can return 33 bytes
         * with a leading sign zero, or fewer than 32 bytes when the top bytes are zero. The last
         * min(32, length) bytes are copied right-aligned, so 33 bytes lose their sign byte and 31
         * bytes land at offset 1 after one zero.
         */
        private static byte[] fixed(java.math.BigInteger value) {
            byte[] bytes = value.toByteArray();
            byte[] fixed = new byte[32];
            int length = Math.min(32, bytes.length);
            System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
            return fixed;
        }

        @Override
        public void stop() {
        }
    }

    @Test
    public void theKeyAgreementSentWithAPinHasCoordinatesOf32Bytes() throws Exception {
        PinKey key = new PinKey();
        ClientPin pin = new ClientPin(key);
        boolean sawShortCoordinate = false;
        // A coordinate is under 248 bits when its top byte is zero, which happens about 1 time in
        // 256 per coordinate, or about 1 time in 128 per key. Over 3000 tries the chance of never
        // seeing one is about (127/128)^3000, roughly e^-23. The loop stops at the first such key.
        for (int i = 0; i < 3000 && !sawShortCoordinate; i++) {
            pin.getSharedSecret();
            ECPublicKey platformKey = CryptoUtil.getECDHPubkey("platform_pin_key");
            sawShortCoordinate = platformKey.getW().getAffineX().bitLength() < 248 || platformKey.getW().getAffineY().bitLength() < 248;
            // getPinToken must fail because PinKey answers 0x31, but by then the request carrying
            // the platform's key agreement has been decoded into key.last.
            assertThrows(AkException.class, () -> pin.getPinToken("1234"));
            EccKey sent = (EccKey) key.last.keyAgreement;
            assertEquals(32, sent.x.length);
            assertEquals(32, sent.y.length);
            // Read as an unsigned number, sent.x must equal the platform key's X even when that X
            // is short.
            assertArrayEquals(platformKey.getW().getAffineX().toByteArray(), new java.math.BigInteger(1, sent.x).toByteArray());
        }
        // Confirms that the short-coordinate case was really reached; without it the padding would
        // never have been tested.
        assertTrue(sawShortCoordinate);
    }

    @Test
    public void requestJsonComesOutAsItsReadersTakeIt() {
        // The allowList id contains '-' and '_', which exist only in the URL-safe base64 alphabet,
        // so the expected bytes {-5, -1} come out only if that alphabet is used.
        PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) Fido2Intent.parseRequest(new Intent()
                .putExtra("operation", "sign").putExtra("message", "{\"rpId\":\"example.com\",\"challenge\":\"AQID\","
                        + "\"allowList\":[{\"type\":\"public-key\",\"id\":\"-_8\"}],\"timeoutSeconds\":30,"
                        + "\"extensions\":{\"aaguid\":[\"a\",\"b\"],\"count\":5,\"ratio\":0.5,\"txAuthSimple\":\"Pay\"}}"));

        assertArrayEquals(new byte[] {1, 2, 3}, options.getChallenge());
        assertArrayEquals(new byte[] {-5, -1}, options.getAllowList().get(0).id);
        assertEquals(Integer.valueOf(30), options.getTimeoutSeconds());
        // A JSON array in extensions is expected as an Object[], a whole number as an Integer
        // (assertEquals boxes the 5), and a fraction as a Double.
        assertArrayEquals(new Object[] {"a", "b"}, (Object[]) options.getExtensions().get("aaguid"));
        assertEquals(5, options.getExtensions().get("count"));
        assertEquals(0.5, options.getExtensions().get("ratio"));
    }

    @Test
    public void authenticatorDataKeepsItsCredentialAndAnUnknownFormatIsRefused() throws Exception {
        EccKey key = new EccKey(Algorithm.ES256, new byte[32], filled(32, 7));
        // A hand-encoded CBOR extensions block; encoding the decoded data must return these bytes
        // unchanged.
        byte[] extensions = {(byte) 0xA1, 0x61, 0x78, (byte) 0xF5};
        // Flags 0xC5 set user present (0x01), user verified (0x04), attested credential data
        // (0x40) and extension data (0x80), so decode must read both the attestation data and the
        // extensions. The value 9 is the sign counter.
        byte[] encoded = new AuthenticatorData(new byte[32], (byte) 0xC5, 9, new AttestationData(new byte[16], filled(20, 3), key), extensions)
                .encode();

        AuthenticatorData decoded = AuthenticatorData.decode(encoded);

        assertArrayEquals(filled(20, 3), decoded.getAttData().credentialId);
        assertArrayEquals(filled(32, 7), ((EccKey) decoded.getAttData().credentialPublicKey).y);
        assertArrayEquals(encoded, decoded.encode());

        // An attestation object with the format "packed" and an empty attestation statement, which
        // AttestationObject.decode is expected to refuse with a CborException.
        Map packed = new Map();
        packed.put(new UnsignedInteger(1), new UnicodeString("packed"));
        packed.put(new UnsignedInteger(2), new ByteString(encoded));
        packed.put(new UnsignedInteger(3), new Map());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(packed);
        assertThrows(CborException.class, () -> AttestationObject.decode(out.toByteArray()));
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void aRequiredResidentKeyIsAskedOfTheAuthenticator() throws Exception {
        SecurityKey key = new SecurityKey(false, null);
        AuthenticatorMakeCredentialRequest sent = new AuthenticatorMakeCredentialRequest();
        // Records the makeCredential request (command byte 0x01) and passes every command on to
        // the software key, so the registration completes and the options that were sent can be
        // checked afterwards.
        ITransport transport = new ITransport() {
            @Override
            public void init(android.content.Context context, IConnect callback) {
            }

            @Override
            public byte[] exec(String description, byte[] data) {
                if (data[0] == 0x01) {
                    try {
                        sent.decode(Arrays.copyOfRange(data, 1, data.length));
                    } catch (CborException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return key.ctap2(data);
            }

            @Override
            public void stop() {
            }
        };
        RequestOptions registration = Fido2Intent.parseRequest(new Intent().putExtra("operation", "reg").putExtra("message",
                "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\"dXNlci0x\",\"name\":\"alice\","
                        + "\"displayName\":\"Alice\"},\"challenge\":\"Y2hhbGxlbmdl\",\"pubKeyCredParams\":[{\"type\":\"public-key\","
                        + "\"alg\":-7}],\"authenticatorSelection\":{\"requireResidentKey\":true}}"));

        new Fido2Processor(RuntimeEnvironment.getApplication(), transport).process(registration);

        // sent.options stays null if no makeCredential request was decoded, and that also fails
        // the test.
        assertTrue(sent.options != null && Boolean.TRUE.equals(sent.options.rk));
    }
}
