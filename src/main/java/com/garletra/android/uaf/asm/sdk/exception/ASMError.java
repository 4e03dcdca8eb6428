/*
 * Maps ASM status codes to enum constants that each carry a numeric code and a display name, and
 * get performs the reverse lookup from code to constant.
 */
package com.garletra.android.uaf.asm.sdk.exception;

public class ASMError {

    /**
     * Pairs a code with a name; the enum reads these private fields directly, which Java allows
     * because both types are nested in ASMError.
     */
    private static class ErrorValue {
        private int mCode;
        private String mName;

        public ErrorValue(int code, String name) {
            mCode = code;
            mName = name;
        }

    }

    /**
     * Codes run from 0 to 14 in declaration order with no gaps and no duplicates, so each code
     * maps to exactly one constant.
     */
    public enum Error {
        SUCCESS              (new ErrorValue(0,  "Success")),
        FAILURE              (new ErrorValue(1,  "Failure")),
        CANCELED             (new ErrorValue(2,  "Canceled")),
        NOT_SUPPORTED        (new ErrorValue(3,  "Not_supported")),
        BAD_TOKEN            (new ErrorValue(4,  "Token_Not_Available")),
        NOT_REGISTERED       (new ErrorValue(5,  "Token_Not_Registered")),
        TRANSACTION_MODIFIED (new ErrorValue(6,  "Transaction_Modified")),
        NOT_IN_WHITELIST     (new ErrorValue(7,  "Not_In_Whitelist")),
        SERVICE_UNAVAILABLE  (new ErrorValue(8,  "Service Unavailable")),
        NO_MATCH             (new ErrorValue(9,  "NO_MATCH")),
        UPDATE               (new ErrorValue(10, "UPDATE")),
        CHANGE_TOKEN         (new ErrorValue(11, "CHANGE_TOKEN")),
        INVALID_MESSAGE      (new ErrorValue(12, "Invalid Message")),
        UNTRUSTED_FACETID    (new ErrorValue(13, "Untrusted FacetID")),
        NULL_MATCHER_RESULT  (new ErrorValue(14, "Null matcher result"));

        private ErrorValue mErrorValue;

        Error(ErrorValue value) {
            mErrorValue = value;
        }

        public int code() {
            return mErrorValue.mCode;
        }

        public String text() {
            return mErrorValue.mName;
        }

    }

    /**
     * Scans the constants in declaration order and returns the first one whose code matches, or
     * null when none does; for example, get(6) yields TRANSACTION_MODIFIED and get(15) yields
     * null, so callers must handle null.
     */
    public static Error get(int code) {
        Error error = null;
        Error[] errorArray = Error.values();
        int length = Error.values().length;

        for (int i = 0; i < length; i++) {
            if (errorArray[i].code() == code) {
                error = errorArray[i];
                break;
            }
        }

        return error;
    }

}
