package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fido.aidl.UafOperation;
import fido.aidl.UafResponseListener;

/**
 * The Android host's part, for one scenario file (README): installs the calling app, reaches the
 * component named in the scenario, does what the user and the devices do, and prints what opens
 * and what comes back. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final int CALLER_UID = 10123;
    private static final long QUIET_MS = 300;
    private static final long END_MS = 15000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Object, String> shownTexts = new HashMap<>();
    private ActivityController<? extends Activity> entry;
    private Intent listenerGot;

    @Test
    public void run() throws Exception {
        JsonObject scenario;
        try (FileReader reader = new FileReader(System.getProperty("scenario"))) {
            scenario = JsonParser.parseReader(reader).getAsJsonObject();
        }
        installCaller(scenario.getAsJsonObject("caller"));
        if (scenario.has("activity")) {
            startActivity(scenario.getAsJsonObject("activity"));
        } else {
            bindService(scenario.getAsJsonObject("service"));
        }
        if (scenario.has("steps")) {
            for (JsonElement step : scenario.getAsJsonArray("steps")) {
                pump(QUIET_MS);
                act(step.getAsJsonObject());
            }
        }
        pump(END_MS);
        printAnswer();
    }

    /** What the user or a device does. */
    private void act(JsonObject step) throws Exception {
        String action = step.get("do").getAsString();
        System.out.println("> " + step);
        switch (action) {
            case "wait":
                pump(step.get("ms").getAsLong());
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private void installCaller(JsonObject caller) {
        PackageInfo info = new PackageInfo();
        info.packageName = caller.get("package").getAsString();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = CALLER_UID;
        info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(caller.get("certificate").getAsString()))};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, info.packageName);
    }

    private Intent intentOf(JsonObject component) {
        Intent intent = new Intent();
        intent.setClassName(app, component.get("class").getAsString());
        if (component.has("action")) {
            intent.setAction(component.get("action").getAsString());
        }
        if (component.has("extras")) {
            for (Map.Entry<String, JsonElement> extra : component.getAsJsonObject("extras").entrySet()) {
                JsonElement value = extra.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    intent.putExtra(extra.getKey(), value.getAsInt());
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    intent.putExtra(extra.getKey(), value.getAsBoolean());
                } else {
                    intent.putExtra(extra.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return intent;
    }

    /** Started for a result by the calling app. */
    private void startActivity(JsonObject component) throws Exception {
        Intent intent = intentOf(component);
        String callerPackage = app.getPackageManager().getPackagesForUid(CALLER_UID)[0];
        entry = Robolectric.buildActivity(activityClass(intent), intent);
        shadowOf(entry.get()).setCallingActivity(new ComponentName(callerPackage, callerPackage + ".Main"));
        open(entry);
    }

    /** Bound by the calling app, called from one of its binder threads. */
    private void bindService(JsonObject component) throws Exception {
        Intent intent = intentOf(component);
        android.app.Service service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().get();
        IBinder binder = service.onBind(intent);
        ShadowBinder.setCallingUid(CALLER_UID);
        UafResponseListener listener = new UafResponseListener.Stub() {
            @Override
            public void onResponse(Intent response) {
                listenerGot = response;
            }
        };
        Thread binderThread = new Thread(() -> {
            try {
                UafOperation.Stub.asInterface(binder).process(intent, listener);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        });
        binderThread.start();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void open(ActivityController<? extends Activity> controller) {
        System.out.println("screen opens: " + controller.get().getClass().getName());
        screens.add(controller);
        controller.setup();
    }

    /** Lets the main thread and the app's threads run for ms of real time, or until the answer. */
    private void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !answered()) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
                    started = shadowOf(app).getNextStartedActivity()) {
                open(Robolectric.buildActivity(activityClass(started), started));
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screens.remove(screen);
                    System.out.println("screen closes: " + screen.get().getClass().getName());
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
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean answered() {
        return listenerGot != null || (entry != null && entry.get().isFinishing());
    }

    private void printTexts(Object owner, View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        String shown = String.join(" | ", texts);
        if (!shown.equals(shownTexts.put(owner, shown))) {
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
                texts.add("[" + list.getAdapter().getItem(i) + "]");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void printAnswer() {
        if (listenerGot != null) {
            System.out.println("listener got:" + extras(listenerGot));
        } else if (entry != null && entry.get().isFinishing()) {
            int code = shadowOf(entry.get()).getResultCode();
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
                out.append("\n  ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return out.toString();
    }
}
