/*
 * Keeps two values in shared preferences through SpUtils: a BLE device address string and a JSON
 * array of key ids. All methods are static and take a Context. The key-id list is rebuilt from the
 * stored JSON on every read, and each save reads, appends and rewrites the whole array.
 */
package com.garletra.fido2.client.logical;

import android.content.Context;

import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Fido2Cache {

    private static final String TAG = "Fido2Cache";
    /**
     * Preference key for the BLE address string.
     */
    private static final String CACHE_KEY = "ble_connected";
    /**
     * Preference key for the JSON array of key ids.
     */
    private static final String CACHE_LOCAL_KEYID = "local_keyid";

    public static void deleteBleCache(Context context) {
        Logger.d(TAG,"deleteCache");
        SpUtils.delete(context, CACHE_KEY);
    }

    public static void deleteLocalCache(Context context) {
        Logger.d(TAG,"deleteCache");
        SpUtils.delete(context, CACHE_LOCAL_KEYID);
    }

    /**
     * Returns null when no address has been saved.
     */
    public static String getBleCache(Context context) {
        String value = SpUtils.getString(context, CACHE_KEY, null);
        Logger.d(TAG,"getCache:"+value);
        return value;
    }

    /**
     * Returns an empty list when nothing is stored; on a JSON parse error it logs and returns
     * whatever entries it had already collected.
     */
    private static List<String> getLocalCacheKeyIds(Context context) {
        List<String> mList = new ArrayList<String>();
        String value = SpUtils.getString(context, CACHE_LOCAL_KEYID, null);
        Logger.d(TAG,"localCache:"+value);
        if (null== value) {
            return mList;
        }
        try {
            JSONArray jsonArray = new JSONArray(value);
            for (int i = 0; i < jsonArray.length(); i++) {
                String obj = jsonArray.optString(i);
                mList.add(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG,"getLocalCacheKeyIds json parse failed");
        }
        return mList;
    }

    public static boolean isBleCache(Context context) {
        boolean isCache = SpUtils.isContain(context, CACHE_KEY);
        Logger.d(TAG,"isCache:"+isCache);
        return isCache;
    }

    /**
     * A null keyId asks whether any key id is stored; otherwise it checks for an exact match.
     */
    public static boolean isLocalCache(Context context, String keyId) {
        List<String> data = getLocalCacheKeyIds(context);
        if (null == keyId) {
            return data.size() > 0;
        } else {
            return data.contains(keyId);
        }
    }

    /**
     * Overwrites any previously saved address.
     */
    public static void saveBleCache(Context context, String bleMac) {
        Logger.d(TAG,"saveCache:"+bleMac);
        SpUtils.putString(context, CACHE_KEY, bleMac);
    }

    /**
     * There is no duplicate check, so saving "a" to a stored ["a"] gives ["a","a"]; a stored value
     * that fails to parse is replaced by a list holding only the new id.
     */
    private static void saveLocakCacheKeyId(Context context, String keyId) {
        List<String> data = getLocalCacheKeyIds(context);
        data.add(keyId);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            jsonArray.put(data.get(i));
        }
        SpUtils.putString(context, CACHE_LOCAL_KEYID, jsonArray.toString());
    }

    public static void saveLocalCache(Context context, String keyId) {
        Logger.d(TAG,"saveCache:"+keyId);
        saveLocakCacheKeyId(context, keyId);
    }

}
