/*
 * Tests AuthenticatorCommands against a fake kernel that records the last command bytes and
 * returns a canned answer built with tlv. Each test fills an AKRequest, or asks for settings, then
 * checks the command for expected TLVs and the parsed AKResponse or AKSettings. Canned answers are
 * nested TLVs whose first child is a status TLV. Setting the answer to null makes the kernel
 * throw, which execute must surface as ASMException.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorCommandsTest {
    /**
     * Key IDs, key handles and assertions in responses are compared as Base64 with these flags:
     * URL-safe alphabet, no padding, no line breaks.
     */
    private static final int B64 = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    /** Answers every command with the bytes it was given, and keeps the last command. */
    private static class Kernel implements IAuthenticatorKernel {
        /**
         * When answer is null, processRequest throws; command always holds the request bytes, even
         * for that failing call.
         */
        byte[] answer;
        byte[] command;

        @Override
        public byte[] processRequest(byte[] request) throws AuthenticatorException {
            command = request;
            if (answer == null) {
                throw new AuthenticatorException("TEE gone");
            }
            return answer;
        }

        @Override
        public IAKDigestMethod getDigestMethod() {
            return new AKDigestMethod();
        }
    }

    /**
     * Writes the tag, then the summed length of all values, each as two little-endian bytes,
     * followed by the values back to back. For example, tlv(0x2808, {0,0}) gives 08 28 02 00 00
     * 00. Passing several TLVs as values nests them inside the outer one; lengths above 0xFFFF
     * cannot be expressed.
     */
    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        out.write(tag & 0xFF);
        out.write(tag >> 8);
        out.write(length & 0xFF);
        out.write(length >> 8);
        for (byte[] value : values) {
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /**
     * Looks for part as a contiguous run anywhere in data by comparing every slice of its length.
     */
    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status TLV whose two-byte little-endian value is 0; the canned answers that should be read
     * as successful start with it.
     */
    private static final byte[] STATUS_OK = tlv(0x2808, new byte[] {0, 0});

    @Test
    public void aRegisterGoesOutAsTlvsAndItsAnswerFillsTheRecord() throws Exception {
        Kernel kernel = new Kernel();
        byte[] keyId = {1, 2, 3};
        byte[] keyHandle = {9, 8, 7, 6};
        // The assertion nests the AAID and the key ID inside 0x3E03 and puts four zero bytes under
        // 0x3E08; the response's keyID must come from the 0x2E09 inside it.
        byte[] assertion = tlv(0x3E01, tlv(0x3E03, tlv(0x2E0B, "0081#0001".getBytes()), tlv(0x2E09, keyId)), tlv(0x3E08, new byte[4]));
        // The key handle travels outside the assertion in its own 0x2801 TLV, after the status and
        // the 0x280F that wraps the assertion.
        kernel.answer = tlv(0x3602, STATUS_OK, tlv(0x280F, assertion), tlv(0x2801, keyHandle));
        AuthenticatorCommands commands = new AuthenticatorCommands(null, kernel);
        AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
        request.command = 0x3402;
        request.authenticatorIndex = 1;
        // The challenge sent in 0x2E0A must equal the AKDigestMethod digest of the UTF-8 challenge
        // text, as the check below expects.
        request.challenge = commands.decodeChallenge("challenge");
        request.usernameBytes = "alice".getBytes();
        request.attestationType = 0x3E08;
        request.accessKey = new byte[32];

        AuthenticatorCommands.AKResponse response = commands.execute(request);

        // The command's first two bytes are its code in little-endian order: 0x3402 becomes 02 34.
        assertEquals(0x02, kernel.command[0]);
        assertEquals(0x34, kernel.command[1]);
        // Index 1 goes as a single byte, the username as raw bytes, the attestation type 0x3E08 as
        // the little-endian pair 08 3E and the 32-byte access key unchanged.
        assertTrue(contains(kernel.command, tlv(0x280D, new byte[] {1})));
        assertTrue(contains(kernel.command, tlv(0x2806, "alice".getBytes())));
        assertTrue(contains(kernel.command, tlv(0x2807, new byte[] {0x08, 0x3E})));
        assertTrue(contains(kernel.command, tlv(0x2805, new byte[32])));
        assertTrue(contains(kernel.command, tlv(0x2E0A, new AKDigestMethod().digest("challenge".getBytes(StandardCharsets.UTF_8)))));
        assertEquals(0, response.statusCode);
        assertEquals(Base64.encodeToString(assertion, B64), response.assertion);
        assertEquals(Base64.encodeToString(keyId, B64), response.record.keyID);
        assertEquals(Base64.encodeToString(keyHandle, B64), response.record.keyHandle);
    }

    @Test
    public void aSignAnswerWithoutAssertionListsTheUsernames() throws Exception {
        Kernel kernel = new Kernel();
        // A sign answer with no assertion, only one 0x3806 entry per account holding a username
        // and a key handle.
        kernel.answer = tlv(0x3603, STATUS_OK,
                tlv(0x3806, tlv(0x2806, "alice".getBytes()), tlv(0x2801, new byte[] {1})),
                tlv(0x3806, tlv(0x2806, "bob".getBytes()), tlv(0x2801, new byte[] {2})));
        AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
        request.command = 0x3403;
        // The token must appear in the command byte for byte, as the first check after execute
        // shows.
        request.tcToken = tlv(0x28F5, new byte[] {0});

        AuthenticatorCommands.AKResponse response = new AuthenticatorCommands(null, kernel).execute(request);

        assertTrue(contains(kernel.command, request.tcToken));
        // Without an assertion the response lists the usernames in answer order, so index 1 is
        // "bob" with key handle {2} in B64 form.
        assertNull(response.assertion);
        assertEquals(2, response.usernames.size());
        assertEquals("bob", response.usernames.get(1).username);
        assertEquals(Base64.encodeToString(new byte[] {2}, B64), response.usernames.get(1).keyHandle);
    }

    @Test
    public void anAnswerThatCannotBeReadIsAnErrorAndAKernelFailureAnASMException() throws Exception {
        Kernel kernel = new Kernel();
        AuthenticatorCommands commands = new AuthenticatorCommands(null, kernel);
        AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
        request.command = 0x3404;
        request.keyHandle = new byte[] {5};
        // An empty answer yields status 1 instead of an exception, and so does an answer to this
        // request that holds only a success status.
        kernel.answer = new byte[0];
        assertEquals(1, commands.execute(request).statusCode);
        kernel.answer = tlv(0x3603, STATUS_OK);
        assertEquals(1, commands.execute(request).statusCode);
        // A non-zero kernel status is passed through: the little-endian value {2, 0} becomes
        // statusCode 2; the key handle was sent in 0x2E09.
        kernel.answer = tlv(0x3604, tlv(0x2808, new byte[] {2, 0}));
        assertEquals(2, commands.execute(request).statusCode);
        assertTrue(contains(kernel.command, tlv(0x2E09, new byte[] {5})));
        // Only the kernel throwing leads to an exception, which execute turns into ASMException.
        kernel.answer = null;
        assertThrows(ASMException.class, () -> commands.execute(request));
    }

    @Test
    public void getSettingsTakesTheAuthenticatorWithTheAaid() throws Exception {
        Kernel kernel = new Kernel();
        // The two metadata arrays differ only in their first byte; the checks on first.options and
        // second.authenticator depend on it.
        byte[] appIdAndIndexedMetadata = {0x20, 0, 1, 2, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        byte[] secondFactorRoamingMetadata = {0x03, 0, 1, 2, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        // Answer to the settings command: status, a 0x280E TLV, then one 0x3811 per authenticator
        // with index, AAID, metadata, assertion scheme and attestation type.
        kernel.answer = tlv(0x3601, STATUS_OK, tlv(0x280E, new byte[] {1, 0}),
                tlv(0x3811, tlv(0x280D, new byte[] {0}), tlv(0x2E0B, "0081#0001".getBytes()),
                        tlv(0x2809, appIdAndIndexedMetadata), tlv(0x280A, "UAFV1TLV".getBytes()), tlv(0x2807, new byte[] {0x08, 0x3E})),
                tlv(0x3811, tlv(0x280D, new byte[] {1}), tlv(0x2E0B, "001B#0002".getBytes()),
                        tlv(0x2809, secondFactorRoamingMetadata), tlv(0x280A, "UAFV1TLV".getBytes()), tlv(0x2807, new byte[] {0x07, 0x3E})));
        AuthenticatorCommands commands = new AuthenticatorCommands(null, kernel);

        // The first call matches on its first AAID; the second matches only through "001B#0002",
        // since "0081#0002" is absent from the answer.
        AuthenticatorCommands.AKSettings first = commands.getSettings("0081#0001", "001B#0001");
        AuthenticatorCommands.AKSettings second = commands.getSettings("0081#0002", "001B#0002");

        // The settings command is a bare 0x3401 TLV with an empty body.
        assertArrayEquals(tlv(0x3401), kernel.command);
        assertEquals(0, first.authenticator.authenticatorIndex);
        assertTrue(first.options.includeAppId);
        assertEquals("UAFV1TLV", first.authenticator.assertionScheme);
        assertEquals(1, second.info.authenticatorIndex);
        assertTrue(second.authenticator.isSecondFactorOnly && second.authenticator.isRoamingAuthenticator);
        // The attestation bytes 07 3E are read as the little-endian short 0x3E07.
        assertEquals(Short.valueOf((short) 0x3E07), second.info.attestationTypes.get(0));
        // Neither AAID appears in the answer, so getSettings throws ASMException.
        assertThrows(ASMException.class, () -> commands.getSettings("0081#0003", ""));
    }
}
