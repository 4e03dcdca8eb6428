/*
 * Checked exception that carries an ASMError.Error plus optional details text for callers to read
 * back.
 */
package com.garletra.android.uaf.asm.sdk.exception;

/**
 * Exception carrying an ASM error code and optional details.
 * 
 *
 */
public class ASMException extends Exception {

    private static final long serialVersionUID = 1L;

    private ASMError.Error mError;

    private String mDetails;

    public ASMException(ASMError.Error error) {
        super(error.text());
        mError = error;
    }

    /**
     * The message is the error text with the details in parentheses, for example "Failure
     * (timeout)"; with null details it is the text alone.
     */
    public ASMException(ASMError.Error error, String details) {
        super(error.text() + (details != null ? " (" + details + ")" : ""));
        mError = error;
        mDetails = details;
    }

    public ASMError.Error error() {
        return mError;
    }

    public String getDetails() {
        return mDetails;
    }

    /**
     * Changes only the stored details, not the message fixed at construction, and returns this so
     * calls can be chained.
     */
    public ASMException setDetails(String details) {
        mDetails = details;
        return this;
    }

}
