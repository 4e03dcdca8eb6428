package com.hihonor.fido2.common;

/**
 * enums used for statistics
 */
public enum AuthOutcome {
    /**
     * Ordinals are sent as the RESULT field of a report, so order matters.
     */
    SUCCESS,
    FAIL,
    TIMEOUT,
    CANCEL,
    INVALID
}
