/*
 * Checked exception that carries only a message string and no other state.
 */
package com.garletra.android.uaf.asm.sdk.exception;

public class TooManyAttemptsException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyAttemptsException(String message) {
        super(message);
    }

}
