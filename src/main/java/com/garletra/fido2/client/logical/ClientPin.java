/*
 * Runs the FIDO2 client-PIN exchange with an authenticator over an ITransport. getSharedSecret
 * must be called first: it asks the authenticator for its key-agreement public key, has CryptoUtil
 * set up a local ECDH key pair under KEY_ENTRY, and stores SHA-256 of the shared secret in secret.
 * setNewPin and getPinToken need that secret (otherwise error 49). Each sends the local public
 * key, encrypted PIN data and, for setNewPin, an HMAC, through execAk. getPinToken keeps the
 * decrypted token in pinToken, and getPinAuth then uses it as an HMAC key, so the call order is
 * getSharedSecret, then getPinToken, then getPinAuth.
 */
package com.garletra.fido2.client.logical;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.CredentialPublicKey;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.utils.CryptoUtil;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/***
 authenticator 处理 pin 相关命令
 使用 platform_pin_key 生成 ECDH 密钥对
 */
public class ClientPin {
    private static final String TAG = "ClientPin";
    /**
     * Key entry name under which CryptoUtil keeps the local ECDH key pair; getSharedSecret creates
     * it and the PIN commands read its public key back.
     */
    private static final String KEY_ENTRY = "platform_pin_key";

    /**
     * Only stores the transport; no key material exists until getSharedSecret runs.
     */
    protected ClientPin(ITransport transport) {
        this.mTransport = transport;
    }

    private final ITransport mTransport;
    /**
     * AES and HMAC key shared with the authenticator: SHA-256 of the raw ECDH output, null until
     * getSharedSecret succeeds.
     */
    private byte[] secret;
    /**
     * Token returned by the authenticator, decrypted with secret; null until getPinToken succeeds.
     */
    private byte[] pinToken;

    /**
     * Zero-pads the PIN to at least 64 bytes and to a multiple of 16, then encrypts with AES-CBC
     * and no padding, so the plaintext length must already be block aligned.
     */
    private byte[] encryptPin(byte[] secret, byte[] v) throws AkException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (v == null) {
            Logger.e(TAG, "pin not set");
            throw new AkException((short) 49);
        }

        byte[] b;
        if (v.length < 64) {
            b = new byte[64];
        } else {
            // round up to a multiple of the AES block size
            b = new byte[(v.length / 16 + (v.length % 16 == 0 ? 0 : 1)) * 16];
        }
        // Bytes past the PIN stay zero because new Java arrays start zeroed.
        System.arraycopy(v, 0, b, 0, v.length);

