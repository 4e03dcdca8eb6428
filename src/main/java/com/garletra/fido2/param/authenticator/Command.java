/*
 * Holds the byte codes for authenticator commands, including a vendor range bounded by
 * COMMAND_VENDOR_FIRST and COMMAND_VENDOR_LAST.
 */
package com.garletra.fido2.param.authenticator;

public class Command {
    public static final byte COMMAND_MAKE_CREDENTIAL = 0x01;
    public static final byte COMMAND_GET_ASSERTION = 0x02;
    public static final byte COMMAND_CANCEL = 0x03;
    public static final byte COMMAND_GET_INFO = 0x04;
    public static final byte COMMAND_CLIENT_PIN = 0x06;
    public static final byte COMMAND_RESET = 0x07;
    public static final byte COMMAND_GET_NEXT_ASSERTION = 0x08;
    public static final byte COMMAND_VENDOR_FIRST = 0x40;
    /**
     * 0xbf is above the signed byte maximum of 127, so the cast stores it as -65, and range checks
     * must compare unsigned values.
     */
    public static final byte COMMAND_VENDOR_LAST = (byte) 0xbf;
}
