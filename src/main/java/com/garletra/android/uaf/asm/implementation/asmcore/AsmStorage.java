/*
 * Keeps a database blob encrypted with a per-path AES-256 key that lives in an app-private file.
 * encryptData creates and stores the key when readKey finds none, then puts a fresh random IV in
 * front of the GCM output. decryptData splits that IV back off and fails when the key file is
 * missing. Both go through crypt, and every error becomes an ASMException through failure.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.content.Context;

import com.garletra.android.uaf.asm.sdk.asmcore.IDBCryptoModule;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an authenticator's database with AES-GCM. Its key is kept in the app-private file
 * {@code <path>.dat}, made on the first encryption, not by the constructor, so that a key moved
 * there from an older path is found. The key argument of the IDBCryptoModule calls is not used.
 */
public class AsmStorage implements IDBCryptoModule {
    private static final String TAG = "AsmStorage";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final String keyFile;
    private final Context context;

    public AsmStorage(String path, Context context) {
        // path becomes a file name in the app's files directory, so it must not contain a path
        // separator.
        this.keyFile = path + ".dat";
        this.context = context;
    }

    @Override
    public byte[] encryptData(byte[] data, byte[] key) throws ASMException {
        byte[] storedKey = readKey();
        if (storedKey == null) {
            storedKey = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(storedKey);
            // MODE_PRIVATE replaces any existing file, but this branch runs only when readKey
            // found no key file.
            try (FileOutputStream out = context.openFileOutput(keyFile, Context.MODE_PRIVATE)) {
                out.write(storedKey);
            } catch (Exception e) {
                throw failure(e);
            }
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, storedKey, iv, data, 0);
        // The output is the IV, then the ciphertext with its 16-byte tag: 100 bytes of data give
        // 12 + 100 + 16 = 128 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    @Override
    public byte[] decryptData(byte[] encryptedData, byte[] key) throws ASMException {
        byte[] storedKey = readKey();
        // Anything shorter than the IV can't be split. A wrong key or altered bytes fail later, in
        // doFinal's tag check, which ends in failure.
        if (storedKey == null || encryptedData.length < IV_LENGTH) {
            throw new ASMException(ASMError.Error.FAILURE, "no key for " + keyFile);
        }
        return crypt(Cipher.DECRYPT_MODE, storedKey, Arrays.copyOf(encryptedData, IV_LENGTH), encryptedData, IV_LENGTH);
    }

    private byte[] crypt(int mode, byte[] storedKey, byte[] iv, byte[] data, int offset) throws ASMException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(storedKey, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    private byte[] readKey() throws ASMException {
        try (InputStream in = context.openFileInput(keyFile)) {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            byte[] buffer = new byte[KEY_LENGTH];
            // Reads the whole file in 32-byte chunks until read returns -1, whatever the file's
            // length.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                key.write(buffer, 0, n);
            }
            return key.toByteArray();
        } catch (FileNotFoundException e) {
            // A missing file means no key has been made yet; encryptData then creates one.
            return null;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Logs the exception and returns it instead of throwing it, so callers write throw failure(e)
     * and the compiler sees that branch end.
     */
    private static ASMException failure(Exception e) {
        Logger.e(TAG, e);
        return new ASMException(ASMError.Error.FAILURE, e.getMessage());
    }
}
