package com.garletra.android.uaf.asm.sdk.authenticatorcore;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.AuthenticatorCommands;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;

/**
 * This interface defines the command encoding that converts Authenticator commands to (byte) requests that will be passed to it. Depending on the Authenticator
 * that will be used this encoding/decoding mechanism might slightly change, but in general it needs to be well defined and known by both ends (RP and
 * Authenticator).
 *
 */

public interface IAKCommandEncoder {

    /**
     * Turns a command into the bytes handed to IAuthenticatorKernel.processRequest. Encoding
     * problems are reported as ASMException.
     */
    byte[] encode(AuthenticatorCommands.AKRequest request) throws ASMException;

    /**
     * The command code tells the decoder which response shape to build. No checked exception is
     * declared, so failures must be reported some other way.
     */
    AuthenticatorCommands.AKResponse decode(short cmd, byte[] request);

}
