/*
 * Retries a FIDO authenticator command whose response reports access denied when the binder caller
 * is a package other than this one. fix first asks isNeedFix, which reads the status TLV from the
 * decoded response and compares the calling uid's first package with this context's package.
 * reBuildRequest then digests this package name with the caller's signing certificate, hashes that
 * together with the KH access token taken from the request's TLVs, and appends the result to the
 * request. The new request goes through the IAKProcess, and its response replaces the original
 * only when its status is OK. All tags and lengths are little-endian shorts.
 */
package com.hihonor.fido.ca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.hihonor.hnasm.FidoUtils;
import com.hihonor.hnasm.HnLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * fix the service uid error bug
 */
public class FixServiceUidBug {
    private static final String TAG = "FIDO_ASM_ServiceErrUid";
    /**
     * Outer tag of a sign response, read from its first two bytes, so the bytes 03 36 match it.
     */
    private static final short TAG_SIGN_RESPONSE_COMMAND = (short) 0x3603;
    private static final short TAG_STATUS = 0x2808;
    /**
     * Values of the TAG_STATUS TLV: fix retries only on STATUS_ACCESS_DENY and accepts the retried
     * response only on STATUS_OK.
     */
    private static final short STATUS_OK = 0;
    private static final short STATUS_ACCESS_DENY = 2;

    /**
     * Command tags: get-info and open-settings make findTlvKhAccessToken stop with no token, while
     * register, sign and deregister are entered so their inner TLVs get scanned.
     */
    private static final int CMD_GET_INFO = 0x3401;
    private static final int CMD_REGISTER = 0x3402;
    private static final int CMD_SIGN = 0x3403;
    private static final int CMD_DEREGISTER = 0x3404;
    private static final int CMD_OPEN_SETTINGS = 0x3406;

    /**
     * the minimum size of TLV
     */
    private static final int TAG_MIN_SIZE = 4;
    /**
     * Covers the outer tag and length shorts that getSignCmdStatus reads before checking anything
     * else.
     */
    private static final int RESPONSE_MIN_LENGTH = 4;
    private static final int SIGNATURE_FLAG = PackageManager.GET_SIGNATURES;
    /**
     * Size of the placeholder digest in reBuildRequest, which is only sent once a real digest
     * replaces it.
     */
    private static final int DEFAULT_TOKEN_LENGTH = 32;
    private static final int MIN_VALID_LENGTH = 2;
    /**
     * Supplies this package's name and the PackageManager used for caller lookups.
     */
    private Context mContext;

    /**
     * Authenticator instance send command processor
     */
    private IAKProcess mProcessor;

    /**
     * the digest method
     */
    private IAKDigestMethod mDigestMethod;

    /**
     * the type for kh access token
     */
    private static final int TAG_TYPE_KH_ACCESS_TOKEN = 0x2805;

    /**
     * Later methods dereference all three arguments without null checks.
     */
    public FixServiceUidBug(Context ctx, IAKProcess processor, IAKDigestMethod digestMethod) {
        mProcessor = processor;
        mDigestMethod = digestMethod;
        mContext = ctx;
    }

    /**
     * Header of one TLV; the no-argument form gives tag 0 and length -1, which readTagAndLength
     * returns for any header it rejects.
     */
    public static class TagLength {
        private short mTag;
        private short mLength;

        public TagLength() {
            this((short) 0, (short) -1);
        }

        public TagLength(short tag, short length) {
            mTag = tag;
            mLength = length;
        }

        public short getLength() {
            return mLength;
        }

        public short getTag() {
            return mTag;
        }
    }

    /**
     * the status codes of fixing the uid error bug
     */
    public enum Status {
        /**
         * success: fixing succeed
         * failure: fixing failed
         */
        SUCCESS,
        FAILURE
    }

    /**
     * the interface of authenticator instance sending command
     */
    public interface IAKProcess {
        /**
         * the function of authenticator instance send command.
         *
         * @param message cmd send to authenticator instance.
         *
         * @return response returned from authenticator instance.
         */
        byte[] process(byte[] message);
    }

