/*
 * Gives the three user verification levels their WebAuthn JSON names for Gson.
 */
package com.garletra.fido2.param.model;

import com.google.gson.annotations.SerializedName;

/**
 * WebAuthn UserVerificationRequirement.
 */
public enum UserVerificationRequirement {
    @SerializedName("required") REQUIRED,
    @SerializedName("preferred") PREFERRED,
    @SerializedName("discouraged") DISCOURAGED
}
