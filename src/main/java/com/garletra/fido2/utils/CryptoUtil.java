/*
 * Wraps standard Java crypto calls: AES in CBC and ECB modes without padding, HMAC-SHA256,
 * SHA-256, and ECDH on P-256 key pairs kept in memory by alias. The ECDH methods share one static
 * map. genECDH must run first for an alias. getECDHPubkey then gives the public half to send to a
 * peer, genECDHSecret combines the stored private key with the peer's public key, and deleteECDH
 * drops the pair. The AES, HMAC and hash methods pass provider exceptions to the caller, while
 * genECDH and genECDHSecret catch two checked exceptions each, log them, and return false or null
 * instead.
 */
package com.garletra.fido2.utils;

import com.garletra.android.utils.Logger;
import android.os.Build;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final  String TAG = "CryptoUtil";

    //Map<keyAlias, KeyPair>
    private static final Map<String, KeyPair> ecdhMap = new HashMap<>();

    public static byte[] aesEncryptCbcNopadd(byte[] key, byte[] data, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d(TAG,"aesEncryptCbcNopadd start");
        // With NoPadding the data length must be a multiple of the 16-byte AES block, for example
        // 64 bytes as four blocks, or doFinal throws IllegalBlockSizeException; a 16, 24 or
        // 32-byte key selects AES-128, 192 or 256.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // A supplied IV must be exactly 16 bytes or init throws
        // InvalidAlgorithmParameterException.
        if (iv != null) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        }
        return cipher.doFinal(data);
    }

    public static byte[] aesDecryptCbcNopadd(byte[] key, byte[] data, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d(TAG,"aesDecryptCbcNopadd start");
        // Same block-multiple and key-length rules as encryption, and the IV must match the one
        // used to encrypt or the first block comes out wrong.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        if (iv != null) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        }
        return cipher.doFinal(data);
    }

    public static byte[] aesEncryptEcbNopadd(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d(TAG,"aesEncryptEcbNopadd start");
        // ECB encrypts each 16-byte block on its own with no IV, so equal input blocks give equal
        // output blocks.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        // A new Mac per call keeps calls independent; any key length is accepted and the tag is
        // always 32 bytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec hmacSecretKey = new SecretKeySpec(key, "HmacSHA256");
        mac.init(hmacSecretKey);
        return mac.doFinal(data);
    }

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        // Returns a 32-byte digest; an empty array still hashes to a fixed 32-byte value.
        return MessageDigest.getInstance("SHA256").digest(data);
    }

    public static boolean deleteECDH(String keyAlias){
        Logger.d(TAG,"deleteECDH start");
        boolean result = false;
        KeyPair ecdhKey= ecdhMap.get(keyAlias);
        // An unknown alias leaves the map unchanged.
        if (ecdhKey != null){
            ecdhMap.remove(keyAlias);
        }
        Logger.d(TAG,"deleteECDH result:" + result);
        return result;
        }
    /**
     * To generate a EC 256 bits key pair.
     */
    public static boolean genECDH(String keyAlias){
        Logger.d(TAG,"generateECDH start");
        boolean result = false;
        // Devices below API 23 get false and nothing is stored, so later lookups for this alias
        // return null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.d(TAG,"generateECDH failed by < M");
            return result;
        }

        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is NIST P-256, whose public point has 32-byte coordinates and whose shared
            // secret is 32 bytes.
            keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            if (keyPair != null){
                result = true;
                // Only a successful generation reaches the map, replacing any pair already under
                // this alias.
                ecdhMap.put(keyAlias,keyPair);
            } else {
                Logger.e(TAG,"generateECDH failed with null!");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.e(TAG,"generateECDH NoSuchAlgorithmException", e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Logger.e(TAG, "generateECDH InvalidAlgorithmParameterException", e);
        }
        Logger.d(TAG,"generateECDH result:"+result);
        return result;
    }

    /**
     * If no key is generated, return null, otherwise return the generated ECDH secret.
     */
    public static byte[] genECDHSecret(String keyAlias, PublicKey publicKey){
        Logger.d(TAG,"genECDHSecret start");
        byte[] result = null;
        // Without a prior genECDH for this alias, the method returns null and never touches
        // KeyAgreement.
        KeyPair ecdhKey= ecdhMap.get(keyAlias);
        if (ecdhKey != null){
            ECPrivateKey ecPrivateKey = (ECPrivateKey) ecdhKey.getPrivate();
                    KeyAgreement ka = null;
                    try {
                        ka = KeyAgreement.getInstance("ECDH");
                        ka.init(ecPrivateKey);
                        // Two-party ECDH has a single phase, so lastPhase is true; a peer key on
                        // another curve fails here with InvalidKeyException, which is caught and
                        // leaves the result null.
                        ka.doPhase(publicKey, true);
                        // The secret is the x coordinate of the shared point, 32 bytes for P-256.
                        result = ka.generateSecret();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        Logger.e(TAG,"NoSuchAlgorithmException",e);
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        Logger.e(TAG,"InvalidKeyException",e);
                    }
        }
        Logger.d(TAG,"genECDHSecret generate result:" +result);
        return result;
        }

    /**
     * Returns the public key of the ECDH key pair stored under the alias, or null if there is none.
     */
    public static ECPublicKey getECDHPubkey(String keyAlias){
        Logger.d(TAG,"getECDHPubkey start");
        ECPublicKey result = null;
        KeyPair ecdhKey= ecdhMap.get(keyAlias);
        if (ecdhKey != null){
            Logger.d(TAG,"getECDHPubkey exist");
            // The cast holds because genECDH stores only EC pairs.
            result = (ECPublicKey) ecdhKey.getPublic();
        }
        return result;
    }
}
