/*
 * Unchecked, final exception carrying only a message, so callers need not declare it.
 */
package com.garletra.android.uaf.asm.sdk.exception;

public final class MatcherAssertionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MatcherAssertionException(String message) {
        super(message);
    }

}
