/*
 * Gives the three attestation preferences their WebAuthn JSON names for Gson.
 */
package com.garletra.fido2.param.model;

import com.google.gson.annotations.SerializedName;

/**
 * WebAuthn AttestationConveyancePreference.
 */
public enum AttestationConveyancePreference {
    @SerializedName("none") NONE,
    @SerializedName("indirect") INDIRECT,
    @SerializedName("direct") DIRECT
}
