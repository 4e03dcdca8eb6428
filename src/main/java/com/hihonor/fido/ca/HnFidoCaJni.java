/*
 * Sends FIDO authenticator requests to the native library loaded as fido_hal, choosing the target
 * from a type value built from the fingerprint TA index and the bio auth type. For UAF, process
 * appends a digest-derived key-handle access token to the request TLV, calls honorAsmReq, then
 * passes the original request and the response to FixServiceUidBug.fix with a callback that can
 * re-issue native requests into the same response buffer. For FIDO2, processForFido2 sends the
 * request unchanged and trims the response to the length the native call returns. Both setters
 * must be called before a request, because the type is read at call time.
 */
package com.hihonor.fido.ca;

import android.content.Context;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.AKDigestMethod;
import com.hihonor.fido2.common.FidoLog;
import com.hihonor.hnasm.HiViewReporter;
import com.hihonor.hnasm.HnLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HnFidoCaJni {
    private static final String TAG = "FIDO_ASM";
    private static final String FIDO_HAL = "fido_hal";
    /**
     * Only sizes the placeholder khAccess array; that array is appended to the request only after
     * a digest replaces it, so this length never reaches the native side.
     */
    private static final int MAX_TOKEN_LEN = 32;
    /**
     * findTlvKHAccessToken uses these tags as outer command headers: get-info and open-settings
     * end the search with no token, and register, sign and deregister are stepped into rather than
     * skipped.
     */
    private static final int CMD_GET_INFO = 0x3401;
    private static final int CMD_REGISTER = 0x3402;
    private static final int CMD_SIGN = 0x3403;
    private static final int CMD_DEREGISTER = 0x3404;
    private static final int CMD_OPEN_SETTINGS = 0x3406;
    /**
     * Fixed response buffer size handed to the native calls; process returns the whole buffer
     * untrimmed.
     */
    private static final int MAX_BYTE_BUFFER_LEN = 0x1000;
    private static final int TAG_TYPE_KH_ACCESS_TOKEN = 0x2805;
    /**
     * A record header is a 2-byte tag plus a 2-byte length, so fewer than 4 bytes cannot hold
     * another record.
     */
    private static final int REMAINING_THRESHOLD = 4;
    /**
     * Shift applied to the fingerprint TA index when building the type, e.g. index 2 with bio type
     * 0 gives (2 << 4) | 0 = 0x20.
     */
    private static final int UUID_INDEX_POSITION = 4;
    /**
     * Shared by preHandleTlv for both the package token and the final combined digest.
     */
    private AKDigestMethod mDigest = new AKDigestMethod();
    private Context mContext;
    private int mBioAuthType = 0;
    private int mFingerTaIndex = 0;

    static {
        // Runs once when the class is initialised; the native methods below cannot be called until
        // the library is loaded.
        System.loadLibrary(FIDO_HAL);
    }

    public HnFidoCaJni(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns 0 on success and writes the response into rspData.
     */
    public static native int honorAsmReq(byte[] reqData, short reqLen, byte[] rspData, int type);

    /**
     * Returns the number of valid bytes written to rspData, or a negative value on error.
     */
    public static native int asmReqForFido2(byte[] reqData, short reqLen, byte[] rspData, int type);

    /**
     * Walks little-endian tag/length records and returns the value of the first 0x2805 record, or
     * an empty array. For example, 02 34 08 00 05 28 04 00 a b c d reads tag 0x3402 and steps
     * inside it, then reads 0x2805 with length 4 and returns a b c d.
     */
    private byte [] findTlvKHAccessToken(byte[] tlv) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(tlv);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        while (byteBuffer.hasRemaining()) {
            // Trailing bytes that are too short end the search with no token, even if earlier
            // records were valid.
            if (byteBuffer.remaining() < REMAINING_THRESHOLD) {
                HnLogger.w(TAG, "tlv length < 4");
                return new byte[0];
            }
            // Reads the tag and then the length, each as a signed little-endian short.
            FixServiceUidBug.TagLength taglength = new FixServiceUidBug.TagLength(byteBuffer.getShort(), byteBuffer.getShort());
            if (taglength.getTag() == CMD_GET_INFO || taglength.getTag() == CMD_OPEN_SETTINGS) {
                HnLogger.w(TAG, "Get info or open settings without access token");
                return new byte[0];
            }
            // Only the header of a command container is consumed, so the next read is its first
            // nested record.
            if (taglength.getTag() == CMD_REGISTER || taglength.getTag() == CMD_SIGN || taglength.getTag() == CMD_DEREGISTER) {
                continue;
            }
            // When a length is negative or too long, only its header is consumed and the walk goes
            // on at the following four bytes.
            if (taglength.getLength() < 0 || taglength.getLength() > byteBuffer.remaining()) {
                continue;
            }
            if (taglength.getTag() == TAG_TYPE_KH_ACCESS_TOKEN) {
                byte[] khAccessToken = new byte[taglength.getLength()];
                byteBuffer.get(khAccessToken);
                return khAccessToken;
            }
            // Any other tag is skipped by reading past its value.
            byte[] remain = new byte[taglength.getLength()];
            byteBuffer.get(remain);
        }
        return new byte[0];
    }

    /**
     * Returns null only when the package token cannot be computed. Otherwise it returns the TLV,
     * followed by digest(packageToken || foundToken) when the TLV carries an access token.
     */
    private ByteBuffer preHandleTlv(byte[] tlv) {
        HnLogger.i(TAG, "preHandleTlv start");
        byte[] khAccessComputed = new byte[0];
        KhAccessToken khAccessToken = new KhAccessToken(mDigest);
        // The empty string and the package name become the two string inputs that KhAccessToken
        // digests ahead of the app signature.
        String bcAsmChina = "";
        String pkg = mContext.getPackageName();
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            if (khAccessToken.computeKhAccessToken(bcAsmChina, pkg, mContext, byteArrayOutputStream)
                    != KhAccessToken.Status.SUCCESS) {
                HnLogger.w(TAG, "compute KhAccessToken failed");
                return null;
            }
            khAccessComputed = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            HnLogger.e(TAG, "close byte array output stream failed");
        } catch (Exception e) {
            HnLogger.e(TAG, "unexpected exception occurred when close input stream");
        }
        byte[] khAccessTmpToken = findTlvKHAccessToken(tlv);
        byte[] khAccess = new byte[MAX_TOKEN_LEN];
        int khAccessLen = 0;
        if (khAccessTmpToken.length > 0) {
            ByteBuffer khAccessBuffer = ByteBuffer.allocate(khAccessComputed.length + khAccessTmpToken.length);
            khAccessBuffer.put(khAccessComputed);
            khAccessBuffer.put(khAccessTmpToken);
            khAccess = mDigest.digest(khAccessBuffer.array());
            khAccessLen = khAccess.length;
            HnLogger.i(TAG, "get access token Ok");
        }
        // The output length is tlv.length plus the digest length, or exactly tlv.length when no
        // token was found.
        ByteBuffer buffer = ByteBuffer.allocate(tlv.length + khAccessLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(tlv);
        if (khAccessLen > 0) {
            buffer.put(khAccess);
        }
        return buffer;
    }

    public byte[] process(byte[] reqData) {
        if (reqData == null || reqData.length <= 0) {
            HnLogger.w(TAG, "tlv is not valid");
            return new byte[0];
        }
        // reqData is left as it is; the appended copy is sent to native, and the original is later
        // given to fix.
        ByteBuffer buffer = preHandleTlv(reqData);
        if (buffer == null) {
            return new byte[0];
        }
        // The buffer was allocated at exactly the content size, so its backing array is the full
        // request.
        byte[] reqTlv = buffer.array();
        // the request carries the key handle access token, so only its length is logged
        HnLogger.d(TAG, "AK request length: " + reqTlv.length);
        byte[] rspData = new byte[MAX_BYTE_BUFFER_LEN];
        // Reads the values most recently set through the setters.
        int type = (mFingerTaIndex << UUID_INDEX_POSITION) | mBioAuthType;
        int ret = honorAsmReq(reqTlv, (short)reqTlv.length, rspData, type);
        HnLogger.i(TAG, "rspData length = " + rspData.length + ", type = " + type);
        if (ret != 0) {
            HiViewReporter.reportAuthenticate(mContext, 992272300, mBioAuthType);
            HnLogger.w(TAG, "native asm request failed, ret = " + ret);
            return new byte[0];
        }

        // The callback shares rspData and type with this call, so any request it re-issues
        // overwrites the buffer that process returns.
        FixServiceUidBug bug = new FixServiceUidBug(
                mContext, new FixServiceUidBug.IAKProcess() {
            @Override
            public byte[] process(byte[] tlv) {
                int ret = honorAsmReq(tlv, (short)tlv.length, rspData, type);
                if (ret != 0) {
                    return new byte[0];
                }
                return rspData;
            }
        }, new AKDigestMethod());
        bug.fix(reqData, rspData);

        // Holds whatever the last native call wrote, including calls made from inside fix.
        return rspData;
    }

    /**
     * Sends the request without access-token handling, and uses the returned length rather than a
     * status code.
     */
    public byte[] processForFido2(byte[] reqData) {
        if (reqData == null || reqData.length <= 0) {
            FidoLog.error(TAG, "processForFido2 reqData invalid");
            return new byte[0];
        }

        byte[] rspData = new byte[MAX_BYTE_BUFFER_LEN];
        int type = (mFingerTaIndex << UUID_INDEX_POSITION) | mBioAuthType;
        FidoLog.info(TAG, "bioAuthType:" + mBioAuthType +", fingerprintType:" + mFingerTaIndex);
        int realRspLen = asmReqForFido2(reqData, (short)reqData.length, rspData, type);
        if (realRspLen < 0) { // error
            FidoLog.error(TAG, "native asmReqForFido2 req failed.");
            return new byte[0];
        }
        // A zero-length response produces an empty array.
        byte[] finalRspData = new byte[realRspLen];
        System.arraycopy(rspData, 0, finalRspData, 0, realRspLen);// 只返回有效长度的数据
        FidoLog.info(TAG, "final rspData len:" + realRspLen);
        return finalRspData;
    }

    public void setBioAuthType(int bioAuthType) {
        mBioAuthType = bioAuthType;
    }

    public void setFingerTaIndex(int fingerprintType) {
        mFingerTaIndex = fingerprintType;
    }
}
