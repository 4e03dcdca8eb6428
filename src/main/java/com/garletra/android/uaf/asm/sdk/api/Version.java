/*
 * A major and minor version pair exposed to Gson.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class Version {
	/**
	 * Boxed `Short`, so both fields stay null after the no-argument constructor.
	 */
	@Expose public Short major;
	@Expose public Short minor;
	
	public Version() {}

	public Version(short major, short minor) {
		super();
		this.major = major;
		this.minor = minor;
	}
	
	
}
