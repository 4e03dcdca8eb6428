/*
 * Groups registered key IDs by app ID for a Gson-exposed result; both lists start empty rather
 * than null.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetRegistrationsOut {
	public static class AppRegistration {
		@Expose public String appID;
		@Expose public List<String> keyIDs = new ArrayList<String>();
		
		public AppRegistration() {}

		/**
		 * Starts the entry with a single key; further keys go through `keyIDs`.
		 */
		public AppRegistration(String appID, String keyID) {
			super();
			this.appID = appID;
			this.keyIDs.add(keyID);
		}
		
	}
	
    @Expose public List<AppRegistration> appRegs = new ArrayList<GetRegistrationsOut.AppRegistration>();
}
