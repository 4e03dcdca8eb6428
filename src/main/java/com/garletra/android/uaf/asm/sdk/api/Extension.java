/*
 * A Gson-exposed extension record of id, data and a fail-if-unknown flag.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class Extension {
	@Expose public String id;
	@Expose public String data;
	@Expose public Boolean fail_if_unknown;
}
