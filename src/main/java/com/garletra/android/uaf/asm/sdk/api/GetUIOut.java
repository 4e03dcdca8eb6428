/*
 * Four Gson-exposed strings: title, text, icon and button icon.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class GetUIOut {
	@Expose public String Title;
	@Expose public String Text;
	@Expose public String Icon;
	@Expose public String BtnIcon;
}
