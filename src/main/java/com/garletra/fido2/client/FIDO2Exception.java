package com.garletra.fido2.client;

public class FIDO2Exception extends RuntimeException {
    private final int code;
    /**
     * The message is kept only in this field and is not passed to RuntimeException, so
     * getMessage() does not return it.
     */
    private String message;

    /**
     * Constructing {@code FIDO2Exception} with error code
     *
     * @param code the error code
     */
    public FIDO2Exception(int code) {
        this.code = code;
    }

    public FIDO2Exception(int code, String message) {
        this.code = code;
        this.message = message;
    }


    public int getCode() {
        return code;
    }
}
