/*
 * The outcome of a matcher's user verification, read from its result field.
 */
package com.garletra.fido2.ak.sdk;

/**
 * result: 0 verified, 3 not verified. bioId identifies the matched biometric, when known.
 */
public class KeystoreMatcherResult {
    public int result;
    public byte[] bioId;
}
