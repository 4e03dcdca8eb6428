/*
 * Contract for a user-verification matcher whose authenticate, register and manage calls each take
 * a title and an IMatcherResultHandler and end in one RESULT code.
 */
package com.garletra.android.uaf.asm.sdk.matcher;

import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;

public interface IMatcher {
    enum RESULT {
        SUCCESS, CANCEL, MISMATCH, TOOMANYATTEMPTS, TIMEOUT, ERRORAUTH
    }

    RESULT authenticate(String title, IMatcherResultHandler imrh);

    void cancel();

    boolean isIDValid(byte[] acidBytes) throws AuthenticatorException;

    RESULT manage(String title, IMatcherResultHandler imrh);

    RESULT register(String title, IMatcherResultHandler imrh);
}