    /**
     * read the signature of caller and push the digest into the output stream outputStream
     *
     * @param calleePkgName    the callee package name
     * @param callerPkgName    the caller package name
     * @param ctx              context
     * @param outputStream     stream
     *
     * @return SUCCESS if the digest was written, otherwise FAILURE
     */
    private Status computeKhAccessTokenWithCaller(
            final String calleePkgName, final String callerPkgName,
            Context ctx, ByteArrayOutputStream outputStream) {
        // Starts as FAILURE, so any path that does not finish writing the digest reports failure.
        Status res = Status.FAILURE;
        HnLogger.i(TAG, "computeKhAccessTokenWithCaller start");
        if (calleePkgName == null || callerPkgName == null
                || ctx == null || outputStream == null) {
            HnLogger.e(TAG, "Parameter invalid");
            return Status.FAILURE;
        }
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) {
                HnLogger.e(TAG, "Package manager is null");
                return Status.FAILURE;
            }
            // The signature comes from the Binder calling uid, not from callerPkgName; with a
            // shared uid only the first listed package is used.
            int callerUid = Binder.getCallingUid();
            String[] callerPkgs = pm.getPackagesForUid(callerUid);
            if (callerPkgs != null && callerPkgs.length > 0) {
                String callerPkg = callerPkgs[0];
                @SuppressLint("PackageManagerGetSignatures")
                PackageInfo info = pm.getPackageInfo(callerPkg, SIGNATURE_FLAG);
                Signature[] s = info.signatures;
                // An empty signature array gives FAILURE; otherwise only the first certificate
                // goes into the digest.
                if (s.length == 0) {
                    HnLogger.e(TAG, "No signature found");
                    return Status.FAILURE;
                }
                Signature signature = s[0];
                // The digest input is callee name bytes, caller name bytes and certificate bytes
                // joined with no separators, so an empty callee name adds nothing.
                buffer.write(calleePkgName.getBytes(StandardCharsets.UTF_8));

                buffer.write(callerPkgName.getBytes(StandardCharsets.UTF_8));
                buffer.write(signature.toByteArray());
                byte[] calculateHash = mDigestMethod.digest(buffer.toByteArray());
                // Only the digest reaches the caller's stream, and only after every step above has
                // succeeded.
                outputStream.write(calculateHash);
                res = Status.SUCCESS;
            } else {
                HnLogger.e(TAG, "Package with specific uid empty");
            }
        } catch (PackageManager.NameNotFoundException e) {
            HnLogger.e(TAG, "package not found: " + e.getMessage());
        } catch (IOException e) {
            HnLogger.e(TAG, "read signature failed: " + e.getMessage());
        }
        return res;
    }

    /**
     * The result is what isNeedFix parses for the status TLV.
     */
    private byte[] decodeRespByte(byte[] macData, byte[] content) {
        return FidoUtils.buildResponse(macData, content);
    }

    /**
     * Returns the value of the first KH access token TLV, or an empty array when the scan meets
     * get-info, open-settings, a rejected header or the end of the buffer.
     */
    private byte[] findTlvKhAccessToken(byte[] request) {
        ByteBuffer buffer = ByteBuffer.wrap(request);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            TagLength tl = readTagAndLength(buffer);
            if (tl.getTag() == CMD_GET_INFO || tl.getTag() == CMD_OPEN_SETTINGS) {
                return new byte[0];
            }
            // No bytes are skipped here, so the next header is read from the start of this
            // command's value, which makes its inner TLVs visible to the scan.
            if (tl.getTag() == CMD_REGISTER || tl.getTag() == CMD_SIGN
                    || tl.getTag() == CMD_DEREGISTER) {
                HnLogger.e(TAG, "continue to read stream");
                continue;
            }
            // A length of -1 means readTagAndLength rejected the header for being short or having
            // a length past the end of the buffer.
            if (tl.getLength() < 0) {
                HnLogger.e(TAG, "the tlv is error");
                return new byte[0];
            }
            if (tl.getTag() == TAG_TYPE_KH_ACCESS_TOKEN) {
                byte[] token = new byte[tl.getLength()];
                buffer.get(token);
                return token;
            } else {
                // Reading the value just moves the position past a TLV that is not the token.
                byte[] tmp = new byte[tl.getLength()];
                buffer.get(tmp);
            }
        }
        return new byte[0];
    }

    /**
     * get authenticator instance response status
     *
     * @param signResponse sign response message of authenticator instance.
     *
     * @return status of command.
     */
    private short getSignCmdStatus(byte[] signResponse) {
        HnLogger.i(TAG, "getSignCmdStatus start");
        // Stays -1 when the response is too short, has the wrong outer tag or length, or has no
        // status TLV.
        short signCmdStatus = -1;
        if (signResponse == null || signResponse.length < RESPONSE_MIN_LENGTH) {
            HnLogger.e(TAG, "getSignCmdStatus for error response");
            return signCmdStatus;
        }

        ByteBuffer buffer = ByteBuffer.wrap(signResponse);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        short signResponseCmd = buffer.getShort();
        short responseLength = buffer.getShort();

        // The outer length must equal the remaining bytes exactly: 03 36 06 00 08 28 02 00 02 00
        // has length 6 with 6 bytes left, and its inner status TLV yields 2, access denied.
        if (signResponseCmd == TAG_SIGN_RESPONSE_COMMAND && responseLength == buffer.remaining()) {
            while (buffer.hasRemaining()) {
                short cmd = buffer.getShort();
                short len = buffer.getShort();

                if (cmd == TAG_STATUS) {
                    // Takes the first status TLV; any later ones are ignored.
                    signCmdStatus = buffer.getShort();
                    break;
                }

                byte[] valBuffer = new byte[len];
                buffer.get(valBuffer);
            }
        }
        HnLogger.i(TAG, "getSignCmdStatus: " + signCmdStatus);
        return signCmdStatus;
    }

    private byte[] reBuildRequest(byte[] request) {
        HnLogger.i(TAG, "reBuildRequest start");
        String callerPkg = mContext.getPackageName();
        byte[] khToken = new byte[0];
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // An empty callee name makes the token cover only this package's name and the caller's
            // certificate; if that fails, the empty result tells fix not to resend.
            if (computeKhAccessTokenWithCaller("", callerPkg, mContext, outputStream)
                    != Status.SUCCESS) {
                return new byte[0];
            }
            khToken = outputStream.toByteArray();
        } catch (IOException e) {
            HnLogger.e(TAG, "close byte array output stream failed");
        } catch (Exception e) {
            HnLogger.e(TAG, "unexpected exception occurred when close input stream.");
        }

        byte[] tlv = findTlvKhAccessToken(request);
        byte[] h = new byte[DEFAULT_TOKEN_LENGTH];
        int tokenLen = 0;
        // With no token in the request, tokenLen stays 0 and the result is a plain copy of the
        // request.
        if (tlv != null && tlv.length > 0) {
            ByteBuffer buffer = ByteBuffer.allocate(khToken.length + tlv.length);
            buffer.put(khToken);
            buffer.put(tlv);
            // The appended value is digest(khToken followed by the request's token bytes).
            h = mDigestMethod.digest(buffer.array());
            tokenLen = h.length;
        }

        // The original request bytes are copied unchanged and the digest, if any, follows them.
        ByteBuffer newRequest = ByteBuffer.allocate(tokenLen + request.length);
        newRequest.order(ByteOrder.LITTLE_ENDIAN);
        newRequest.put(request);
        if (tokenLen > 0) {
            newRequest.put(h);
        }
        return newRequest.array();
    }

    /**
     * Reads a four-byte tag and length header and returns it only when its length is non-negative
     * and fits in the remaining bytes.
     */
    private TagLength readTagAndLength(ByteBuffer buffer) {
        if (buffer.remaining() < TAG_MIN_SIZE) {
            HnLogger.e(TAG, "Invalid TLV: size is less " + TAG_MIN_SIZE);
            return new TagLength();
        }
        // 2 short(buffer.getShort) = 4 byte is the tag and length number.
        TagLength taglen = new TagLength(buffer.getShort(), buffer.getShort());
        try {
            // Masking with 0xFFFF logs the short as unsigned, so tag 0x3603 prints as 3603.
            String tag = String.format(Locale.ENGLISH, "%04X", taglen.getTag() & 0xFFFF);
            String length = String.format(Locale.ENGLISH, "%04X", taglen.getLength() & 0xFFFF);
            HnLogger.i(TAG, "TAG: " + tag + ", LENGTH: " + length);
        } catch (NumberFormatException e) {
            HnLogger.e(TAG, "NumberFormatException: " + e.getMessage());
            return new TagLength();
        }
        // Lengths of 0x8000 and above read as negative shorts and are rejected here along with
        // ones past the end.
        if (taglen.getLength() >= 0 && taglen.getLength() <= buffer.remaining()) {
            return taglen;
        }
        HnLogger.e(TAG, "Invalid TLV: size too large");
        return new TagLength();
    }

    /**
     * fix the uid error.
     *
     * @param inputMsg the request that has been sent.
     * @param input    the first response to the request.
     *
     * @return return the final response , finish sending resend command.
     */
    public byte[] fix(byte[] inputMsg, byte[] input) {
        HnLogger.i(TAG, "fix function start");
        try {
            // Returns the first response untouched unless it reports access denied for a caller
            // from another package.
            if (!isNeedFix(inputMsg, input)) {
                HnLogger.i(TAG, "fix end, no need fix");
                return input;
            }
            byte[] newRequest = reBuildRequest(inputMsg);
            // An empty rebuilt request means the caller's signature digest could not be computed.
            if (newRequest.length > 0) {
                byte[] newResponse = mProcessor.process(newRequest);
                // Any status other than OK, including the -1 for a malformed response, leaves the
                // first response in place.
                if (getSignCmdStatus(newResponse) == STATUS_OK) {
                    HnLogger.i(TAG, "fix end, fix ok");
                    return newResponse;
                } else {
                    HnLogger.e(TAG, "reBuildRequest call failed too");
                }
            } else {
                HnLogger.e(TAG, "reBuildRequest failed");
            }
        } catch (BufferUnderflowException e) {
            HnLogger.e(TAG, "fix exception: buffer under flow");
        }

        return input;
    }

    /**
     * to resend command, the response status must be access deny and the caller must be another package.
     *
     * @param inputMsg  resend command if need.
     * @param response  the response to the command.
     *
     * @return resend or not.
     */
    public boolean isNeedFix(byte[] inputMsg, byte[] response) {
        // A null argument or a response shorter than two bytes counts as not needing a retry.
        if ((inputMsg == null) || (response == null) || response.length < MIN_VALID_LENGTH) {
            HnLogger.e(TAG, "parameter is not valid");
            return false;
        }
        byte[] realResp = decodeRespByte(inputMsg, response);
        // Only the access-denied status, read from the response after FidoUtils.buildResponse, can
        // trigger a retry.
        if (getSignCmdStatus(realResp) != STATUS_ACCESS_DENY) {
            return false;
        }
        String thisUidPkgName = mContext.getPackageName();
        int callerUid = Binder.getCallingUid();
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            return false;
        }
        // Binder.getCallingUid gives the uid of the process sending the current binder
        // transaction, which is mapped back to its packages here.
        String[] uidPkgs = pm.getPackagesForUid(callerUid);
        if (uidPkgs != null && uidPkgs.length > 0) {
            String callerPkg = uidPkgs[0];
            // A retry happens only when the caller's first package differs from this context's
            // package.
            if (!thisUidPkgName.equals(callerPkg)) {
                return true;
            }
        } else {
            HnLogger.e(TAG, "error occurred, uid is illegal");
            return false;
        }
        return false;
    }
}
