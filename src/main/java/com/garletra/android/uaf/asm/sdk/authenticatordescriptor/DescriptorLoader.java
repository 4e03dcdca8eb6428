/*
 * Reads a JSON list of descriptor class names from a raw resource and builds each descriptor by
 * reflection. A descriptor that fails is skipped, so one bad entry doesn't stop the rest. Matchers
 * are built the same way, but a failure there throws an ASMException.
 */
package com.garletra.android.uaf.asm.sdk.authenticatordescriptor;

import android.content.Context;

import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the authenticator descriptors named under "descriptorclass" in the raw resource
 * asmdescriptors. Each class, and each matcher, is made through its public (Context) constructor.
 */
public class DescriptorLoader {

    private static final String TAG = "DescriptorLoader";
    private final Context mCtxApp;

    public DescriptorLoader(Context ctxApp) {
        this.mCtxApp = ctxApp;
    }

    public static DescriptorLoader instance(Context context) {
        // Builds a new loader on every call; nothing is cached between calls.
        return new DescriptorLoader(context);
    }

    /**
     * Descriptors that fail to load are logged and left out, so the list may be empty.
     */
    public List<IAuthenticatorDescriptor> enumerateAndLoadRegisteredDescriptors() {
        List<IAuthenticatorDescriptor> descriptors = new ArrayList<>();
        // The resource is looked up by name at run time, so it must exist in the app's own
        // package.
        int id = mCtxApp.getResources().getIdentifier("asmdescriptors", "raw", mCtxApp.getPackageName());
        DescriptorClassList classList;
        try (InputStreamReader raw = new InputStreamReader(mCtxApp.getResources().openRawResource(id), StandardCharsets.UTF_8)) {
            classList = new Gson().fromJson(raw, DescriptorClassList.class);
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked as Gson's JsonIOException, so this method
            // declares no checked exceptions.
            throw new JsonIOException(e);
        }
        for (String className : classList.getDescriptorclass()) {
            try {
                // asSubclass rejects a class that doesn't implement IAuthenticatorDescriptor.
                // getConstructor needs a public constructor that takes exactly a Context.
                descriptors.add(Class.forName(className).asSubclass(IAuthenticatorDescriptor.class)
                        .getConstructor(Context.class).newInstance(mCtxApp));
            } catch (Exception | LinkageError e) {
                // LinkageError is caught too, so a class that is missing or fails its static
                // initialization is skipped like any other failure.
                Logger.e(TAG, "Failed to load descriptor " + className + ": " + e);
            }
        }
        return descriptors;
    }

    /**
     * The matcher UI of a descriptor. It is never null: a matcher that can't be made fails the
     * authenticator's initialization.
     */
    public static IMatcher loadAuthenticatorUIFromClassName(Class<? extends IMatcher> matcherClass, Context context)
            throws ASMException {
        try {
            // Any reflective failure, including an exception thrown by the constructor itself,
            // becomes an ASMException.
            return matcherClass.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            Logger.e(TAG, e);
            throw new ASMException(ASMError.Error.FAILURE, "Failed to load matcher " + matcherClass.getName());
        }
    }
}
