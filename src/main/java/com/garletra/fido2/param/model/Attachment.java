/*
 * Gives the two attachment values their WebAuthn JSON names for Gson.
 */
package com.garletra.fido2.param.model;

import com.google.gson.annotations.SerializedName;

/**
 * WebAuthn AuthenticatorAttachment.
 */
public enum Attachment {
    @SerializedName("platform") PLATFORM,
    @SerializedName("cross-platform") CROSS_PLATFORM
}
