/*
 * Wraps a card status word in a checked exception whose message shows it as four hex digits.
 */
package com.garletra.fido2.client.logical.transport.nfc;

//error from device
public class APDUError extends Exception {
    public static final int ERR_INSTRUCTION = 0x6d00;

    private final int code;
    public APDUError(int code){
        super(String.format("APDU status: %04x", code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
