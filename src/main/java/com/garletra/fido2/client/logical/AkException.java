/*
 * Checked exception carrying a short code; getMessage returns only the message given to the
 * two-argument constructor, and returns null otherwise.
 */
package com.garletra.fido2.client.logical;

public class AkException extends Exception {

    private final short code;

    private String message;

    public AkException(short code) {
        this.code = code;
    }


    public short getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public AkException(short code, String message) {
        this.code = code;
        this.message = message;
    }

}
