/*
 * Sets up the phone the tests run on and plays the calling app. The constructor clears the ASM
 * singleton, signs this app, installs the caller and its uid, and turns on the sensor, keystore,
 * NFC and Bluetooth. send and sendFido2 call a bound service from a new thread and return a
 * future. Meanwhile the test thread drives the phone with run(): it advances the main looper,
 * builds the app's own started activities into controllers, records any outside intent as
 * systemScreen, and tears down screens that are finishing. screen, whenAsked and answer call run()
 * in bounded loops until the thing they wait for appears.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garletra.android.uaf.asm.implementation.asmcore.AsmFactory;
import com.garletra.fido2.client.FidoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hihonor.hnasm.HnAsmService;
import com.hihonor.hnasm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import fido.aidl.FidoOperation;
import fido.aidl.FidoResponseListener;
import fido.aidl.UafOperation;
import key.SecurityKey;
import keystore.AndroidKeyStoreProvider;
import phone.VendorFramework;
import fido.aidl.UafResponseListener;

/**
 * The phone and the calling app for the tests: this app signed, one enrolled finger, the
 * keystore, a caller that binds the app's services, and the screens the app opens.
 */
public final class PhoneHost {
    /**
     * Installed with the certificate from AsmEntryTest.CALLER_CERT and mapped from CALLER_UID, the
     * uid that every service call is made under.
     */
    public static final String CALLER = "com.example.uafclient";
    public static final int CALLER_UID = 10123;

    /** What a step needs (a sensor waiting, a view, a request) is not there yet: the host's own lookup found none. */
    public static final class NotYet extends IllegalStateException {
        public NotYet(String what) {
            super(what);
        }
    }

    /**
     * The Robolectric application; every host in a test shares it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fingerprint shadow tests use to succeed, fail or change enrolled fingers.
     */
    public final ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    /**
     * Controllers of the app's own screens in start order; run() adds new ones and removes
     * finishing ones.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The phone runs one instance of each service, which every bind reaches. */
    private final java.util.Map<Class<? extends Service>, android.os.IBinder> services = new java.util.HashMap<>();
    /** The last screen of the system or another app that the app started. */
    public Intent systemScreen;

