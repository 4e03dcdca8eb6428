/*
 * Describes an authenticator through one interface: its AAID identity and certificates, its UAF
 * descriptor flags, display values, whether it has settings, the kernel that processes its
 * requests and the matcher class it uses.
 */
package com.garletra.android.uaf.asm.sdk.authenticatordescriptor;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;

import java.util.ArrayList;

public interface IAuthenticatorDescriptor {

    interface IUAFDescriptor {
        boolean isSecondFactorOnly();

        boolean isRoamingAuthenticator();

        long getAttachmentHint();

        long getUserVerification();

        short getTcDisplay();

        String getTcDisplayContentType();
    }

    /**
     * Fields start as empty strings, a null chain and false, so an implementation sets only what
     * it has.
     */
    class AAIDInfo {
        public String label = "";
        public String aaid = "";
        public String oldAaid = "";
        public ArrayList<byte[]> certificateChain = null;
        public Boolean autoConfigure = false;
    }

    AAIDInfo getAAIDInfo();

    IUAFDescriptor getUAFDescriptor();

    int getIcon();

    int getTitle();

    int getDescription();

    boolean hasSettings();

    IAuthenticatorKernel getAuthenticatorKernel();

    Class<? extends IMatcher> getMatcherClass();

    boolean isTransactionShownByAuthUI();

}
