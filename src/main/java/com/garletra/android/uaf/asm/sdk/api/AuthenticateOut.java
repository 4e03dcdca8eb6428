/*
 * Holds the assertion scheme and assertion string of an authenticate result, for Gson.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class AuthenticateOut {
	@Expose public String assertionScheme;
	@Expose public String assertion;
}
