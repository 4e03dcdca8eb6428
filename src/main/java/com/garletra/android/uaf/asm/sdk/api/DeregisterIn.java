/*
 * Names the app and key to deregister, as Gson-exposed strings.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class DeregisterIn{
	@Expose
	public String appID;
	@Expose
	public String keyID;
}
