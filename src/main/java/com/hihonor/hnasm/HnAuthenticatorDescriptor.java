/*
 * Describes the fingerprint authenticator to the ASM core: its current and old AAID, display
 * resources, fixed UAF descriptor values, the HnMatcher class and an HnAuthenticatorKernel built
 * at construction. getAAIDInfo and getAuthenticatorKernel return the single objects held by this
 * descriptor; the other getters return constants or new objects.
 */
package com.hihonor.hnasm;

import android.content.Context;

import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;

/**
 * Describes the fingerprint authenticator and its AAID
 */
public class HnAuthenticatorDescriptor implements IAuthenticatorDescriptor {
    /**
     * One AAIDInfo per descriptor; getAAIDInfo hands out this same object, so a caller's changes
     * show in later calls.
     */
    private AAIDInfo aaidInfo = new AAIDInfo();

    /**
     * Constant UAF metadata; getUAFDescriptor makes a new instance on each call, and every
     * instance reports the same values.
     */
    public class UafDescriptor implements IUAFDescriptor {
        @Override
        public short getTcDisplay() {
            return 1;
        }

        @Override
        public long getAttachmentHint() {
            return 1L;
        }

        @Override
        public long getUserVerification() {
            return 2L;
        }

        @Override
        public String getTcDisplayContentType() {
            return "text/plain";
        }

        @Override
        public boolean isRoamingAuthenticator() {
            return false;
        }

        @Override
        public boolean isSecondFactorOnly() {
            return false;
        }
    }

    @Override
    public int getDescription() {
        return R.string.my_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.my_launcher_icon;
    }

    @Override
    public int getTitle() {
        return R.string.my_title;
    }

    private IAuthenticatorKernel kernel = null;

    /**
     * Fills both AAID strings and creates the kernel from the given context, so both exist before
     * any getter is called.
     */
    public HnAuthenticatorDescriptor(Context context) {
        this.aaidInfo.aaid = "0081#0001";
        this.aaidInfo.oldAaid = "001B#0001";
        this.kernel = new HnAuthenticatorKernel(context);
    }

    @Override
    public AAIDInfo getAAIDInfo() {
        return this.aaidInfo;
    }

    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        return this.kernel;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return HnMatcher.class;
    }

    @Override
    public IUAFDescriptor getUAFDescriptor() {
        return new UafDescriptor();
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    public boolean isTransactionShownByAuthUI() {
        return true;
    }
}
