/*
 * Maps each supported algorithm to its COSE number and name, and back again by a linear search
 * over the constants.
 */
package com.garletra.fido2.param.model;

/**
 * COSE algorithms: ES256 for signatures, ECDH (ECDH-ES + HKDF-256) for the CTAP2 PIN key
 * agreement.
 */
public enum Algorithm {
    ES256(-7, "ES256"),
    ECDH(-25, "ECDH-ES+HKDF-256");

    private final int cose;
    private final String name;

    Algorithm(int cose, String name) {
        this.cose = cose;
        this.name = name;
    }

    /** The COSE identifier, a negative number. */
    public int encodeToInt() {
        return cose;
    }

    /** The algorithm with this COSE identifier, or null. */
    public static Algorithm decode(int cose) {
        // Example: decode(-7) gives ES256 and decode(-25) gives ECDH; any other number, such as
        // -8, falls through to null.
        for (Algorithm algorithm : values()) {
            if (algorithm.cose == cose) {
                return algorithm;
            }
        }
        return null;
    }

    /** The algorithm with this COSE name, or null. */
    public static Algorithm decode(String name) {
        // Compares against the stored names, so "ECDH-ES+HKDF-256" finds ECDH while "ECDH" finds
        // nothing; a null name matches nothing.
        for (Algorithm algorithm : values()) {
            if (algorithm.name.equals(name)) {
                return algorithm;
            }
        }
        return null;
    }
}
