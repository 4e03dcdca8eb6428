package com.garletra.android.uaf.asm.sdk.asmcore;

import com.garletra.android.uaf.asm.sdk.exception.ASMException;

/**
 * A definition for a component responsible for encrypting / decrypting some data.
 * It may use Java SDK's core crypto features or use their more secure variants if available (e.g. TEE)
 * 
 *
 */
public interface IDBCryptoModule {

    /**
     * The caller supplies the key on every call, so an implementation need not hold one. Failures
     * surface as ASMException rather than raw crypto exceptions.
     */
    byte[] encryptData(byte[] data, byte[] key) throws ASMException;

    /**
     * Expected to accept the output of encryptData made with the same key.
     */
    byte[] decryptData(byte[] encryptedData, byte[] key) throws ASMException;

}
