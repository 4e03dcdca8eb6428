/*
 * Checks and requests the runtime permissions needed for Bluetooth work. API 31 and above use the
 * Bluetooth scan/connect permissions, and older levels use fine location.
 * registerForActivityResult must be called first to create the shared multiple-permissions
 * launcher. Each request stores one pending callback, which deliverResult hands the result map to
 * once. unRegister releases the launcher, and after that requests return false until the class is
 * registered again.
 */
package com.garletra.fido2.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.garletra.android.utils.Logger;

import java.util.Map;

public class PermissionManage {
    private static final String TAG = "PermissionManage";
    /**
     * Holds the callback for the one outstanding request; a new request replaces it.
     */
    private ActivityResultCallback<Map<String, Boolean>> mResultCallback;
    private ActivityResultLauncher<String[]> mMultipleLauncher;

    /**
     * Clearing the callback after use means a later result with no new request pending goes
     * nowhere.
     */
    private void deliverResult(Map map) {
        if (mResultCallback != null) {
            mResultCallback.onActivityResult(map);
            mResultCallback = null;
        }
    }

    /**
     * Checks only the single permission that requestBleConnect would ask for on this API level.
     */
    public boolean checkBleConnect(Context context) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //SDK 31及以上
            permission = Manifest.permission.BLUETOOTH_CONNECT;
        } else { //SDK 小于31
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, permission);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 31 and above, both scan and connect must be granted; below that, fine location alone
     * decides.
     */
    public boolean checkBleScanConnect(Context context) {
        boolean isOk = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //SDK 31及以上
            int checkSelfPermissionScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            int checkSelfPermissionConn = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            isOk = checkSelfPermissionScan == PackageManager.PERMISSION_GRANTED && checkSelfPermissionConn == PackageManager.PERMISSION_GRANTED;
        } else { //SDK 小于31
            int checkSelfPermissionLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            isOk = checkSelfPermissionLocation == PackageManager.PERMISSION_GRANTED;
        }
        return isOk;
    }

    /**
     * Opens this app's system settings page; any failure to start it is only printed.
     */
    public void openAppSettingDetail(Activity activity) {
        try {
            Logger.d(TAG, "openAppSettingDetail");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AndroidX requires registration before the activity reaches STARTED, so this should run
     * early, for example in onCreate.
     */
    public void registerForActivityResult(ComponentActivity componentActivity) {
        mMultipleLauncher = componentActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->
                deliverResult(result)
        );
    }

    /**
     * Returns false without storing the callback when no launcher is registered; otherwise the
     * callback gets the permission-to-granted map.
     */
    public boolean requestBleConnect(ActivityResultCallback<Map<String, Boolean>> callback) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //SDK 31及以上
            permission = Manifest.permission.BLUETOOTH_CONNECT;
        } else { //SDK 小于31
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (mMultipleLauncher == null) {
            Logger.e(TAG, "requestBleConnect mMultipleLauncher is null");
            return false;
        }
        mResultCallback = callback;
        mMultipleLauncher.launch(new String[]{permission});
        return true;
    }

    /**
     * Works like requestBleConnect, but on API 31 and above it asks for scan and connect together
     * in one launch.
     */
    public boolean requestBleScanConnect(ActivityResultCallback<Map<String, Boolean>> callback) {
        String permissions[];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //SDK 31及以上
            permissions = new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else { //SDK 小于31
            permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (mMultipleLauncher == null) {
            Logger.e(TAG, "requestBleScanConnect mMultipleLauncher is null");
            return false;
        }
        mResultCallback = callback;
        mMultipleLauncher.launch(permissions);
        return true;
    }

    /**
     * Safe to call repeatedly; the null check skips an already released launcher.
     */
    public void unRegister() {
        if (mMultipleLauncher != null) {
            mMultipleLauncher.unregister();
            mMultipleLauncher = null;
        }
    }

}
