package com.hihonor.hnasm;

import android.content.Context;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.os.SystemPropertiesEx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports matcher results to HiView in the CN region
 */
public class HiViewReporter {

    /**
     * The hiView excute success
     */
    public static final int EXCUTE_SUCCESS = 992272214;
    /**
     * The hiView excute cancel
     */
    public static final int EXCUTE_CANCEL = 992272211;
    /**
     * The hiView excute errorAuth
     */
    public static final int EXCUTE_ERRORAUTH = 992272212;
    /**
     * The hiView excute mismatch
     */
    public static final int EXCUTE_MISMATCH = 992272213;
    /**
     * The hiView excute tma
     */
    public static final int EXCUTE_TMA = 992272216;
    /**
     * The hiView excute timeout
     */
    public static final int EXCUTE_TIMEOUT = 992272215;

    /**
     * Read once at class load; outside the CN region reportAuthenticate does nothing. A missing
     * property gives "" and counts as not CN.
     */
    private static final boolean isChinaRegion = "CN".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.locale.region", ""));

    /**
     * Shared by all requests, so the last setCallerPackage wins. A null value makes JSONObject.put
     * drop the callpkg key.
     */
    private static String callerPackage = null;

    /**
     * The hiView report functions
     * @param context context
     * @param eventId eventId
     * @param type type
     */
    public static void reportAuthenticate(Context context, int eventId, int type) {
        if (!isChinaRegion) {
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("callpkg", callerPackage);
            jsonObj.put("authenticate_type", type);
        } catch (JSONException e) {
            HnLogger.e(HnLogger.TAG, "json error occurred when increment report count");
        } catch (Exception e) {
            HnLogger.e(HnLogger.TAG, "incrementReportCount error");
        }
        // Sent even if building the JSON failed, with whatever fields were added.
        HiViewEx.report(HiViewEx.byJson(eventId, jsonObj).putAppInfo(context));
    }

    /**
     * The hiView set caller package
     * @param pkg pkg
     */
    public static void setCallerPackage(String pkg) {
        HiViewReporter.callerPackage = pkg;
    }
}
