/*
 * Input for a registration request: app, user, final challenge and attestation type.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class RegisterIn {
	@Expose public String appID;
	@Expose public String username;
	@Expose public String finalChallenge;
	@Expose public short attestationType;
}
