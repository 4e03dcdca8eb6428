/*
 * Receives a UAF request string in the "message" extra and identifies the caller through
 * getCallingActivity. The request is accepted only if the caller's package name and
 * signing-certificate hash match WHITE_LIST, or if no whitelist is set. An accepted request is
 * wrapped in a MessageProcessorTask and run on a static single-thread executor, which passes it to
 * the AsmApiImpl obtained from AsmFactory. The JSON answer returns as the activity result through
 * finishWithResult on the UI thread. Every rejection also ends in finishWithResult, with
 * RESULT_CANCELED.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.garletra.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsmActivity extends Activity {
	public static final String UAF_REQUEST_INTENT_EXTRA_ID = "message";
	public static final String UAF_RESPONSE_INTENT_EXTRA_ID = "message";
	private static final String TAG = AsmActivity.class.getSimpleName();

	private MessageProcessorTask currentTask;
	/**
	 * One thread is shared by all instances of this activity, so requests run one after another in
	 * the order they arrive.
	 */
	private static ExecutorService executor = Executors
			.newFixedThreadPool(1);
	public HashMap<String, String> WHITE_LIST = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String requests;
		String callerName = "";
		String callerHash = "";

		requests = getIntent().getStringExtra("message");
		callerName = getIntent().getStringExtra("callingPackageName");
		Logger.i(TAG, "callingPackageName:" + callerName);

		// This is non-null only when the activity was launched with startActivityForResult, which
		// is also what lets setResult reach the caller.
		ComponentName componentName = getCallingActivity();
		if (componentName == null) {
			Logger.e(TAG,
					"No CallingActivity.ASM must be called via startActivityForResult.");
			finishWithResult(RESULT_CANCELED,
					"Cannot obtain calling activity. ASM must be called via startActivityForResult.");
			return;
		}

		// The package name from getCallingActivity replaces the value taken from the
		// "callingPackageName" extra, which is only logged.
		callerName = getCallingActivity().getPackageName();
		if (callerName==null||callerName.equals("")) {
			Logger.e(TAG,
					"Cannot obtain calling package name. ASM must be called via startActivityForResult.");
			finishWithResult(RESULT_CANCELED,
					"Cannot obtain calling package name. ASM must be called via startActivityForResult.");
			return;
		}

		try {
			if (!callerName.equals("")) {
				PackageManager pManager = getPackageManager();
				// Only the first signature is used. The hash is the SHA-1 of the encoded
				// certificate, Base64 without padding or line breaks, after the prefix
				// "android:apk-key-hash:".
				byte[] cert = pManager.getPackageInfo(callerName,
						PackageManager.GET_SIGNATURES).signatures[0]
						.toByteArray();
				InputStream input = new ByteArrayInputStream(cert);
				CertificateFactory cf = CertificateFactory
						.getInstance("X509");
				X509Certificate c = (X509Certificate) cf
						.generateCertificate(input);

				MessageDigest md = MessageDigest.getInstance("SHA1");

				callerHash = "android:apk-key-hash:"
						+ Base64.encodeToString(md.digest(c.getEncoded()),
								Base64.NO_WRAP | Base64.NO_PADDING);
			}

		} catch (PackageManager.NameNotFoundException e) {
			// None of these handlers returns. callerHash stays empty, so the check below calls
			// finishWithResult again and then returns.
			Logger.e(TAG, "Get CallingHash failed: " + e.getMessage());
			finishWithResult(RESULT_CANCELED, "Get CallingHash failed: "
					+ e.getMessage());
		} catch (CertificateException e) {
			Logger.e(TAG, "Get CallingHash failed: " + e.getMessage());
			finishWithResult(RESULT_CANCELED, "Get CallingHash failed: "
					+ e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "Get CallingHash failed: " + e.getMessage());
			finishWithResult(RESULT_CANCELED, "Get CallingHash failed: "
					+ e.getMessage());
		}

		if (callerHash == null || callerHash.equals("")) {
			Logger.e(TAG,
					"Cannot obtain calling signature hash. ASM must be called via startActivityForResult.");
			finishWithResult(RESULT_CANCELED,
					"Cannot obtain calling signature hash. ASM must be called via startActivityForResult.");
			return;
		}

		boolean flag = false;

		if (!callerName.equals("") && !callerHash.equals("")) {

			// With a non-empty WHITE_LIST, the entry for the package must equal the computed hash
			// string exactly. A missing package or a null entry denies access.
			if (WHITE_LIST != null && !WHITE_LIST.isEmpty()) {
				if (WHITE_LIST.containsKey(callerName)) {
					if (WHITE_LIST.get(callerName) != null
							&& WHITE_LIST.get(callerName).equals(callerHash))
						flag = true;
				}
			} else
				flag = true;

		}

		if (flag) { // The caller is in the white list (or no white list is set).
			// Process the request
			Logger.i(TAG, "Received request via Intent: " + requests);
			currentTask = new MessageProcessorTask(this, requests, callerName);
			executor.execute(currentTask);
		} else {
			Logger.e(TAG, "The caller is not in the white list:" + callerName
					+ ";  " + callerHash);
			finishWithResult(RESULT_CANCELED,
					"Access Denied! The caller is not in the white list.");
		}
	}

	/**
	 * Back presses are ignored, so the activity stays open until the task calls finishWithResult.
	 */
	@Override
	public void onBackPressed() {
		// Eating back button presses to make sure nobody closes on us
	}

	/**
	 * The message goes under the "message" extra only when it is non-null, so a cancelled result
	 * can carry no extra at all.
	 */
	private void finishWithResult(int resultCode, String intentMessage) {
		Intent intent = new Intent();
		if (intentMessage != null)
			intent.putExtra(UAF_RESPONSE_INTENT_EXTRA_ID, intentMessage);
		Logger.i(TAG, "Send response back via Intent (result=" + resultCode
				+ "): " + intentMessage);

		setResult(resultCode, intent);
		finish();
	}

	public class MessageProcessorTask implements Runnable {
		private String response;
		private AsmActivity asmActivity;
		private String requests;
		private String callerName;

		public MessageProcessorTask(AsmActivity asmActivity, String request,
				String callerName) {
			this.asmActivity = asmActivity;
			this.requests = request;
			this.callerName = callerName;
		}

		protected String doInBackground(String request) {
			// Locking on the class serializes processing across task instances, independently of
			// the single executor thread.
			synchronized (MessageProcessorTask.class) {
				if (asmActivity != null) {
					try {
						AsmFactory factory = new AsmFactory(
								asmActivity.getApplicationContext());
						AsmApiImpl iUafAsmApi = factory.getAsmInstance(callerName);
						response = iUafAsmApi.process(request, asmActivity);
					} catch (Exception e) {
						Logger.e(TAG, e);
					}
				} else {
					Logger.e(TAG,"get my Activity failed,has destoryed");
				}
			}
			return response;
		}

		@Override
		public void run() {
			// doInBackground runs on the executor thread, and finishing is posted back with
			// runOnUiThread. A null response, left by an exception in doInBackground, becomes
			// RESULT_CANCELED.
			response = doInBackground(requests);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					asmActivity.finishWithResult(response != null ? RESULT_OK : RESULT_CANCELED, response);
				}
			});
		}
	}

}
