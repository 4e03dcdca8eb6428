/*
 * Drives one JSON scenario through the app on a Robolectric phone and prints what happens. run
 * reads the file, overrides system properties, then sets up signing, biometrics, the vendor
 * framework, Bluetooth, the NFC key and the calling package before handing each request to
 * runRequest. A request either starts an exported activity or binds an exported service and calls
 * it from its own thread; its steps then act as the user or a device, retried while
 * PhoneHost.NotYet says the thing is not ready. pump is the shared loop that advances the main
 * looper, opens started screens, drops finished ones and prints changed texts until an answer
 * comes. Each answer is kept in lastAnswer, so a later request's extras can refer to its message
 * JSON.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.android.facerecognition.FaceRecognizeManager;

import key.SecurityKey;
import phone.VendorFramework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fido.aidl.FidoOperation;
import fido.aidl.FidoResponseListener;
import fido.aidl.UafOperation;
import fido.aidl.UafResponseListener;

/**
 * The Android host's part, for one scenario file (README): installs the calling app, reaches the
 * component named in each request of the scenario where the manifest exports it, does what the
 * user and the devices do, and prints what opens and what comes back. It asserts nothing and is
 * not one of the tests.
 * The phone has a fingerprint sensor with one enrolled finger and a camera with one enrolled face.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcKeyShadow.class, BleKeyShadow.class, UsbKeyShadow.class, UsbKeyShadow.PermissionShadow.class})
public class StartRunner {
    // The uid the calling package is installed under; binder calls are made to report it.
    private static final int CALLER_UID = PhoneHost.CALLER_UID;
    // Settling pause between steps and after the answer; pump runs it as ticks of TICK_MS, so
    // about 15 ticks.
    private static final long QUIET_MS = 300;
    // Longest wait for an answer after the last step; pump returns earlier as soon as answered()
    // is true.
    private static final long END_MS = 15000;
    private static final long TICK_MS = 20;
    // A step that keeps throwing NotYet is tried this many times with a QUIET_MS pump between
    // tries, so it gets roughly 9 seconds of pumping before the NotYet ends the run.
    private static final int RETRIES = 30;
    /** this app's signing certificate */
    private static final String APP_CERTIFICATE = "MIIBfjCCASWgAwIBAgIUM8Dk59cNWJFMi9APG8KgOsU2rjgwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJaG5hc20tYXBwMCAXDTI2MTIxNDIzMzUwNloYDzIxMjYxMTIwMjMzNTA2WjAUMRIwEAYDVQQDDAlobmFzbS1hcHAwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQvfLikUvOjbG74HMJ0FxHxUt1u8m6/foVxPpfCCiMPf4mgMv8HY21LsM5ZcHqeCVmpfjGMT5MuOmaf9yOfnsVXo1MwUTAdBgNVHQ4EFgQUXMmdnSFtdWgOBYGxSXkLV0uKXicwHwYDVR0jBBgwFoAUXMmdnSFtdWgOBYGxSXkLV0uKXicwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiBsDhUm2c/Z1omPzCEwNILBUbzm90EaraFMf260l58TqAIgSnw6FwiWLNd7aAv47yB9/yNJdblFNxfscwTvWr7G1Yw=";

    private final Application app = RuntimeEnvironment.getApplication();
    // Activities opened in order; the last one is the top screen. pump removes a screen once it is
    // finishing.
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // The last text printed for each screen or dialog, so printTexts prints only changes.
    private final Map<Object, String> shownTexts = new HashMap<>();
    // Controller of the activity the current request started; it stays null for service requests.
    private ActivityController<? extends Activity> entry;
    // Set from the binder thread's listener and polled by answered() on the test thread.
    private Intent listenerGot;
    // Unlike entry and listenerGot, this is not reset per request, so fromLastAnswer can read an
    // earlier request's answer.
    private Intent lastAnswer;
    // The latest intent for a screen outside this app; the "permission" and "answer" steps clear
    // it.
    private Intent systemScreen;

    @Test
    public void run() throws Exception {
        JsonObject scenario;
        // The scenario path comes from the "scenario" system property of the test JVM.
        try (FileReader reader = new FileReader(System.getProperty("scenario"))) {
            scenario = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Properties are overridden before anything else is set up, so everything that follows
        // sees the scenario's values.
        if (scenario.has("properties")) {
            for (Map.Entry<String, JsonElement> property : scenario.getAsJsonObject("properties").entrySet()) {
                ShadowSystemProperties.override(property.getKey(), property.getValue().getAsString());
            }
        }
        setUpPhone();
        // a phone without the vendor framework, when the scenario says so
        VendorFramework.setPresent(!scenario.has("vendorFramework") || scenario.get("vendorFramework").getAsBoolean());
        // A missing "bluetooth" object, or a missing field in it, means Bluetooth is on and
        // permitted.
        JsonObject bluetooth = scenario.has("bluetooth") ? scenario.getAsJsonObject("bluetooth") : new JsonObject();
        BleKeyShadow.setUp(app, !bluetooth.has("on") || bluetooth.get("on").getAsBoolean(),
                !bluetooth.has("permitted") || bluetooth.get("permitted").getAsBoolean());
        // Without "securityKey" the key supports more than U2F and has no PIN (null).
        JsonObject key = scenario.has("securityKey") ? scenario.getAsJsonObject("securityKey") : new JsonObject();
        NfcKeyShadow.key = new SecurityKey(key.has("u2fOnly") && key.get("u2fOnly").getAsBoolean(),
                key.has("pin") ? key.get("pin").getAsString() : null);
        // The caller is installed before any request, since startActivity looks its package up by
        // CALLER_UID.
        installCaller(scenario.getAsJsonObject("caller"));
        // A scenario without "requests" is itself the single request.
        if (!scenario.has("requests")) {
            runRequest(scenario);
            return;
        }
        for (JsonElement request : scenario.getAsJsonArray("requests")) {
            runRequest(request.getAsJsonObject());
        }
    }

    private void runRequest(JsonObject request) throws Exception {
        // Per-request answer state is cleared; lastAnswer survives for the next request's
        // references.
        entry = null;
        listenerGot = null;
        System.out.println("== request");
        // A request without "activity" is treated as a service request; if "service" is missing
        // too, intentOf gets null and throws.
        boolean reached = request.has("activity") ? startActivity(request.getAsJsonObject("activity"))
                : bindService(request.getAsJsonObject("service"));
        // A refused component has already printed its reason; the request ends with no steps and
        // no answer.
        if (!reached) {
            return;
        }
        if (request.has("steps")) {
            for (JsonElement step : request.getAsJsonArray("steps")) {
                // Each step first lets the effects of the previous one settle; pump returns early
                // once the answer is in.
                pump(QUIET_MS);
                System.out.println("> " + step);
                // what the step needs (a sensor waiting, a view to click) may still be on its way;
                // what the app's own code throws ends the run, as a crash would
                for (int tries = 1; ; tries++) {
                    try {
                        act(step.getAsJsonObject());
                        break;
                    } catch (PhoneHost.NotYet e) {
                        if (tries == RETRIES) {
                            throw e;
                        }
                        pump(QUIET_MS);
                    }
                }
            }
        }
        // An activity started without a caller has no calling activity and no result to wait for,
        // so only a short pump follows. Service requests have a null entry and go on to wait.
        if (entry != null && entry.get().getCallingActivity() == null) {
            pump(QUIET_MS);
            System.out.println("(started, not for a result)");
            return;
        }
        // Waits up to END_MS for the listener or for the entry screen to finish, then reports
        // whichever came.
        pump(END_MS);
        printAnswer();
        pump(QUIET_MS);
    }

    /** This app, signed, and the phone's biometrics. */
    private void setUpPhone() {
        // Replaces this app's own signatures with the single certificate in APP_CERTIFICATE,
        // decoded from Base64.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.getDecoder().decode(APP_CERTIFICATE))};
        PhoneHost.setUpDevices(app);
    }

    /** What the user or a device does. */
    private void act(JsonObject step) throws Exception {
        // The "do" field picks the action; an unknown one throws UnsupportedOperationException,
        // which is not retried.
        String action = step.get("do").getAsString();
        switch (action) {
            case "wait":
                pump(step.get("ms").getAsLong());
                break;
            case "touch":
                ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
                // Robolectric keeps the waiting authentication callback in this static field, read
                // by reflection; null means nothing has called authenticate yet, so the retry loop
                // waits.
                if (ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback") == null) {
                    throw new PhoneHost.NotYet("no fingerprint authentication is running");
                }
                if (step.get("match").getAsBoolean()) {
                    sensor.authenticationSucceeds();
                } else {
                    sensor.authenticationFails();
                }
                break;
            case "face":
                // The same check for face authentication, through FaceRecognizeManager's static
                // "authenticating" field.
                if (ReflectionHelpers.getStaticField(FaceRecognizeManager.class, "authenticating") == null) {
                    throw new PhoneHost.NotYet("no face authentication is running");
                }
                FaceRecognizeManager.showFace(step.get("match").getAsBoolean());
                break;
            case "click":
                if (step.has("id")) {
                    clickId(step.get("id").getAsString());
                } else {
                    click(step.get("text").getAsString());
                }
                break;
            case "nfc":
                NfcKeyShadow.tap(app);
                break;
            case "advertise":
                BleKeyShadow.advertise();
                break;
            case "bond":
                BleKeyShadow.bond(app);
                break;
            case "permission":
                // Answered on the topmost screen; with no screen open, the list lookup throws.
                // systemScreen is cleared after either kind of answer, so a later "answer" step
                // cannot reuse it.
                PhoneHost.answerPermission(screens.get(screens.size() - 1).get(), step.get("grant").getAsBoolean());
                systemScreen = null;
                break;
            case "answer":
                PhoneHost.answerSystemScreen(screens.get(screens.size() - 1).get(), systemScreen, step.get("ok").getAsBoolean());
                systemScreen = null;
                break;
            case "plug":
                UsbKeyShadow.plug(app, !step.has("permitted") || step.get("permitted").getAsBoolean());
                break;
            case "usbPermission":
                UsbKeyShadow.answer(app, step.get("grant").getAsBoolean());
                break;
            case "type":
                typeInto(step.get("id").getAsString(), step.get("text").getAsString());
                break;
            case "back":
                // Back goes to the latest dialog only when it is showing and owned by the top
                // screen; otherwise the top activity handles it.
                Activity top = screens.get(screens.size() - 1).get();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == top) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "timeout":
                // Moves the main looper's clock ahead at once with no real-time wait, so started
                // activities and finished screens are handled only by the next pump. "wait", by
                // contrast, pumps in real time and may stop early on an answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.get("ms").getAsLong()));
                break;
            default:
                throw new UnsupportedOperationException("unknown action " + action);
        }
    }

    /** Taps the visible view, or list item, with this text in the dialogs and on the screens. */
    private void click(String text) {
        List<View> roots = new ArrayList<>();
        // Each showing dialog is inserted at index 0, which reverses their list order and puts all
        // dialogs ahead of the screens.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        // Screens are searched oldest first, unlike viewWithId, which starts at the top screen.
        for (ActivityController<? extends Activity> screen : screens) {
            roots.add(screen.get().getWindow().getDecorView());
        }
        for (View root : roots) {
            if (click(root, text)) {
                return;
            }
        }
        // Thrown as NotYet so the step is retried while the text may still appear.
        throw new PhoneHost.NotYet("nothing to click shows \"" + text + "\"");
    }

    private static boolean click(View view, String text) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A row matches on the joined texts from row(); a row showing "Key" and "NFC" matches "Key
        // NFC". The list's own children are not searched, and if no row matches, the method
        // returns false.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(row(list, i))) {
                    return list.performItemClick(list, i, list.getAdapter().getItemId(i));
                }
            }
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // the tap lands on the view or on the nearest one around it that takes taps
            for (View target = view; ; target = (View) target.getParent()) {
                // Climbs until a view has a click listener or has no View parent, meaning the
                // window root. If performClick returns false, the search goes on with the next
                // root.
                if (target.hasOnClickListeners() || !(target.getParent() instanceof View)) {
                    return target.performClick();
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view with this resource id on the top screen or dialog. */
    private void clickId(String name) {
        // Throws NotYet through viewWithId when no shown view has the id, so the click is retried.
        viewWithId(name).performClick();
    }

    // The view must be a TextView such as an EditText, or the cast fails; the text is set
    // directly, with no key events.
    private void typeInto(String name, String text) {
        ((TextView) viewWithId(name)).setText(text);
    }

    private View viewWithId(String name) {
        // Ids are resolved by name among this app's resources.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Dialogs come first, then screens from the top down; isShown also requires every ancestor
        // to be visible.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (view != null && view.isShown()) {
                return view;
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            View view = screens.get(i).get().findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new PhoneHost.NotYet("no view shows with id " + name);
    }

    private void installCaller(JsonObject caller) {
        PackageInfo info = new PackageInfo();
        info.packageName = caller.get("package").getAsString();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package is tied to CALLER_UID both in its ApplicationInfo and through
        // setPackagesForUid, so lookups by uid find it.
        info.applicationInfo.uid = CALLER_UID;
        // The scenario gives the caller's certificate as Base64, which becomes its only signature.
        info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(caller.get("certificate").getAsString()))};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, info.packageName);
    }

    private Intent intentOf(JsonObject component) {
        Intent intent = new Intent();
        // The class is looked up within this app's package.
        intent.setClassName(app, component.get("class").getAsString());
        if (component.has("action")) {
            intent.setAction(component.get("action").getAsString());
        }
        if (component.has("extras")) {
            for (Map.Entry<String, JsonElement> extra : component.getAsJsonObject("extras").entrySet()) {
                JsonElement value = extra.getValue();
                // Every JSON number becomes an int extra, never a long or double.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    intent.putExtra(extra.getKey(), value.getAsInt());
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    intent.putExtra(extra.getKey(), value.getAsBoolean());
                } else {
                    // Strings, and objects or arrays as their JSON text, go through
                    // fromLastAnswer, so a reference inside an object is substituted too.
                    intent.putExtra(extra.getKey(), fromLastAnswer(value.isJsonPrimitive() ? value.getAsString() : value.toString()));
                }
            }
        }
        return intent;
    }

    /**
     * The calling app's use of what it got before: "${a.b.0}" stands for that value of the last
     * answer's message JSON.
     */
    private String fromLastAnswer(String text) {
        // Group 1 is the text between "${" and the next "}"; it is a dot-separated path where
        // numbers index arrays.
        Matcher reference = Pattern.compile("\\$\\{([^}]*)}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (reference.find()) {
            // Parsed again for each reference, and only when one is found; a reference therefore
            // needs an earlier answer with a "message" string extra. Text without "${" never
            // touches lastAnswer.
            JsonElement value = JsonParser.parseString(lastAnswer.getStringExtra("message"));
            for (String name : reference.group(1).split("\\.")) {
                // With message {"a":{"b":["x","y"]}}, "id=${a.b.1}" walks a, then b, then element
                // 1 and becomes "id=y"; the path must end at a primitive.
                value = value.isJsonArray() ? value.getAsJsonArray().get(Integer.parseInt(name)) : value.getAsJsonObject().get(name);
            }
            // quoteReplacement keeps any "$" or "\" in the value literal.
            reference.appendReplacement(out, Matcher.quoteReplacement(value.getAsString()));
        }
        return reference.appendTail(out).toString();
    }

    /** The system lets the calling app reach only what the app's manifest exports. */
    private boolean exported(ComponentInfo component) {
        // The printed reason is the only output of a refused request.
        if (!component.exported) {
            System.out.println("refused: " + component.name + " is not exported");
        }
        return component.exported;
    }

    /** Started for a result by the calling app, unless "forResult" is false; false when the system refuses. */
    private boolean startActivity(JsonObject component) throws Exception {
        Intent intent = intentOf(component);
        if (!exported(app.getPackageManager().getActivityInfo(intent.getComponent(), 0))) {
            return false;
        }
        // The first package for CALLER_UID, which is the one installCaller set.
        String callerPackage = app.getPackageManager().getPackagesForUid(CALLER_UID)[0];
        entry = Robolectric.buildActivity(activityClass(intent), intent);
        // The calling activity is what runRequest checks later; with "forResult" false it stays
        // null and the run does not wait for a result.
        if (!component.has("forResult") || component.get("forResult").getAsBoolean()) {
            shadowOf(entry.get()).setCallingActivity(new ComponentName(callerPackage, callerPackage + ".Main"));
        }
        open(entry);
        return true;
    }

    /** Bound by the calling app, called from one of its binder threads; false when the system refuses. */
    private boolean bindService(JsonObject component) throws Exception {
        Intent intent = intentOf(component);
        if (!exported(app.getPackageManager().getServiceInfo(intent.getComponent(), 0))) {
            return false;
        }
        // The service is created directly and onBind is called on the test thread.
        android.app.Service service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().get();
        IBinder binder = service.onBind(intent);
        // Set before the call so Binder.getCallingUid inside the service reports the caller's uid.
        ShadowBinder.setCallingUid(CALLER_UID);
        // The call runs on its own thread so that, if the service blocks, the test thread can
        // still pump the main looper and carry out steps; the answer arrives through listenerGot.
        Thread binderThread = new Thread(() -> {
            try {
                // The descriptor picks the UAF interface; any other binder is treated as a
                // FidoOperation.
                if ("fido.aidl.UafOperation".equals(binder.getInterfaceDescriptor())) {
                    UafOperation.Stub.asInterface(binder).process(intent, new UafResponseListener.Stub() {
                        @Override
                        public void onResponse(Intent response) {
                            listenerGot = response;
                        }
                    });
                } else {
                    FidoOperation.Stub.asInterface(binder).process(intent, new FidoResponseListener.Stub() {
                        @Override
                        public void onResponse(Intent response) {
                            listenerGot = response;
                        }
                    });
                }
            } catch (Exception e) {
                // A failed call is only printed, and the request then waits out END_MS without an
                // answer.
                e.printStackTrace(System.out);
            }
        });
        binderThread.start();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The class is not checked here; a class that is not an Activity fails when it is built.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void open(ActivityController<? extends Activity> controller) {
        System.out.println("screen opens: " + controller.get().getClass().getName());
        // Added before setup, so the screen is already tracked while it is created.
        screens.add(controller);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist for printing and clicks.
        controller.setup();
    }

    /** Lets the main thread and the app's threads run for ms, or until the answer. */
    private void pump(long ms) throws Exception {
        // Wall-clock bound; after the loop, the looper is idled once more even when ms is 0 or the
        // answer is already in.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !answered()) {
            // the phone's clock goes on with the host's
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            // Drains every activity started since the last tick; of several outside screens, only
            // the last is kept in systemScreen.
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
                    started = shadowOf(app).getNextStartedActivity()) {
                if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) {
                    // a screen of the system or of another app, which the steps answer
                    System.out.println("system screen: " + (started.getAction() != null ? started.getAction() : started.getComponent()));
                    systemScreen = started;
                } else {
                    open(Robolectric.buildActivity(activityClass(started), started));
                }
            }
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                    started = shadowOf(app).getNextStartedService()) {
                System.out.println("service starts: " + started.getComponent().getClassName());
                // Each started service is created and given one start command with flags 0 and
                // start id 1.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            }
            // Iterates over a copy because finishing screens are removed inside the loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screens.remove(screen);
                    System.out.println("screen closes: " + screen.get().getClass().getName());
                    // The finishing entry is not destroyed, so printAnswer can still read its
                    // result code and intent.
                    if (screen != entry) {
                        screen.pause().stop().destroy();
                    }
                } else {
                    printTexts(screen.get(), screen.get().getWindow().getDecorView());
                }
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    printTexts(dialog, dialog.getWindow().getDecorView());
                }
            }
            // Real-time sleep that keeps the phone clock in step with the host's and gives the
            // binder thread time to run.
            Thread.sleep(TICK_MS);
        }
        // Runs whatever is still queued at the looper's current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean answered() {
        // Service requests answer only through the listener, since their entry is null.
        return listenerGot != null || (entry != null && entry.get().isFinishing());
    }

    private void printTexts(Object owner, View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        String shown = String.join(" | ", texts);
        // put returns the previous text, so a screen still showing "A | B" prints nothing. An
        // empty text is stored but not printed, so the same text printed again once it reappears.
        if (!shown.equals(shownTexts.put(owner, shown)) && !shown.isEmpty()) {
            String kind = owner instanceof Dialog ? "dialog" : owner.getClass().getSimpleName();
            System.out.println("  " + kind + " shows: " + shown);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter row becomes one bracketed entry, such as "[Key NFC]", and the rows'
                // own children are not visited again.
                texts.add("[" + row(list, i) + "]");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** What a list's row shows. */
    private static String row(AdapterView<?> list, int position) {
        List<String> texts = new ArrayList<>();
        // getView with a null convertView builds a fresh row view, not the one on screen.
        collectTexts(list.getAdapter().getView(position, null, list), texts);
        return String.join(" ", texts);
    }

    private void printAnswer() {
        // A listener answer takes precedence over an activity result. Without any answer,
        // lastAnswer keeps the previous one.
        if (listenerGot != null) {
            lastAnswer = listenerGot;
            System.out.println("listener got:" + extras(listenerGot));
        } else if (entry != null && entry.get().isFinishing()) {
            int code = shadowOf(entry.get()).getResultCode();
            lastAnswer = shadowOf(entry.get()).getResultIntent();
            // Codes other than OK and CANCELED print as numbers; RESULT_FIRST_USER, for example,
            // prints "1".
            System.out.println("result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code))
                    + extras(shadowOf(entry.get()).getResultIntent()));
        } else {
            System.out.println("no answer within " + END_MS + " ms");
        }
    }

    private static String extras(Intent intent) {
        StringBuilder out = new StringBuilder();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // long values, like an icon's data URI, are shortened
                String value = String.valueOf(extras.get(key)).replaceAll("\"([^\"]{60})[^\"]{940,}\"", "\"$1...\"");
                out.append("\n  ").append(key).append(" = ").append(value);
            }
        }
        return out.toString();
    }
}