        byte[] iv = new byte[16];
        return CryptoUtil.aesEncryptCbcNopadd(secret, b, iv);
    }

    /**
     * Only a 16-byte hash is accepted, exactly one AES block, so no-padding CBC needs no extra
     * padding.
     */
    private byte[] encryptPinHash(byte[] secret, byte[] pinHash) throws AkException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (pinHash.length != 16) {
            Logger.e(TAG, "pin hash length not fit");
            throw new AkException((short) 49);
        }

        byte[] iv = new byte[16];
        return CryptoUtil.aesEncryptCbcNopadd(secret, pinHash, iv);
    }

    /**
     * Prefixes the CBOR-encoded request with 0x06, the CTAP2 authenticatorClientPIN command byte,
     * sends it and decodes the reply; an encode or decode CborException becomes AkException 16.
     */
    private AuthenticatorClientPinResponse execAk(AuthenticatorClientPinRequest akRequest) throws AkException {
        Logger.d(TAG, "execAk start");
        byte[] req,resp;
        try {
            byte[] reqData = akRequest.encode();
            req = new byte[reqData.length +1];
            req[0] = 0x06;
            System.arraycopy(reqData , 0 , req, 1 , reqData.length);
        } catch (CborException e) {
            e.printStackTrace();
            Logger.e(TAG, "execAk failed by encode akRequest" ,e);
            throw new AkException((short) 16);
        }

        resp = mTransport.exec(null,req);

        AuthenticatorClientPinResponse akResponse = new AuthenticatorClientPinResponse();
        try {
            akResponse.decode(resp);
        } catch (CborException e) {
            e.printStackTrace();
            Logger.e(TAG, "execAk failed by decode akResponse" ,e);
            throw new AkException((short) 16);
        }

        return akResponse;
    }

    /**
     * Copies the first l bytes of HMAC-SHA256 into a fixed 16-byte array; every caller passes 16,
     * so the result is the first half of the 32-byte digest.
     */
    private byte[] hmac(byte[] secret, byte[] v, int l) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] digest = CryptoUtil.hmacSha256(secret, v);
        if (digest.length < 16) {
            throw new IllegalArgumentException("hmac failed");
        }
        byte[] result = new byte[16];
        System.arraycopy(digest,0,result,0,l);
        return result;
    }

    /**
     * Same truncation as hmac, applied to a plain SHA-256 digest.
     */
    private byte[] sha(byte[] v, int l) throws NoSuchAlgorithmException {
        byte[] digest = CryptoUtil.sha256(v);
        if (digest.length < 16) {
            throw new IllegalArgumentException("sha256 failed");
        }
        byte[] result = new byte[16];
        System.arraycopy(digest,0,result,0,l);
        return result;
    }

    /**
     * Returns the PIN as bytes in the platform default charset, or null if the PIN is null,
     * shorter than 4 characters, or longer than 255 encoded bytes.
     */
    private byte[] validPin(String pin) {
        if (pin == null || pin.length() < 4) {
            Logger.e(TAG, "valid pin failed by <4");
            return null;
        }
        byte[] pinBytes = pin.getBytes();
        if (pinBytes.length > 255) {
            Logger.e(TAG, "valid pin falied by > 255");
            return null;
        }
        return pinBytes;
    }

    /**
     * Returns the first 16 bytes of HMAC-SHA256(pinToken, clientData); throws 49 without a token,
     * but returns null if the HMAC itself fails.
     */
    public byte[] getPinAuth(byte[] clientData) throws AkException {
        Logger.d(TAG, "getPinAuth start");
        if (pinToken == null) {
            throw new AkException((short) 49);
        }

        byte[] pinAuth = null;
        try {
            pinAuth = hmac(pinToken , clientData, 16);
            Logger.d(TAG, "getPinAuth get pinAuth success");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "getPinAuth failed", e);
        }
        return pinAuth;
    }

    /**
     * Sends the PIN protocol 1 getPINToken subcommand (5) with the local public key and the
     * encrypted PIN hash, and stores the decrypted token.
     */
    public void getPinToken(String orgUserPin) throws AkException {
        Logger.d(TAG, "getPinToken start");

        if (secret == null) {
            Logger.e(TAG, "getPinToken failed secret is null");
            throw new AkException((short) 49);
        }
        byte[] pinBytes = validPin(orgUserPin);
        if (pinBytes == null) {
            Logger.e(TAG,"getPinToken start pin not valid");
            throw new AkException((short) 55);
        }

        AuthenticatorClientPinRequest req = new AuthenticatorClientPinRequest();
        req.pinProtocol = 1;
        req.subCommand = 5;
        ECPublicKey pubKey = CryptoUtil.getECDHPubkey(KEY_ENTRY);
        if (null == pubKey) {
            Logger.e(TAG, "setNewPin failed by get ECDH key failed!");
            throw new AkException((short) 49);
        }

        // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 33
        // bytes, and gives fewer than 32 bytes when the top byte is zero; either way the
        // coordinate is made exactly 32 bytes, big-endian.
        byte[] x = pubKey.getW().getAffineX().toByteArray();
        if(x.length != 32){
            byte[] xx = new byte[32];
            // Example: a 33-byte value with a sign byte copies from source offset 1 to offset 0,
            // 32 bytes; a 31-byte value copies from offset 0 to offset 1, 31 bytes, leaving one
            // leading zero byte.
            System.arraycopy(x, Math.max(0, x.length - 32), xx, Math.max(0, 32 - x.length), Math.min(32, x.length));
            x = xx;
        }
        byte[] y = pubKey.getW().getAffineY().toByteArray();
        if(y.length != 32){
            byte[] yy = new byte[32];
            System.arraycopy(y, Math.max(0, y.length - 32), yy, Math.max(0, 32 - y.length), Math.min(32, y.length));
            y = yy;
        }

        // The local public key lets the authenticator derive the same shared secret that produced
        // secret.
        req.keyAgreement = new EccKey(Algorithm.ECDH,x,y);
        Logger.d(TAG,"getPinToken set keyAgreement success");

        try {
            // The first 16 bytes of SHA-256 over the PIN bytes are sent as a single encrypted
            // block.
            byte[] pinHash = sha(pinBytes, 16);
            byte[] encPinHash = encryptPinHash(secret, pinHash);
            req.pinHashEnc = encPinHash;
            Logger.d(TAG,"getPinToken set pinHashEnc success");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG,"getPinToken failed by encrypt");
            throw new AkException((short) 49);
        }

        AuthenticatorClientPinResponse resp = execAk(req);
        // Any non-zero authenticator status is reported as error 49.
        if (resp.status == 0) {
            byte[] e =  resp.pinToken;
            try {
                // The token is decrypted with the same key and a 16-byte zero IV used for
                // encryption.
                pinToken = CryptoUtil.aesDecryptCbcNopadd(secret , e ,new byte[16]);
                Logger.d(TAG, "getPinToken end");
            } catch (Exception e1) {
                e1.printStackTrace();
                Logger.d(TAG,"getPinToken failed by decrypt!");
                throw new AkException((short) 49);
            }

        }else {
            Logger.d(TAG,"getPinToken failed");
            throw new AkException((short) 49);
        }
    }

    /**
     * Sends the getKeyAgreement subcommand (2) and derives secret from the authenticator's public
     * key and the local key pair under KEY_ENTRY.
     */
    public void getSharedSecret() throws AkException {
        Logger.d(TAG,"getSharedSecret start");
        AuthenticatorClientPinRequest req = new AuthenticatorClientPinRequest();
        req.pinProtocol = 1;
        req.subCommand = 2;
        req.getKeyAgreement = true;

        AuthenticatorClientPinResponse resp = execAk(req);
        PublicKey aG;
        CredentialPublicKey ce = resp.keyAgreement;

        // A reply without a key-agreement key is treated like a decode failure (16).
        if(ce == null) {
            throw new AkException((short) 16);
        }

        aG = ce.convertPubkey();

        if(aG == null) {
            Logger.e(TAG, "aG is null!");
            throw new AkException((short) 49);
        }
        Logger.d(TAG, "aG:" + UtilByte.byte2hex(aG.getEncoded()));

        // The local key pair must exist under KEY_ENTRY before genECDHSecret and before the PIN
        // commands read its public key.
        if (!CryptoUtil.genECDH(KEY_ENTRY)) {
            Logger.e(TAG, "getSharedSecret failed by gen ecdh failed");
            throw new AkException((short) 49);
        }
        Logger.d(TAG, "ecdh gen success");

        byte[] sharedSecret = CryptoUtil.genECDHSecret(KEY_ENTRY, aG);
        if (sharedSecret == null) {
            Logger.e(TAG, "getSharedSecret failed by gen secret failed");
            throw new AkException((short) 49);
        }

        try {
            // If hashing throws, the error is only printed and secret keeps its earlier value,
            // null on a first call, so later PIN commands then fail with 49.
            secret = CryptoUtil.sha256(sharedSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG,"getSharedSecret end");
    }

    /**
     * Sends the setPIN subcommand (3). It throws on a missing secret, an invalid PIN or a local
     * crypto failure, and returns false only when the authenticator reports a non-zero status.
     */
    public boolean setNewPin(String orgSetPin) throws AkException {
        Logger.d(TAG, "setNewPin start");
        if (secret == null) {
            throw new AkException((short) 49);
        }

        byte[] valid = validPin(orgSetPin);
        if(valid ==  null) {
            throw new AkException((short) 55);
        }

        Logger.d(TAG, "setNewPin validPin success");
        AuthenticatorClientPinRequest req = new AuthenticatorClientPinRequest();

        req.pinProtocol = 1;
        req.subCommand = 3;
        ECPublicKey pubKey = CryptoUtil.getECDHPubkey(KEY_ENTRY);
        if (null == pubKey) {
            Logger.e(TAG, "setNewPin failed by get ECDH key failed!");
            throw new AkException((short) 49);
        }

        // Same 32-byte big-endian normalisation of the public key coordinates as in getPinToken.
        byte[] x = pubKey.getW().getAffineX().toByteArray();
        if(x.length != 32){
            byte[] xx = new byte[32];
            System.arraycopy(x, Math.max(0, x.length - 32), xx, Math.max(0, 32 - x.length), Math.min(32, x.length));
            x = xx;
        }
        byte[] y = pubKey.getW().getAffineY().toByteArray();
        if(y.length != 32){
            byte[] yy = new byte[32];
            System.arraycopy(y, Math.max(0, y.length - 32), yy, Math.max(0, 32 - y.length), Math.min(32, y.length));
            y = yy;
        }

        req.keyAgreement = new EccKey(Algorithm.ECDH,x,y);
        Logger.d(TAG, "setNewPin set KeyAgreement success");

        try {
            // Example: a 6-byte PIN is padded to 64 bytes, so newPinEnc is 64 bytes of ciphertext.
            byte[] newPinEnc = encryptPin(secret, valid);
            Logger.d(TAG, "setNewPin gen newPinEnc success");
            req.newPinEnc = newPinEnc;
        } catch (Exception e) {
            Logger.e(TAG, "setNewPin failed by encrypt pin", e);
            e.printStackTrace();
            throw new AkException((short) 49);
        }

        try {
            // The HMAC is taken over the ciphertext, so it must be computed after newPinEnc is
            // set.
            byte[] pinAuth = hmac(secret, req.newPinEnc, 16);
            Logger.d(TAG, "setNewPin gen pinAuth success");
            req.pinAuth = pinAuth;
        } catch (Exception e) {
            Logger.e(TAG, "setNewPin failed by pinAuth", e);
            e.printStackTrace();
            throw new AkException((short) 49);
        }

        AuthenticatorClientPinResponse response = execAk(req);
        if (response.status == 0) {
            Logger.d(TAG, "setNewPin success");
            return true;
        } else {
            Logger.d(TAG, "setNewPin failed");
            return false;
        }
    }
}
