/*
 * Verifies the user with an initialized Signature before a keystore key signs.
 */
package com.garletra.fido2.ak.sdk;

import android.content.Context;

import java.security.Signature;

/**
 * Verifies the user before a keystore key signs; the signature is the one the key use is bound
 * to.
 */
public interface IKeystoreMatcher {
    boolean supported(Context ctx);

    /**
     * Only a result of 0 lets the signature go ahead.
     */
    KeystoreMatcherResult verify(Context ctx, Signature signature, String tip);

    /** The user verification method (UVM) it stands for. */
    short method();
}
