package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;

import com.garletra.fido2.utils.Json;
import com.garletra.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads registered asm descriptor classes
 */
public class LocalTransportLoader {

    private final Context mCtxApp;
    private String[] mDescriptorClassNames = null;
    private List<AbstractLocalTransport> mDxList;

    private final static String TAG = "LocalTransportLoader";

    /**
     * Constructor
     *
     * @param ctxApp the context of the application
     */
    public LocalTransportLoader(Context ctxApp) {
        this.mCtxApp = ctxApp;
    }

    /**
     * Loads the descriptor class and casts it to a AbstractLocalTransport object.
     * The class must provide a public constructor taking a Context.
     *
     * @param className the classname of the input descriptor as a FQN
     * @param ctxApp    The context of the registered application
     * @return the object of the successfully loaded Descriptor class
     */
    private AbstractLocalTransport loadDescriptor(String className, Context ctxApp) {
        Logger.d(TAG, "loadDescriptor(" + className + ")");
        AbstractLocalTransport d = null;
        Class<? extends AbstractLocalTransport> asmClass;
        Constructor<? extends AbstractLocalTransport> asmConstructor;
        // Any failure is logged and yields null. This includes a class that is not an
        // AbstractLocalTransport (asSubclass throws) and one with no public (Context) constructor.
        try {
            asmClass = (Class<? extends AbstractLocalTransport>) Class.forName(className)
                    .asSubclass(AbstractLocalTransport.class);
            asmConstructor = asmClass.getConstructor(Context.class);
            d = asmConstructor.newInstance(ctxApp);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to load Descriptor with class Name: " + className);
            Logger.e(TAG, e.toString());
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Reads the raw resource asmdescriptors and parses it's content into the attribute mDescriptorClassNames
     */
    private void loadDxClassNamesFromJSON() {
        // Looked up by name in the app's package. If the raw resource asmdescriptors is absent,
        // the id is 0 and openRawResource throws.
        int id = mCtxApp.getResources().getIdentifier("asmdescriptors", "raw", mCtxApp.getPackageName());
        Logger.d(TAG, "Package name is " + mCtxApp.getPackageName());
        String idxClassJson = readRawTextFile(mCtxApp, id);
        Logger.d(TAG, "raw:" + idxClassJson);
        LocalTransportClassList classList = Json.fromJson(idxClassJson, LocalTransportClassList.class);
        // Copied so that mDescriptorClassNames does not share the parsed array.
        mDescriptorClassNames = classList.getFido2localclass().clone();
        Logger.d(TAG, "Registered descriptor class names count: " + mDescriptorClassNames.length);
    }

    /**
     * Iterates over all descriptor class names and tries to load them
     */
    private void loadRegisteredDescriptors() {
        AbstractLocalTransport d;
        // Order follows the JSON list. Classes that fail to load are skipped, so the result may be
        // shorter than the list or empty.
        for (int i = 0; i < mDescriptorClassNames.length; i++) {
            d = loadDescriptor(mDescriptorClassNames[i], mCtxApp);
            if (d != null) {
                mDxList.add(d);
            } else {
                Logger.w(TAG, "Loading of " + mDescriptorClassNames[i] + " class failed.");
            }
        }
    }

    /**
     * Reads a text file from the res/raw directory of the Android app and
     * returns a converted string representing the contents of that file.
     *
     * @param context       the Application's context, to reference the app's resources
     * @param descriptorRaw the resource id of the raw file
     * @return the content of the input json file as a String
     */
    private String readRawTextFile(Context context, int descriptorRaw) {
        InputStream inputStream = context.getResources().openRawResource(descriptorRaw);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try (buf) {
            while ((line = buf.readLine()) != null) {
                // Every line, the last included, is followed by a newline. An IOException makes
                // the whole result null.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        Logger.d(TAG, "readRawTextFile: " + text);
        return text.toString();
    }

    /**
     * Scans all registered AbstractLocalTransport classes and tries to load them.
     *
     * @return the list of successfully loaded transports
     */
    public List<AbstractLocalTransport> enumerateAndLoadRegisteredDescriptors() {

        // The same list instance is reused, so a list returned by an earlier call is cleared and
        // refilled.
        if (mDxList != null) {
            mDxList.clear();
        } else {
            mDxList = new ArrayList<>();
        }
        // Names must be read first, because loadRegisteredDescriptors iterates
        // mDescriptorClassNames.
        loadDxClassNamesFromJSON();
        loadRegisteredDescriptors();
        return mDxList;
    }

}
