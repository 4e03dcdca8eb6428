package com.garletra.android.uaf.asm.sdk.authenticatorcore;

import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;

/**
 * This interface defines the commands that authenticator needs to implement in order to be able to communicate with RP's authenticatorcore. Commands are encoded
 * using a utilized encoding converter and passed to the processRequest method. Depending on used encoding this might slightly change, but in general it
 * needs to be well defined and known by both ends (RP and Authenticator).
 * 
 *
 */

public interface IAuthenticatorKernel {

    /**
     * Takes bytes produced by the command encoder and returns raw response bytes for it to decode.
     */
    byte[] processRequest(byte[] request) throws AuthenticatorException;

    /**
     * Lets callers hash data with the same method the authenticator uses.
     */
    IAKDigestMethod getDigestMethod();

}
