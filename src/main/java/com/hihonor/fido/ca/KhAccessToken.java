/*
 * Builds a key-handle access token by digesting, in order, two caller strings as UTF-8 and the
 * first signing signature of the context's own package. The digest is written into the caller's
 * stream. Every failure, including unexpected exceptions, is reported as Status.FAILED instead of
 * being thrown.
 */
package com.hihonor.fido.ca;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.hihonor.hnasm.FidoUtils;
import com.hihonor.hnasm.HnLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class KhAccessToken {
    private static final String TAG = "FIDO_ASM";
    /**
     * So that packageInfo.signatures is filled in.
     */
    private static final int SIGNATURE_FLAG = PackageManager.GET_SIGNATURES;
    /**
     * Supplied by the caller; HnFidoCaJni passes its shared AKDigestMethod.
     */
    private IAKDigestMethod mDigestMethod;

    public KhAccessToken(IAKDigestMethod digestMethod) {
        this.mDigestMethod = digestMethod;
    }

    public enum Status {
        SUCCESS,
        FAILED
    }

    /**
     * The package whose signature is read always comes from context, not from the second string.
     * HnFidoCaJni passes "" and its own package name, so the digest input is the package name
     * bytes followed by the signature bytes.
     */
    public Status computeKhAccessToken(String BcAsmChina, String BcAsmNotChina,
                                       Context context, ByteArrayOutputStream byteArrayOutputStream) {
        if (BcAsmChina == null || BcAsmNotChina == null ||
                context == null || byteArrayOutputStream == null) {
            HnLogger.e(TAG, "Parameter invalid");
            return Status.FAILED;
        }

        // Nothing is written to the caller's stream unless every earlier step succeeds, because
        // the digest is written last.
        try (ByteArrayOutputStream byteArrayOutputStreamAccess = new ByteArrayOutputStream()) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                HnLogger.e(TAG, "Package manager is null");
                return Status.FAILED;
            }
            String packageName = context.getPackageName();
            HnLogger.i(TAG,"Package: " + HnLogger.anonymize(packageName));
            // An unknown package throws NameNotFoundException, which gives FAILED.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, SIGNATURE_FLAG);
            Signature[] signatures = packageInfo.signatures;
            // A null signatures array raises an exception that the generic catch turns into
            // FAILED.
            if (signatures.length == 0) {
                HnLogger.w(TAG, "No signature found");
                return Status.FAILED;
            }

            // single signature
            Signature signature = signatures[0];
            HnLogger.d(TAG, "signature.toByteArray: " + FidoUtils.toLogString(signature.toByteArray()));

            // The order of these three writes is part of the token; reordering them changes the
            // digest.
            byteArrayOutputStreamAccess.write(BcAsmChina.getBytes(Charset.forName("UTF-8")));
            byteArrayOutputStreamAccess.write(BcAsmNotChina.getBytes(Charset.forName("UTF-8")));
            byteArrayOutputStreamAccess.write(signature.toByteArray());

            // compute TA_g_P_KHAccessToken
            byteArrayOutputStream.write(mDigestMethod.digest(byteArrayOutputStreamAccess.toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            HnLogger.e(TAG, "package not found");
            return Status.FAILED;
        } catch (IOException e) {
            HnLogger.e(TAG, "write digest failed");
            return Status.FAILED;
        } catch (Exception e) {
            HnLogger.e(TAG, "computeKhAccessToken error");
            return Status.FAILED;
        }
        return Status.SUCCESS;
    }
}
