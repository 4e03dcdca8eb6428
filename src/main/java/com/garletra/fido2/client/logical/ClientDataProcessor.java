/*
 * Builds the WebAuthn clientData JSON for a registration or an assertion request. getClientData
 * checks the context and the request, then picks the registration or assertion builder by the
 * request's runtime type. Each builder produces one of two shapes. When the request's hw options
 * map holds asset_link true, the origin is an apk-key-hash derived from the calling app's signing
 * certificate, and the caller's package name is included. Otherwise the origin comes from the
 * request or its relying party id, and the token binding is copied. Every failure ends in an
 * AkException with code 2.
 */
package com.garletra.fido2.client.logical;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garletra.fido2.client.FidoActivity;
import com.garletra.fido2.param.client.CollectedClientData;
import com.garletra.fido2.param.client.HwClientData;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.utils.JsonAdapter;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.security.MessageDigest;

public class ClientDataProcessor {

    private static final String TAG = "ClientDataProcessor";

    /**
     * May be null, which getClientData rejects before any builder runs; only a FidoActivity
     * context can yield a caller package.
     */
    private final Context ctx;

    public ClientDataProcessor(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * @return assertion的clientData JSON字符串
     */
    private String getAuthClientData(PublicKeyCredentialRequestOptions publicKey) throws AkException {
        // The flag stays false unless asset_link maps to a Boolean true. A non-Boolean or null
        // value makes the cast or the unboxing throw, which is caught and logged, so the standard
        // format is used instead.
        boolean usingHw = false;
        if (publicKey.getHwOptions() != null && publicKey.getHwOptions().containsKey("asset_link")) {
            try {
                usingHw = (boolean) publicKey.getHwOptions().get("asset_link");
            } catch (Exception e) {
                Logger.d(TAG, "usingHw parse failed");
            }
        }
        if (usingHw) {
            // The asset-link format needs a caller package, because both the origin hash and
            // androidPackageName come from it.
            String caller = getCallerPackageName();
            if (TextUtils.isEmpty(caller)) {
                Logger.e(TAG, "getClientData failed by package name null");
                throw new AkException((short) 2);
            }
            HwClientData hwClientData = new HwClientData();
            hwClientData.challenge = UtilByte.byte2base64(publicKey.getChallenge());
            hwClientData.origin = getHwOrigin(ctx, caller);
            hwClientData.androidPackageName = caller;
            // Assertions use webauthn.get; registrations in getRegClientData use webauthn.create.
            hwClientData.type = "webauthn.get";
            return JsonAdapter.toJson(hwClientData);
        }
        CollectedClientData collectedClientData = new CollectedClientData();
        collectedClientData.challenge = UtilByte.byte2base64(publicKey.getChallenge());
        collectedClientData.origin = getCommonOrigin(publicKey);
        collectedClientData.tokenBinding = publicKey.getTokenBinding();
        collectedClientData.type = "webauthn.get";
        return JsonAdapter.toJson(collectedClientData);
    }

    /**
     * 获取调用者的包名
     *
     * @return 调用者的包名
     */
    private String getCallerPackageName() {
        String caller;
        if (ctx == null) {
            Logger.e(TAG, "getCallerPackageName failed by ctx null!");
            return null;
        }
        // Only a FidoActivity context can name the caller; any other context yields null, which
        // the builders turn into an AkException.
        if (ctx instanceof FidoActivity) {
            // getCallingActivity is null when the activity was not started for a result. In that
            // case the package recorded in callerPkgName is used, which the log ties to starts
            // from the service.
            if (((FidoActivity) ctx).getCallingActivity() == null) {
                Logger.i(TAG, "invoke from Service, get caller application package name");
                caller = ((FidoActivity) ctx).callerPkgName;
                Log.w(TAG, "getCallerPackageName => " + caller);
                return caller;
            }
            // Otherwise the package of the component that called startActivityForResult is used,
            // and an empty name is treated as no caller.
            String callingPackage = ((FidoActivity) ctx).getCallingActivity().getPackageName();
            if (TextUtils.isEmpty(callingPackage)) {
                Logger.e(TAG, "Cannot obtain calling package name, must be called via startActivityForResult.");
                return null;
            }
            Logger.d(TAG, "Caller package " + callingPackage);
            return callingPackage;
        }
        return null;
    }

    /**
     * 获取调用者的来源。
     * 标准webAuth来源：如果使用RequestOptions则优先外部设置
     *
     * @param request 请求参数
     * @return 调用者来源
     */
    private static String getCommonOrigin(RequestOptions request) throws AkException {
        if (!TextUtils.isEmpty(request.getOrigin())) {
            return request.getOrigin();
        }
        // Creation options keep the rp id on the rp entity, while request options keep it as rpId.
        // Any other RequestOptions type has no rp id and throws.
        if (request instanceof PublicKeyCredentialCreationOptions) {
            return "https://" + ((PublicKeyCredentialCreationOptions) request).getRp().id;
        } else if (request instanceof PublicKeyCredentialRequestOptions) {
            return "https://" + ((PublicKeyCredentialRequestOptions) request).getRpId();
        } else {
            throw new AkException((short) 2);
        }
    }

    /**
     * 获取调用者来源
     *
     * @param packageName 调用者包名
     * @return 调用者来源
     */
    private String getHwOrigin(Context activity, String packageName) throws AkException {
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Only the first signing certificate counts; missing or empty signatures fall through
            // to the throw below.
            Signature[] signArr = packageInfo.signatures;
            if (signArr != null && signArr.length != 0) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(signArr[0].toByteArray());
                byte[] digest = sha256.digest();
                // Example: the 32-byte digest becomes 43 Base64 characters, with no padding or
                // line break, after the apk-key-hash prefix.
                String facetID = "android:apk-key-hash:" + Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
                Log.w(TAG, "facetID:" + facetID);
                return facetID;
            }
        } catch (Exception e) {
            // Any lookup or digest error, including an uninstalled package, is logged and turned
            // into the same AkException.
            Logger.e(TAG, "getHwOrigin failed", e);
        }
        throw new AkException((short) 2);
    }


    /**
     * @return attestation的clientData JSON字符串
     */
    private String getRegClientData(PublicKeyCredentialCreationOptions pubKey) throws AkException {
        boolean usingHw = false;
        // asset_link is parsed the same way as in getAuthClientData: only a Boolean true selects
        // the asset-link format.
        if (pubKey.getHwOptions() != null && pubKey.getHwOptions().containsKey("asset_link")) {
            try {
                usingHw = (boolean) pubKey.getHwOptions().get("asset_link");
            } catch (Exception e) {
                Logger.d(TAG, "usingHw parse failed");
            }
        }
        if (usingHw) {
            Logger.d(TAG, "using link format");
            String caller = getCallerPackageName();
            if (TextUtils.isEmpty(caller)) {
                Logger.e(TAG, "getClientData failed by package name null");
                throw new AkException((short) 2);
            }
            HwClientData hwClientData = new HwClientData();
            hwClientData.challenge = UtilByte.byte2base64(pubKey.getChallenge());
            // This throws when the caller package is not installed or has no signatures.
            hwClientData.origin = getHwOrigin(ctx, caller);
            hwClientData.androidPackageName = caller;
            hwClientData.type = "webauthn.create";
            return JsonAdapter.toJson(hwClientData);
        }
        Logger.d(TAG, "using normal format");
        CollectedClientData collectedClientData = new CollectedClientData();
        collectedClientData.challenge = UtilByte.byte2base64(pubKey.getChallenge());
        collectedClientData.origin = getCommonOrigin(pubKey);
        collectedClientData.tokenBinding = pubKey.getTokenBinding();
        collectedClientData.type = "webauthn.create";
        return JsonAdapter.toJson(collectedClientData);
    }

    /**
     * @param request 校验要求
     * @return clientData JSON字符串
     * @throws AkException 上下文异常、option异常时抛出异常
     */
    public String getClientData(RequestOptions request) throws AkException {
        // The context is checked before dispatch because getCallerPackageName and getHwOrigin both
        // depend on it.
        if (ctx == null) {
            Logger.e(TAG, "getClientData failed by ctx null");
            throw new AkException((short) 2);
        }
        if (request == null) {
            Logger.e(TAG, "getClientData failed by request null");
            throw new AkException((short) 2);
        }
        // Dispatch is by runtime type; a RequestOptions of any other kind reaches the final throw.
        if (request instanceof PublicKeyCredentialCreationOptions) {
            return getRegClientData((PublicKeyCredentialCreationOptions) request);
        } else if (request instanceof PublicKeyCredentialRequestOptions) {
            return getAuthClientData((PublicKeyCredentialRequestOptions) request);
        }
        throw new AkException((short) 2);
    }
}
