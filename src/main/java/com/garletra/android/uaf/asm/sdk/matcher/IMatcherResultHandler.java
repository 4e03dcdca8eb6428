/*
 * Callback handed a matcher's final JSON string; it returns a boolean and may throw
 * TooManyAttemptsException.
 */
package com.garletra.android.uaf.asm.sdk.matcher;

import com.garletra.android.uaf.asm.sdk.exception.TooManyAttemptsException;

public interface IMatcherResultHandler {
    boolean onFinalize(String JsonData) throws TooManyAttemptsException;
}
