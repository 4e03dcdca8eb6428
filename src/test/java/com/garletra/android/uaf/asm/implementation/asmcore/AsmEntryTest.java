/*
 * Drives AsmActivity end to end under Robolectric. Each test launches it with a FIDO operation
 * intent that carries a JSON request in the "message" extra, and can mark a calling activity. The
 * test then pumps the main looper until the activity finishes and reads the result code and the
 * JSON answer from the result intent. Before every test the AsmFactory singleton is cleared and a
 * fake caller package with a known uid and signature is installed. Each launch therefore starts
 * from a fresh factory and can resolve its caller through the package manager.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AsmEntryTest {
    /**
     * Package name of the fake caller; start passes it as the calling activity's package, and
     * installCaller registers a package under the same name.
     */
    static final String CALLER = "com.example.uafclient";
    /**
     * Paired with CALLER by setPackagesForUid, so a lookup from this uid back to a package name
     * finds the installed caller.
     */
    static final int CALLER_UID = 10123;
    /**
     * Base64 text that installCaller decodes into the fake caller's only Signature.
     */
    public static final String CALLER_CERT = "MIIBkTCCATegAwIBAgIUCRXSUdWdiSNWTI3DTEzzWpr0lakwCgYIKoZIzj0EAwIwHTEbMBkGA1UEAwwSVUFGLWNsaWVudC1leGFtcGxlMCAXDTI2MTIxNDIzMjUyOVoYDzIxMjYxMTIwMjMyNTI5WjAdMRswGQYDVQQDDBJVQUYtY2xpZW50LWV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARk5zwxeTQRzoe6kaQ1kNZGLFri5HN1KtPJph8jFX5HaBhHflwosR3BtHTBXzMLcCrzKch/7PvrO11gAmrsFutbo1MwUTAdBgNVHQ4EFgQUM1vtlVCciiowQaAxBPCkw4sG9t4wHwYDVR0jBBgwFoAUM1vtlVCciiowQaAxBPCkw4sG9t4wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEA4mg+HaCzsWyMHqvCcK0UBzkuxdvL8mSnJWDzROpWtvsCIHkv0liMGsULwfKbU2l+qfKJLlBSpqJMoLA3PPyS2fk5";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installCaller() throws Exception {
        // Resets the private static instance field by reflection so a factory cached by an earlier
        // test is not reused by the next one.
        Field instance = AsmFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageInfo info = new PackageInfo();
        info.packageName = CALLER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = CALLER_UID;
        info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(CALLER_CERT))};
        // The uid mapping on the next line is also needed: installing the package alone does not
        // map CALLER_UID back to CALLER.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, CALLER);
        // Gives the app under test a signature of its own, with bytes that differ from the
        // caller's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
    }

    /**
     * The loop polls at most 500 times with a 10 ms sleep, about five seconds, idling the main
     * looper each time so posted work runs, and stops as soon as the activity is finishing; a null
     * caller leaves no calling activity set.
     */
    private ActivityController<AsmActivity> start(String message, String caller) throws InterruptedException {
        ActivityController<AsmActivity> controller = Robolectric.buildActivity(AsmActivity.class,
                new Intent("org.fidoalliance.intent.FIDO_OPERATION").putExtra("message", message));
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        }
        controller.setup();
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Asserts RESULT_OK before reading the extra, so a refused call fails here with a clear
     * assertion rather than while parsing a missing message.
     */
    private JsonObject answer(ActivityController<AsmActivity> controller) {
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return JsonParser.parseString(shadowOf(controller.get()).getResultIntent().getStringExtra("message")).getAsJsonObject();
    }

    @Test
    public void getInfoThroughTheActivityListsTheAuthenticatorsThatLoad() throws Exception {
        JsonObject answer = answer(start("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":1}}", CALLER));
        assertEquals(0, answer.get("statusCode").getAsInt());
        assertEquals(2, answer.getAsJsonObject("responseData").getAsJsonArray("Authenticators").size());
    }

    @Test
    public void anUnsupportedVersionOrAnUnknownIndexGetsStatus1() throws Exception {
        // Version 1.2 is not accepted and index 9 names no authenticator; both answers still come
        // back as RESULT_OK, with statusCode 1.
        assertEquals(1, answer(start("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":2}}", CALLER))
                .get("statusCode").getAsInt());
        assertEquals(1, answer(start("{\"requestType\":\"GetRegistrations\",\"asmVersion\":{\"major\":1,\"minor\":0},"
                + "\"authenticatorIndex\":9}", CALLER)).get("statusCode").getAsInt());
    }

    @Test
    public void aCallerThatDidNotAskForAResultOrIsNotInstalledIsRefused() throws Exception {
        String getInfo = "{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":1}}";
        // With no calling activity, or with a caller package that was never installed, the
        // activity finishes with RESULT_CANCELED and no JSON answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start(getInfo, null).get()).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start(getInfo, "com.example.unknown").get()).getResultCode());
    }
}
