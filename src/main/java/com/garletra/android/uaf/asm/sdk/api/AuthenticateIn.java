/*
 * Gson model of the args object of an Authenticate request.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Arguments of an Authenticate request.
 */
public class AuthenticateIn {
	@Expose public String appID;
	/**
	 * Left null when the request names no key IDs.
	 */
	@Expose public List<String> keyIDs;
	@Expose public String finalChallenge;
	@Expose public List<Transaction> transaction;

	/**
	 * A transaction text to confirm: content is base64url, contentType its MIME type.
	 */
	public static class Transaction {
		@Expose public String contentType;
		@Expose public String content;
	}
}
