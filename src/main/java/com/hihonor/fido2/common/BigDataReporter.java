package com.hihonor.fido2.common;

import android.content.Context;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.os.SystemPropertiesEx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * report events to bigdata cloud
 */
public class BigDataReporter {
    private static final int EVENT_BIO_AUTHENTICATION = 992272301;

    /**
     * only report event in the CN region
     */
    private static final boolean enabled = "CN".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.locale.region", ""));

    /**
     * Static, so it holds the value last set by any activity and is used for every later report. A
     * null value leaves the callpkg key out of the JSON.
     */
    private static String callerPackage = null;

    private static final String PKG_NAME_KEY = "callpkg";

    /**
     * report event to bigdata cloud
     *
     * @param context context used for the app info
     * @param businessType registration or authentication
     * @param authType type of the authenticator
     * @param step step of the operation
     * @param result result of the step
     */
    public static void reportEvent(Context context, int businessType, int authType, int step, int result) {
        if (!enabled) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put(PKG_NAME_KEY, callerPackage);
            json.put("BUSINESS_TYPE", businessType);
            json.put("AUTH_TYPE", authType);
            json.put("STEP", step);
            json.put("RESULT", result);
            json.put("VERSION", 1);
        } catch (JSONException e) {
            FidoLog.error("BigDataUtil", "report event error, cause pack json error.");
            return;
        }

        FidoLog.info("BigDataUtil", "report event json:" + json.toString() + ", eventId:" + EVENT_BIO_AUTHENTICATION);
        HiViewEx.report(HiViewEx.byJson(EVENT_BIO_AUTHENTICATION, json).putAppInfo(context));
    }

    public static void setCallerPackage(String callerPackage) {
        BigDataReporter.callerPackage = callerPackage;
    }
}
