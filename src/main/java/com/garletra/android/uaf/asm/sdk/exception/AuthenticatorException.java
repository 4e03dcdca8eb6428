/*
 * Checked exception thrown by authenticator kernels when processing a request, optionally carrying
 * a numeric StatusCode.
 */
package com.garletra.android.uaf.asm.sdk.exception;

public class AuthenticatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null unless the StatusCode constructor is used, so getStatusCode can return null.
     */
    private StatusCode mStatusCode;

    public AuthenticatorException() {
        super();
    }

    public AuthenticatorException(StatusCode statusCode) {
        // The message is StatusCode's default Object toString, which does not include the status
        // number because StatusCode does not override toString.
        super(statusCode.toString());
        mStatusCode = statusCode;
    }

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticatorException(Throwable cause) {
        super(cause);
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public static class StatusCode {

        private int mStatus;

        public StatusCode(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }

    }

}
