/*
 * Holds the codes used by the TEE transport: internal operation codes, the slot index byte
 * prefixed to each TEE request, and the CUVM byte patterns that select certificate slots. It also
 * holds certificate tag values and the extension keys read from or written into request options.
 */
package com.garletra.fido2.ak.qsee;

/**
 * Values shared by AbstractTeeTransport and CertTrans.
 */
public class AuthenticatorConstants {

    /*
     * authenticate & register & operation constants.
     */
    public static final short OP_NORMAL = 0;
    public static final short OP_REG = 1;
    public static final short OP_AUTH = 2;
    public static final short OP_RESET = 3;

    /*
     * account index of default / deviceID / fingerprint + TEE / fingerprint + SE
     * pin + TEE / pin + SE
     */
    public static final byte INDEX_DEFAULT = 0;
    public static final byte INDEX_DEVICE_ID = 1;
    /**
     * This is the highest slot index, so exec's reset loop over 0 to 8 reaches all nine slots.
     */
    public static final byte INDEX_DEFAULT_FACE = 8;

    public static final byte INDEX_CERTIFICATE_FINGERPRINT_TEE = 2;
    public static final byte INDEX_CERTIFICATE_FINGERPRINT_SE = 3;
    public static final byte INDEX_CERTIFICATE_PIN_TEE = 4;
    public static final byte INDEX_CERTIFICATE_PIN_SE = 5;

    public static final byte INDEX_CERTIFICATE_FACE_TEE = 6;
    public static final byte INDEX_CERTIFICATE_FACE_SE = 7;

    /**
     * These are compared with CUVM bytes 0 to 3; the key protection arrays below are compared with
     * bytes 4 and 5.
     */
    public static final byte[] USER_VERIFY_FINGERPRINT = { 0, 0, 0, 0x02 };
    public static final byte[] USER_VERIFY_PASSCODE    = { 0, 0, 0, 0x04 };
    public static final byte[] USER_VERIFY_FACEPRINT   = { 0, 0, 0, 0x10 };
    public static final byte[] KEY_PROTECTION_TEE = { 0, 0x04 };
    public static final byte[] KEY_PROTECTION_SECURE_ELEMENT = { 0, 0x08 };


    /*
     * TA Card Certificate Tag Definetion
     */
    public static final short TAG_CERT_AUTH_TRANSACTION = (short) 0x8A01;
    /**
     * Like the line above, these 0x8Axx literals exceed Short.MAX_VALUE, so the casts store them
     * as negative shorts; 0x8A02 is 35330, held as -30206.
     */
    public static final short TAG_CERT_AUTH_TRADE_BASE = (short) 0x8A02;
    public static final short TAG_CERT_AUTH_TRADE_ISHOW = (short) 0x8A03;
    public static final short TAG_CERT_AUTH_TRADE_SHOWDATA = (short) 0x8A04;

    /*
     * Extensions Definetion
     */
    public static final String EXTENSION_DEVICE_ID = "GMKeyID";
    public static final String EXTENSION_CERTIFICATE = "GMCert";
    public static final String EXTENSION_CERTIFICATE_UVM = "CUVM";
    public static final String EXTENSION_CERTIFICATE_UVT = "uvt";
    public static final String EXTENSION_SIMPLE_TRANSACTION = "txAuthSimple";
    public static final String EXTENSION_AAGUID = "aaguid";

}
