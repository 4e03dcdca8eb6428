package com.garletra.android.uaf.asm.sdk.authenticatorcore;

/**
 * This interface defines the digest method to be used by the Authenticator. If a default implementation is used (e.g. SHA256), it can also be overridden to
 * provide a more efficient, secure and native solution.
 * If the Authenticator needs to implement this interface, all hashing methods would be internal (i.e. they cannot be accessed outside that Authenticator).
 * 
 *
 */
public interface IAKDigestMethod {

    /**
     * Names the hash used, so the other end can apply the same digest.
     */
    String getAlgorithm();

    void update(byte[] input);

    /**
     * Completes a hash built up through update calls.
     */
    byte[] digest();

    byte[] digest(byte[] input);

}
