/*
 * Checks AsmStorage and ASMDatabase against the app's private files under Robolectric. AsmStorage
 * for an AAID encrypts and decrypts byte arrays with a key that the first encryption creates and
 * keeps in "<aaid>.dat". ASMDatabase keeps its registrations through such a storage in a file
 * named after the AAID. It can take over a database stored under an older AAID and reads records
 * written with short field names. When loading fails, it leaves an unreadable file untouched.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garletra.android.uaf.asm.sdk.exception.ASMException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AsmStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theKeyIsMadeOnTheFirstEncryptionAndKeptInItsDatFile() throws Exception {
        AsmStorage storage = new AsmStorage("0081#0001", context);
        assertFalse(Arrays.asList(context.fileList()).contains("0081#0001.dat"));
        // No key exists yet, so even a decryption attempt throws ASMException instead of creating
        // one.
        assertThrows(ASMException.class, () -> storage.decryptData(new byte[40], null));

        byte[] encrypted = storage.encryptData("{\"kvs\":{}}".getBytes(), null);

        assertTrue(Arrays.asList(context.fileList()).contains("0081#0001.dat"));
        // A second AsmStorage for the same AAID decrypts the data, which shows the key is read
        // back from the .dat file and not only held by the first instance.
        assertArrayEquals("{\"kvs\":{}}".getBytes(), new AsmStorage("0081#0001", context).decryptData(encrypted, null));
        // Flipping the lowest bit of the last byte must make decryption throw, so changed
        // ciphertext is rejected rather than returned altered.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(ASMException.class, () -> storage.decryptData(encrypted, null));
    }

    @Test
    public void aDatabaseUnderTheOldAaidMovesWithItsKey() throws Exception {
        // The second argument names an older AAID to take data over from; null means there is
        // none.
        ASMDatabase old = new ASMDatabase("001B#0001", null, new AsmStorage("001B#0001", context), context);
        old.loadDatabase();
        ASMDatabase.RegistrationRecord record = new ASMDatabase.RegistrationRecord();
        record.appID = "https://example.com";
        record.keyID = "k1";
        record.keyHandle = "h1";
        old.addRegistration(record);

        // Opening under "0081#0001" with "001B#0001" as the old AAID pulls in the old record,
        // which keeps its old aaid, and afterwards no file named after the old AAID remains.
        ASMDatabase moved = new ASMDatabase("0081#0001", "001B#0001", new AsmStorage("0081#0001", context), context);
        moved.loadDatabase();

        assertEquals(1, moved.getRegistrationCount());
        assertEquals("001B#0001", moved.getRegistrations("https://example.com", null).get(0).aaid);
        assertFalse(Arrays.asList(context.fileList()).contains("001B#0001"));
    }

    @Test
    public void aDatabaseSavedUnderTheShortNamesKeepsItsExtensionsAndOneThatCannotBeReadIsLeftAsItIs() throws Exception {
        AsmStorage storage = new AsmStorage("0081#0002", context);
        // Writes the encrypted database straight to the file, bypassing ASMDatabase, with short
        // keys; the assertion below shows the record's "m" map coming back as exts.
        try (FileOutputStream out = context.openFileOutput("0081#0002", Context.MODE_PRIVATE)) {
            out.write(storage.encryptData(("{\"h\":{},\"i\":[{\"appID\":\"https://example.com\",\"keyID\":\"k1\","
                    + "\"j\":\"caller\",\"k\":\"h1\",\"m\":{\"ext\":\"v\"}}]}").getBytes(), null));
        }
        ASMDatabase database = new ASMDatabase("0081#0002", null, storage, context);
        database.loadDatabase();
        assertEquals("v", database.getRegistrations("https://example.com", null).get(0).exts.get("ext"));

        // Three bytes cannot be decrypted, so loadDatabase throws; the file still holds exactly
        // these bytes, meaning a failed load neither rewrites nor deletes it.
        byte[] damaged = {1, 2, 3};
        try (FileOutputStream out = context.openFileOutput("0081#0002", Context.MODE_PRIVATE)) {
            out.write(damaged);
        }
        assertThrows(ASMException.class, database::loadDatabase);
        assertArrayEquals(damaged, Files.readAllBytes(context.getFileStreamPath("0081#0002").toPath()));
    }
}
