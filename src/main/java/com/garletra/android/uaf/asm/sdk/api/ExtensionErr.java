/*
 * An `Extension` preset to carry error detail text.
 */
package com.garletra.android.uaf.asm.sdk.api;

public class ExtensionErr extends Extension {

	public static final String DETAIL_ERR_ID = "detail_error";
	
	/**
	 * Sets id to `DETAIL_ERR_ID` and `fail_if_unknown` to false, so the extension is marked as not
	 * required to be understood.
	 */
	public ExtensionErr(String data) {
		super();
		this.data = data;
		this.id = DETAIL_ERR_ID;
		this.fail_if_unknown = Boolean.FALSE;
	}
}
