/*
 * Gson model of the ASM's answer to one request.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The ASM's answer (FIDO UAF ASM API). Null fields are left out of the JSON.
 */
public class ASMResponse {
	/**
	 * A primitive, so it is always written, and is 0 when not set.
	 */
	@Expose public short statusCode;
	@Expose public JsonObject responseData;
	@Expose public List<Extension> exts;
}
