/*
 * Implements the ASM JSON interface over a list of IAuthenticator instances added with
 * addAuthenticator. process parses the request with a restricted Gson and checks its version, its
 * extensions and the args each request type needs. It then dispatches on requestType, either to
 * collectInfo or to the authenticator whose reference ID equals authenticatorIndex. The
 * authenticator's status, data and extensions are copied into an ASMResponse and serialized back
 * to JSON. Any exception on that path produces a response with statusCode 1 instead of
 * propagating.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.app.Activity;
import android.text.TextUtils;

import com.garletra.android.uaf.asm.sdk.api.ASMRequest;
import com.garletra.android.uaf.asm.sdk.api.ASMResponse;
import com.garletra.android.uaf.asm.sdk.api.AuthenticateIn;
import com.garletra.android.uaf.asm.sdk.api.DeregisterIn;
import com.garletra.android.uaf.asm.sdk.api.Extension;
import com.garletra.android.uaf.asm.sdk.api.GetInfoOut;
import com.garletra.android.uaf.asm.sdk.api.RegisterIn;
import com.garletra.android.uaf.asm.sdk.asmcore.IUafAsmApi;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticator;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.GsonFactory;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsmApiImpl implements IUafAsmApi {

	private static final String TAG = "AsmApiImpl";
	private List<IAuthenticator> authenticators = new ArrayList<IAuthenticator>();
	private Gson gson = GsonFactory.createRestrictedGson();

	public AsmApiImpl() {

	}

	/**
	 * Gathers getInfo from every authenticator in list order. If any call throws, the result is
	 * statusCode 1 with no data, not a partial list.
	 */
	private IAuthenticator.Response collectInfo() {
		GetInfoOut data = new GetInfoOut();
		IAuthenticator.Response response = new IAuthenticator.Response();
		try {
			for (IAuthenticator authenticator : authenticators) {
				data.Authenticators.add(authenticator.getInfo());
			}
			response.statusCode = 0;
			response.data = data;
		} catch (Exception e) {
			response.statusCode = 1;
		}
		return response;
	}

	/**
	 * If one authenticator throws, the loop stops and the ones after it are not refreshed. The
	 * exception is only logged.
	 */
	public void refresh() {
		try {
			for (IAuthenticator authenticator : authenticators) {
				authenticator.refresh();
			}
		} catch (Exception e) {
			Logger.e(TAG, "ASM.Refresh exception: "
					+ e.getMessage());
		}
	}

	@Override
	public String process(String request, Activity parentActivity) {
		String answer = null;
		ASMResponse asmResponse = new ASMResponse();
		try {
			Logger.d("AUTHENTICATOR_JSON_MSG_REQUEST", request);
			ASMRequest asmRequest = gson.fromJson(request, ASMRequest.class);

			// Only versions 1.0 and 1.1 pass: major must be 1 and minor must be 0 or 1. A missing
			// version, or a missing major or minor, is NOT_SUPPORTED.
			if (asmRequest.asmVersion == null
					|| asmRequest.asmVersion.major == null
					|| asmRequest.asmVersion.major != 1
					|| asmRequest.asmVersion.minor == null
					|| asmRequest.asmVersion.minor > 1
					|| asmRequest.asmVersion.minor < 0) {
				throw new ASMException(ASMError.Error.NOT_SUPPORTED);
			}

			if (asmRequest.exts != null && asmRequest.exts.size() > 0) {
				// Each extension must have fail_if_unknown set to false, an id of 1 to 32
				// characters and non-null data. A true or missing flag gives NOT_SUPPORTED; the
				// other failures give INVALID_MESSAGE.
				for (Extension ext : asmRequest.exts) {
					if (ext.fail_if_unknown == null) {
						throw new ASMException(ASMError.Error.NOT_SUPPORTED);
					} else {
						if (ext.fail_if_unknown == true) {
							throw new ASMException(ASMError.Error.NOT_SUPPORTED);
						}
					}
					if (TextUtils.isEmpty(ext.id) || ext.id.length() > 32) {
						throw new ASMException(ASMError.Error.INVALID_MESSAGE);
					}
					if (ext.data == null) {
						throw new ASMException(ASMError.Error.INVALID_MESSAGE);
					}
				}
			}

			if (asmRequest.args != null) {
				// args is parsed again with org.json so that the raw JSON type of each field can
				// be tested with instanceof before Gson binds it.
				JSONObject jsonObj = new JSONObject(asmRequest.args.toString());

				// appID and finalChallenge are optional, but when present they must be non-empty
				// strings; for example, {"appID": 5} is rejected.
				if (jsonObj.has("appID")) {
					Object appID = jsonObj.get("appID");
					if (!(appID instanceof String) || TextUtils.isEmpty((String) appID)) {
						Logger.e(TAG, "appid must be String and not be empty!!");
						throw new ASMException(ASMError.Error.INVALID_MESSAGE);
					}
				}
				
				if (jsonObj.has("finalChallenge")) {
					Object finalChallenge = jsonObj.get("finalChallenge");
					if (!(finalChallenge instanceof String) || TextUtils.isEmpty((String) finalChallenge)) {
						Logger.e(TAG, "finalChallenge must be String and not be empty!!");
						throw new ASMException(ASMError.Error.INVALID_MESSAGE);
					}
				}
				
				if(asmRequest.requestType == ASMRequest.RequestType.Authenticate){
					// For Authenticate, a transaction key must hold an array in which every
					// element has a non-empty string content. An element that is not an object
					// fails the cast and ends in the generic statusCode 1 path.
					if(jsonObj.has("transaction")){
						Object args = jsonObj.get("transaction");
						if(!(args instanceof JSONArray)){
							Logger.e(TAG, "finalChallenge must be String and not be empty!!");
							throw new ASMException(ASMError.Error.INVALID_MESSAGE);
						}
						
						JSONArray trans = (JSONArray)args;
						if(trans!=null){//此时transaction不能为空
							for(int i=0;i<trans.length();i++){
								JSONObject transObj = (JSONObject) trans.get(i);
								if(!transObj.has("content")){
									Logger.e(TAG, "content must be String!!");
									throw new ASMException(ASMError.Error.INVALID_MESSAGE);
								}
								Object content = transObj.get("content");
								if(!(content instanceof String)){
									Logger.e(TAG, "content must be String!!");
									throw new ASMException(ASMError.Error.INVALID_MESSAGE);
								}
								if(TextUtils.isEmpty((String)content)){
									Logger.e(TAG, "content must be String and not be empty!!");
									throw new ASMException(ASMError.Error.INVALID_MESSAGE);
								}
							}
						}else{
							Logger.e(TAG, "transaction must not be empty if key exist in args!!");
							throw new ASMException(ASMError.Error.INVALID_MESSAGE);
						}
					}
				}
				
				if(asmRequest.requestType == ASMRequest.RequestType.Deregister){
					// Deregister requires keyID to be a string, and a JSON null value fails the
					// instanceof check.
					if(!jsonObj.has("keyID")){
						Logger.e(TAG, "keyID must be exist!!");
						throw new ASMException(ASMError.Error.INVALID_MESSAGE);
					}else{
						Object obj = jsonObj.get("keyID");
						if(obj==null||!(obj instanceof String)){
							Logger.e(TAG, "keyID must be String and not be null!!");
							throw new ASMException(ASMError.Error.INVALID_MESSAGE);
						}
					}
				}
			}
			IAuthenticator.Response response;
			// A null requestType makes this switch throw NullPointerException, which ends in
			// statusCode 1 like every other failure.
			switch (asmRequest.requestType) {
			case GetInfo:
				response = collectInfo();
				break;
			case Register:
				response = findAuthenticator(asmRequest.authenticatorIndex)
						.register(gson.fromJson(asmRequest.args,
								RegisterIn.class));
				break;
			case Authenticate:
				response = findAuthenticator(asmRequest.authenticatorIndex)
						.authenticate(gson.fromJson(asmRequest.args,
								AuthenticateIn.class));
				break;
			case Deregister:
				response = findAuthenticator(asmRequest.authenticatorIndex)
						.deregister(gson.fromJson(asmRequest.args,
								DeregisterIn.class));
				break;
			case GetRegistrations:
				response = findAuthenticator(asmRequest.authenticatorIndex)
						.getRegistrations();
				break;
			case OpenSettings:
				response = findAuthenticator(asmRequest.authenticatorIndex)
						.openSettings();
				break;
			default:
				throw new ASMException(ASMError.Error.FAILURE, "Unknown command");
			}

			// responseData is set only when the authenticator returned data. The cast requires
			// that data to serialize to a JSON object; otherwise the cast throws and the catch
			// returns statusCode 1.
			asmResponse.statusCode = (short) response.statusCode;
			if (response.data != null) {
				asmResponse.responseData = (JsonObject) gson
						.toJsonTree(response.data);
			}
			if (response.exts != null) {
				asmResponse.exts = response.exts;
			}

			answer = gson.toJson(asmResponse);
			Logger.d("AUTHENTICATOR_JSON_MSG_RESPONSE", answer);
		} catch (Exception e) {
			// Every failure, validation errors included, collapses into statusCode 1 with no
			// responseData. The specific ASMError is not carried into the response.
			Logger.e(TAG, "ASM.Process exception: " + e.getMessage());
			asmResponse.statusCode = 1;
			answer = gson.toJson(asmResponse);
		}

		return answer;
	}

	/**
	 * Returns the first authenticator whose getReferenceID equals the index. No match throws
	 * FAILURE, which process turns into statusCode 1.
	 */
	private IAuthenticator findAuthenticator(long authenticatorIndex)
			throws ASMException {
		for (IAuthenticator authenticator : authenticators) {
			if (authenticator.getReferenceID() == authenticatorIndex) {
				return authenticator;
			}
		}
		throw new ASMException(ASMError.Error.FAILURE, "Incorrect authenticatorIndex");
	}

	public void addAuthenticator(IAuthenticator authenticator) {
		authenticators.add(authenticator);
	}

}
