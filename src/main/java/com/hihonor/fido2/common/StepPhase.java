package com.hihonor.fido2.common;

/**
 * Enum for statistics reporting
 */
public enum StepPhase {
    /**
     * Ordinals go out as the STEP field: BEGIN is 0, END is 1.
     */
    BEGIN,
    END
}
