/*
 * Lists authenticator information; the list starts empty, not null.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetInfoOut {
	@Expose public List<AuthenticatorInfo> Authenticators = new ArrayList<AuthenticatorInfo>();
}
