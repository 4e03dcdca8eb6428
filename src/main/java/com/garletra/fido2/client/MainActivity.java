/*
 * Startup screen that launches Fido2Service and then only writes diagnostics to the log. It logs
 * permission check results, the application flags of itself and of another installed package,
 * members found by reflection on fingerprint framework classes, two NFC adapter lookups, and a
 * signing-key origin for a fixed example package. Nothing computed in onCreate is kept or shown,
 * and every result goes to Log or Logger. getHwOrigin builds the same apk-key-hash origin string
 * as ClientDataProcessor, so the logged value can be compared with what the client data would
 * carry for that package.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.android.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.main_test);

        // The service is started first, with an explicit component, so it is already running even
        // if a later diagnostic step throws.
        Intent intent = new Intent(this, Fido2Service.class);
        startService(intent);

        // checkSelfPermission logs 0 when the permission is granted and -1 when it is denied; the
        // fingerprint check below reads the same way.
        Log.d(TAG, "ble permission:" + ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_PRIVILEGED"));

        // Outside an incoming binder call this returns the app's own uid, and that is the value
        // logged.
        int uid = Binder.getCallingUid();
        Log.d(TAG, "uid:" + uid);
        int result = ContextCompat.checkSelfPermission(this, "android.permission.MANAGE_FINGERPRINT");
        Log.d(TAG, "fingerprint permission:" + result);
        PackageManager pm = this.getPackageManager();
        try {
            // A missing package only prints a stack trace, so neither flag lookup can abort
            // onCreate.
            PackageInfo selfInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            Log.d(TAG, "self flags:" + selfInfo.applicationInfo.flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            PackageInfo gmsInfo = pm.getPackageInfo("com.google.android.gms", PackageManager.GET_PERMISSIONS);
            Log.d(TAG, "gms flags:" + gmsInfo.applicationInfo.flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "authenticationResult get fields");
        // getDeclaredFields lists every field declared on the class, private ones included, but
        // none that are inherited. getFields below lists only public fields, inherited ones
        // included, so the two listings can differ.
        Field[] fields = FingerprintManager.AuthenticationResult.class.getDeclaredFields();
        if (fields != null) {
            Log.d(TAG, "authenticationResult get fields length:" + fields.length);
            for (Field field : fields) {
                Log.i(TAG, "finger auth result field:" + field.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get fields null");
        }

        fields = FingerprintManager.AuthenticationResult.class.getFields();
        if (fields != null) {
            Log.d(TAG, "authenticationResult get fields2 length:" + fields.length);
            for (Field field : fields) {
                Log.i(TAG, "finger auth result field2:" + field.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get fields2 null");
        }

        try {
            // Loading by binary name with the dollar sign reaches the same nested class as the
            // class literal above, so listings 3 and 4 repeat the first two. A
            // ClassNotFoundException only prints a trace.
            Class<?> cls = Class.forName("android.hardware.fingerprint.FingerprintManager$AuthenticationResult");
            fields = cls.getDeclaredFields();
            if (fields != null) {
                Log.d(TAG, "authenticationResult get fields3 length:" + fields.length);
                for (Field field : fields) {
                    Log.i(TAG, "finger auth result field3:" + field.getName());
                }
            } else {
                Log.d(TAG, "authenticationResult get fields3 null");
            }

            fields = cls.getFields();
            if (fields != null) {
                Log.d(TAG, "authenticationResult get fields4 length:" + fields.length);
                for (Field field : fields) {
                    Log.i(TAG, "finger auth result field4:" + field.getName());
                }
            } else {
                Log.d(TAG, "authenticationResult get fields4 null");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        Class<?> superclass = FingerprintManager.AuthenticationResult.class.getSuperclass();
        Log.d(TAG, "authenticationResult super:" + superclass);

        Log.d(TAG, "authenticationResult get methods");
        // Declared methods of any visibility are listed, but none that are inherited.
        Method[] methods = FingerprintManager.AuthenticationResult.class.getDeclaredMethods();
        if (methods != null) {
            Log.d(TAG, "authenticationResult get methods length:" + methods.length);
            for (Method method : methods) {
                Log.i(TAG, "finger auth result method:" + method.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get methods null");
        }

        try {
            // This class is loaded by name, so a platform without it only logs a stack trace.
            // getMethods also includes public methods inherited from Object.
            Class<?> cls = Class.forName("android.hardware.fingerprint.Fingerprint");
            methods = cls.getMethods();
            if (methods != null) {
                Log.d(TAG, "Fingerprint get methods length:" + methods.length);
                for (Method method : methods) {
                    Log.i(TAG, "Fingerprint method:" + method.getName());
                }
            } else {
                Log.d(TAG, "Fingerprint get methods null");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "check failed!!");

        // getDefaultAdapter returns null on a device without NFC; both lookups are logged so the
        // two references can be compared.
        NfcAdapter nfcAdapter1 = NfcAdapter.getDefaultAdapter(this);

        NfcAdapter nfcAdapter2 = NfcAdapter.getDefaultAdapter(this);
        Logger.d(TAG, "adapter1:" + nfcAdapter1);
        Logger.d(TAG, "adapter2:" + nfcAdapter2);


        // The value stays null when the package is missing or unsigned, because getHwOrigin then
        // throws and the catch only prints the trace.
        String hworigin = null;
        try {
            hworigin = getHwOrigin(this, "com.garletra.example.fido2apiexample");
        } catch (AkException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "hworigin:" + hworigin);
    }



    /**
     * This is the same permission string as the literal checked in onCreate.
     */
    public static final String BLUETOOTH_PRIVILEGED = "android.permission.BLUETOOTH_PRIVILEGED";



    private String getHwOrigin(Context activity, String packageName) throws AkException {
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Only the first signature is hashed; null or empty signatures fall through to the
            // throw at the end.
            Signature[] signArr = packageInfo.signatures;
            if (signArr != null && signArr.length != 0) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(signArr[0].toByteArray());
                byte[] digest = sha256.digest();

                // Example: the 32-byte digest becomes 43 Base64 characters, with no padding or
                // line break, after the apk-key-hash prefix.
                return "android:apk-key-hash:" + Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
            }

        } catch (Exception e) {
            // Any exception, including NameNotFoundException, is logged and then ends in the same
            // AkException as the no-signature case.
            Logger.e(TAG, "getHwOrigin failed", e);
        }
        throw new AkException((short) 2);
    }
}