    public PhoneHost() throws GeneralSecurityException, ReflectiveOperationException {
        // Clears AsmFactory's static instance by reflection, so the next request makes a new one.
        Field instance = AsmFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The app's own signature uses fixed bytes that differ from the caller's certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.uid = CALLER_UID;
        caller.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(
                com.garletra.android.uaf.asm.implementation.asmcore.AsmEntryTest.CALLER_CERT))};
        shadowOf(app.getPackageManager()).installPackage(caller);
        // Calls made under CALLER_UID resolve to this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, CALLER);
        setUpDevices(app);
        VendorFramework.setPresent(true);
        BleKeyShadow.setUp(app, true, true);
        // A fresh key for each host, shared through the static field with both transport shadows.
        NfcKeyShadow.key = new SecurityKey(false, null);
    }

    /** One enrolled finger, biometrics that can authenticate, the hardware keystore, NFC on. */
    public static void setUpDevices(Application app) {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        sensor.setHasEnrolledFingerprints(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        AndroidKeyStoreProvider.install();
        NfcKeyShadow.switchOn(app);
    }

    /** On the FIDO2 screen: Next, then one of the select screen's choices (a view id). */
    public FidoActivity choose(int choice) throws Exception {
        FidoActivity screen = screen(FidoActivity.class);
        // The phone runs after Next so the select screen's views exist before the choice is
        // clicked.
        screen.findViewById(R.id.btn_start_next).performClick();
        run();
        screen.findViewById(choice).performClick();
        run();
        return screen;
    }

    /** An ASM request through HnAsmService, from one of the caller's binder threads. */
    public CompletableFuture<JsonObject> send(String message) {
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        Intent request = new Intent().putExtra("message", message);
        // A new service instance for every request, bound with the request intent itself.
        UafOperation service = UafOperation.Stub.asInterface(Robolectric.buildService(HnAsmService.class).create().get().onBind(request));
        // Set before the thread starts, so the service sees the call as coming from the caller.
        ShadowBinder.setCallingUid(CALLER_UID);
        // The call runs on its own thread because process may wait for the UI, and the test thread
        // must stay free to run the main looper.
        new Thread(() -> {
            try {
                service.process(request, new UafResponseListener.Stub() {
                    @Override
                    public void onResponse(Intent response) {
                        // The answer's message extra parsed as JSON; a call that throws completes
                        // the future exceptionally instead.
                        answer.complete(JsonParser.parseString(response.getStringExtra("message")).getAsJsonObject());
                    }
                });
            } catch (Exception e) {
                answer.completeExceptionally(e);
            }
        }).start();
        return answer;
    }

    /** A FIDO2 request through the service, from one of the caller's binder threads. */
    public CompletableFuture<Intent> sendFido2(Class<? extends Service> serviceClass, Intent request) {
        CompletableFuture<Intent> answer = new CompletableFuture<>();
        // Each service class is bound once, so later requests reach the same instance and whatever
        // state it keeps.
        FidoOperation service = FidoOperation.Stub.asInterface(services.computeIfAbsent(serviceClass,
                type -> Robolectric.buildService(type).create().get().onBind(new Intent())));
        ShadowBinder.setCallingUid(CALLER_UID);
        new Thread(() -> {
            try {
                service.process(request, new FidoResponseListener.Stub() {
                    @Override
                    public void onResponse(Intent response) {
                        answer.complete(response);
                    }
                });
            } catch (Exception e) {
                answer.completeExceptionally(e);
            }
        }).start();
        return answer;
    }

    /** A cross-platform FIDO2 registration for alice at example.com. */
    public static final String REGISTRATION = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":"
            + "{\"id\":\"dXNlci0x\",\"name\":\"alice\",\"displayName\":\"Alice\"},\"challenge\":\"Y2hhbGxlbmdlLXJlZw\","
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}],\"timeoutSeconds\":60}";

    /** The message of a FIDO2 answer, which must be a success. */
    public JsonObject message(CompletableFuture<Intent> answer) throws Exception {
        Intent intent = answer(answer);
        // A missing status reads as -1, so it also fails.
        if (intent.getIntExtra("status", -1) != 0) {
            throw new AssertionError("status " + intent.getIntExtra("status", -1));
        }
        return JsonParser.parseString(intent.getStringExtra("message")).getAsJsonObject();
    }

    public static String request(String type, int index, String args) {
        // Args are put in raw, and a null leaves the args key out; request("OpenSettings", 0,
        // null) gives
        // {"requestType":"OpenSettings","asmVersion":{"major":1,"minor":1},"authenticatorIndex":0}.
        return "{\"requestType\":\"" + type + "\",\"asmVersion\":{\"major\":1,\"minor\":1},\"authenticatorIndex\":" + index
                + (args == null ? "" : ",\"args\":" + args) + "}";
    }

    /** Lets the phone run until the app has opened a screen of this class, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T screen(Class<T> type) throws Exception {
        // Up to 500 rounds of at least 20 ms real sleep each. Screens that are finishing are
        // skipped, so a closed earlier screen of the same class is never returned.
        for (int i = 0; i < 500; i++) {
            run();
            for (ActivityController<? extends Activity> screen : screens) {
                if (type.isInstance(screen.get()) && !screen.get().isFinishing()) {
                    return (T) screen.get();
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** What the user does (a touch, a face) once a screen waits for it. */
    public void whenAsked(Runnable act) throws Exception {
        // Up to 201 tries; only IllegalStateException, which includes NotYet, is retried, and any
        // other exception propagates at once.
        for (int i = 0; ; i++) {
            try {
                act.run();
                return;
            } catch (IllegalStateException notYet) {
                if (i == 200) {
                    throw notYet;
                }
                run();
            }
        }
    }

    /** The user answers the permissions the screen asks for, as the system's dialog would. */
    public static void answerPermission(Activity screen, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The shadow keeps the last request even after it has been answered, so Activity's own
        // pending flag is what shows that a request is still open.
        if (request == null || !(Boolean) ReflectionHelpers.getField(screen, "mHasCurrentPermissionsRequest")) {
            throw new NotYet("no permission is asked for");
        }
        if (grant) {
            // Granted before the callback, so permission checks inside the callback already see
            // the grant.
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Cleared before the callback, so a new request made from inside it counts as pending.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user answers a system screen the app started for a result; Bluetooth goes on if asked. */
    public static void answerSystemScreen(Activity screen, Intent systemScreen, boolean ok) {
        if (systemScreen == null) {
            throw new NotYet("no system screen is open");
        }
        // Only an accepted enable request turns Bluetooth on; other system screens just return
        // their result.
        if (ok && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(systemScreen.getAction())) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        // Delivered through onActivityResult with no data intent.
        shadowOf(screen).receiveResult(systemScreen, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The texts the shown dialog shows. */
    public String dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Requires that a dialog has been shown; the latest one is read even if another screen is
        // on top.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    /**
     * The latest dialog must be an AlertDialog, and the button is one of DialogInterface's BUTTON
     * constants.
     */
    public void tap(int dialogButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
    }

    public <T> T answer(CompletableFuture<T> answer) throws Exception {
        // Stops early once the future is done; if it is still pending after 1000 rounds, get waits
        // up to 5 s and then throws TimeoutException.
        for (int i = 0; i < 1000 && !answer.isDone(); i++) {
            run();
        }
        return answer.get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** 20 ms of the phone: the main thread runs, screens open and close. */
    public void run() throws InterruptedException {
        // Advances the main looper's clock by 20 ms and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Drains every started intent. Those with no component or another package's component
        // become systemScreen; the app's own are built and set up, which runs create through
        // resume.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) {
                systemScreen = started;
                continue;
            }
            try {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                screens.add(screen);
                screen.setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Iterates over a copy, so finishing screens can be removed and torn down during the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
            }
        }
        // The real sleep gives the binder and radio threads time to move on.
        Thread.sleep(20);
    }

    /** The texts a screen shows. */
    public static String texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Views that are GONE or INVISIBLE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView with text counts, buttons included; empty ones add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Static, so tests can reach the latest dialog without a host.
     */
    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
