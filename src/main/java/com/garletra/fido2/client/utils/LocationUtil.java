/*
 * Reports whether device location is switched on, using a different system source depending on the
 * API level.
 */
package com.garletra.fido2.client.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garletra.android.utils.Logger;

public class LocationUtil {

    private static final String TAG = "LocationUtil";

    /**
     * 判断定位功能是否开启.
     * 4.4以下，locationProviders 为空字符代表没有打开
     * 4.4以上，locationMode 为 0 代表没有打开
     * 9.0以上，使用isLocationEnabled()
     *
     * @param context the context
     * @return true 表示开启
     */

    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context context) {
        // From API 28 the LocationManager reports the setting directly.
        if (Build.VERSION.SDK_INT >= 28) {// 9.0
            Logger.i(TAG, "28");
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isEnable = manager.isLocationEnabled();
            Logger.i(TAG, "Enable:" + isEnable);
            return isEnable;
        } else if (Build.VERSION.SDK_INT >= 19) {// 4.4
            Logger.i(TAG, "Enable 19");
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                // Any mode other than LOCATION_MODE_OFF counts as enabled.
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                Logger.e(TAG, "setting not found", e);
                // A missing setting is treated as location being off.
                return false;
            }
        }
        Logger.i(TAG, "Enable else");
        String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Below API 19, a null or empty provider list both mean location is off.
        return !TextUtils.isEmpty(locationProviders);
    }
}
