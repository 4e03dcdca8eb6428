/*
 * Builds one process-wide AsmApiImpl, holding one UafAuthenticatorCore per registered descriptor,
 * and returns that same instance on every later call after refreshing its authenticators. The
 * static volatile field and the double-checked lock make sure concurrent first calls build it only
 * once.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.content.Context;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.UafAuthenticatorCore;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.DescriptorLoader;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.Logger;

public class AsmFactory {
    private Context context;
    private static volatile AsmApiImpl instance;
    private static final String TAG = "AsmFactory";

    public AsmFactory(Context context)
    {
        this.context = context;
    }
    
    /**
     * callerName reaches initialize only while the instance is first being built. Later callers
     * get the existing authenticators refreshed, not initialized again for them.
     */
    public AsmApiImpl getAsmInstance(String callerName) {
        Logger.i(TAG, "Creating asm instance");
        if (instance == null) {
            synchronized (AsmFactory.class) {
                if (instance == null) {
                Logger.i(TAG, "new");
                    AsmApiImpl created = new AsmApiImpl();
                    DescriptorLoader descriptorLoader = DescriptorLoader.instance(context);
                    for (IAuthenticatorDescriptor descriptor : descriptorLoader.enumerateAndLoadRegisteredDescriptors()) {
                        try {
                            UafAuthenticatorCore authenticator = new UafAuthenticatorCore(descriptor);
                            authenticator.initialize(context, callerName);
                            created.addAuthenticator(authenticator);
                        } catch (ASMException e) {
                            // A descriptor whose authenticator fails to initialize is logged and
                            // left out, so the instance can hold fewer authenticators than there
                            // are descriptors.
                            Logger.e(TAG, "Failed to Instantiate Authenticator for descriptor: " + descriptor.getTitle());
                            Logger.e(TAG, e);
                        }
                    }
                    // Because the instance is published only after the loop, threads reading the
                    // volatile field never see a half-filled authenticator list.
                    instance = created;
                } else {
                Logger.i(TAG, "Refresh");
                    instance.refresh();
                }
            }
        } else {
        Logger.i(TAG, "Refresh");
            instance.refresh();
        }
        return instance;
    }
}
