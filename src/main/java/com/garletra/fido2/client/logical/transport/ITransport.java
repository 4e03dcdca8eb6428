/*
 * Defines a transport that registers an error and keep-alive callback through init, sends request
 * bytes and returns reply bytes through exec, and shuts down with stop.
 */
package com.garletra.fido2.client.logical.transport;

import android.content.Context;

import com.garletra.fido2.client.logical.AkException;

public interface ITransport {

	interface IConnect {
		void onError(int code, String message);
		
		void onKeeplive(String abc);
	}

	void init(Context context, IConnect callback) throws AkException ;

	byte[] exec(String description, byte[] data) throws AkException ;

	void stop() throws AkException;
}
