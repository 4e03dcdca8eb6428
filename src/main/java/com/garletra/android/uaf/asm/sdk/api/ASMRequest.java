/*
 * Gson model of one request sent to the ASM.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A request to the ASM (FIDO UAF ASM API). args stays a JSON tree, because its shape depends on
 * requestType.
 */
public class ASMRequest {
	public enum RequestType {
		GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
	}

	@Expose public RequestType requestType;
	@Expose public Version asmVersion;
	/**
	 * Boxed, so a request without an index leaves it null rather than 0.
	 */
	@Expose public Short authenticatorIndex;
	@Expose public JsonObject args;
	@Expose public List<Extension> exts;
}
