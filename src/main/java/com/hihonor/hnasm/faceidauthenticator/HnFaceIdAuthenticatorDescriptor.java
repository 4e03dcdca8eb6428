package com.hihonor.hnasm.faceidauthenticator;

import android.content.Context;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.hihonor.hnasm.R;

/**
 * Describes IDs for the ASM Core and stores pointers to callback interfaces.
 */
public class HnFaceIdAuthenticatorDescriptor implements IAuthenticatorDescriptor {
    /**
     * The kernel is built once in the constructor and the same instance is returned on every call
     * to getAuthenticatorKernel.
     */
    private IAuthenticatorKernel authenticatorKernel;
    private IAuthenticatorDescriptor.AAIDInfo aaidInfo;

    /**
     * Stores the AAID of the authenticator module and a pointer to the main callback interface for ASM Core.
     *
     * @param context The context of the activity being used
     */
    public HnFaceIdAuthenticatorDescriptor(Context context) {
        // Both the current and the old AAID live in this one AAIDInfo, which getAAIDInfo hands
        // out.
        aaidInfo = new AAIDInfo();
        aaidInfo.aaid = "0081#0002";
        aaidInfo.oldAaid = "001B#0002";
        authenticatorKernel = new HnFaceIdAuthenticatorKernel(context);
    }

    /**
     * Retrieves the AAID info of the authenticator.
     *
     * @return The current and old AAID of the authenticator
     */
    @Override
    public AAIDInfo getAAIDInfo() {
        // The same AAIDInfo instance is returned each time, so a caller that changes its fields
        // changes what every later caller sees.
        return aaidInfo;
    }

    /**
     * Retrieves the AuthenticatorKernel pointer to the interface used to call back to ASM Core.
     *
     * @return The AuthenticatorKernel pointer of the module authenticator
     */
    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        return authenticatorKernel;
    }

    /**
     * Retrieves the Matcher pointer that describes the matcher functions.
     *
     * @return The matcher pointer of the module authenticator
     */
    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        // The class, not an instance, is returned; HnFaceIdMatcher's only constructor takes a
        // Context, so whoever creates it has to supply one.
        return HnFaceIdMatcher.class;
    }

    /**
     * This data needs to be filled out by the vendor of the authenticator module to allow a FIDO server to determine
     * which kind of authenticator is sending the request.
     *
     * @return A UAFDescriptor object superclass
     */
    @Override
    public IAuthenticatorDescriptor.IUAFDescriptor getUAFDescriptor() {
        // A new UafDescriptor is built on every call; all its values are constants, so any two
        // instances report the same metadata.
        return new UafDescriptor();
    }

    /**
     * Returns the description from resources.
     *
     * @return A resource int
     */
    @Override
    public int getDescription() {
        return R.string.my_description;
    }

    /**
     * Returns the icon from resources.
     *
     * @return A resource int
     */
    @Override
    public int getIcon() {
        return R.drawable.my_launcher_icon;
    }

    /**
     * Returns the title from resources.
     *
     * @return A resource int
     */
    @Override
    public int getTitle() {
        return R.string.my_title;
    }

    /**
     * Allows the ASM Core and other ASM code to check if the authenticator has a settings activity or not.
     *
     * @return Returns true or false hasSettings boolean
     */
    @Override
    public boolean hasSettings() {
        // No settings activity is offered for this authenticator.
        return false;
    }

    @Override
    public boolean isTransactionShownByAuthUI() {
        // Always true for this authenticator.
        return true;
    }

    /**
     * This class is used to contain authenticator metadata. Used by the {@code Asm}, it can be queried by a server in
     * the Discovery response.
     */
    public static class UafDescriptor implements IAuthenticatorDescriptor.IUAFDescriptor {
        /**
         * Builds a UafDescriptor object.
         */
        public UafDescriptor() {
        }

        /**
         * Returns the AttachmentHint so the authenticator will be correctly reported to the FIDO server.
         *
         * @return The AttachmentHint long value
         */
        @Override
        public long getAttachmentHint() {
            return 1L;
        }

        /**
         * Returns the TC display of the authenticator.
         *
         * @return The TC display short
         */
        @Override
        public short getTcDisplay() {
            return 1;
        }

        /**
         * Returns the TDisplayContentType of the authenticator.
         *
         * @return The TDisplayContentType String
         */
        @Override
        public String getTcDisplayContentType() {
            // Content type reported alongside the TC display value above.
            return "text/plain";
        }

        /**
         * Get user verification.
         *
         * @return The user verification long
         */
        @Override
        public long getUserVerification() {
            return 16L;
        }

        /**
         * Check if authenticator is roaming.
         *
         * @return True if the authenticator is roaming
         */
        @Override
        public boolean isRoamingAuthenticator() {
            return false;
        }

        /**
         * Checks if authenticator is secondFactorOnly.
         *
         * @return True if the authenticator is secondFactorOnly
         */
        @Override
        public boolean isSecondFactorOnly() {
            return false;
        }
    }
}
