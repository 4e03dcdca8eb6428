/*
 * Shows a transaction to the user and reports their decision back through
 * `TimeoutTimer.sendResult` on the launching intent. On create it inflates a layout found by
 * resource name, then starts `TransactionLoader` in the background. That task reads the
 * `TRANSACTION_TYPE` and `TRANSACTION` extras and decodes them as either a PNG image or
 * base64url-encoded UTF-8 text, then shows the matching view on the UI thread. A tap on the
 * confirm button sends SUCCESS. The back button, or a pause that is not part of finishing, sends
 * CANCELED.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.utils.Logger;
import com.garletra.android.utils.TimeoutTimer;

import java.io.UnsupportedEncodingException;

public class TransactionActivity extends Activity implements View.OnClickListener {
    
	private static final String LOG_TAG = TransactionActivity.class.getSimpleName();
	/**
	 * Set by the background task from `getIntent()`.
	 */
	private Intent intent;

	public static final int DEFAULT_RESULT_CODE = 0;
	
	
	@Override
	public void onBackPressed() {
		Logger.i(LOG_TAG, "BACK button is pressed");
		// Reports CANCELED before `finish()`, so the `isFinishing()` check in `onPause` skips a
		// second report.
		TimeoutTimer.sendResult(getIntent(), ASMError.Error.CANCELED.code());
		finish();
	}

	@Override
    public void onClick(View v) {
		// Looked up by name at runtime rather than through a generated R constant, so the layout
		// must define a view with this exact id name.
		int confirmButtonId = getApplicationContext().getResources().getIdentifier("id_confirm_btn", "id",
				getApplicationContext().getPackageName());
		if (v.getId() == confirmButtonId) {
			TimeoutTimer.sendResult(getIntent(), ASMError.Error.SUCCESS.code());
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v(LOG_TAG, "onCreate");
		
		// Inflate the layout for this activity
		int layoutId = getApplicationContext().getResources().getIdentifier("asm_core_conf_transaction", "layout",
				getApplicationContext().getPackageName());
		
		// The layout must contain the `transaction_content`, `transaction_text` and
		// `id_confirm_btn` views that `onPostExecute` looks up.
		setContentView(layoutId);
		TransactionLoader task = new TransactionLoader();
		// Runs on the shared thread pool rather than the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fills its fields in `doInBackground`, and `onPostExecute` reads them on the UI thread once
	 * that finishes.
	 */
	private class TransactionLoader extends AsyncTask<String, Void, Void> {

		byte[] imageBytes =null;
		private String transactionType = null;
		private String transactionContent = null;
		
		@Override
		protected Void doInBackground(String... args) {
			intent = getIntent();
			transactionType = intent.getStringExtra("TRANSACTION_TYPE");

			// Only "image/png" is decoded to bytes here. Any other type, including a missing one,
			// keeps the raw string for text decoding in `onPostExecute`.
			if(transactionType != null && transactionType.equals("image/png")){
				transactionContent = intent.getStringExtra("TRANSACTION");
				// URL-safe alphabet with no line breaks and no trailing '=' padding.
				imageBytes = Base64.decode(transactionContent, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				// An empty result is only logged; `decodeByteArray` later gets a zero-length
				// array.
				if(imageBytes.length==0){
					Logger.e(LOG_TAG, "Nothing to display");
				}
			}
			else {
				transactionContent = intent.getStringExtra("TRANSACTION");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			int transactionImageId = getApplicationContext().getResources().getIdentifier("transaction_content", "id",
					getApplicationContext().getPackageName());
			ImageView transactionImage = findViewById(transactionImageId);
			
			int transactionTextId = getApplicationContext().getResources().getIdentifier("transaction_text", "id",
					getApplicationContext().getPackageName());
			TextView transactionText = findViewById(transactionTextId);
			
			// Repeats the test from `doInBackground`, so this branch always matches the data
			// prepared there.
			if(transactionType != null && transactionType.equals("image/png")){
				transactionImage.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
				transactionImage.setVisibility(View.VISIBLE);
				transactionText.setVisibility(View.GONE);
			}
			else {
				byte[] decodedString = Base64.decode(transactionContent, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				try {
					// If this throws, `transactionContent` still holds the encoded text and that
					// is what is displayed.
					transactionContent = new String (decodedString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logger.e(LOG_TAG, e);
				}
				transactionText.setText(transactionContent);
				transactionText.setVisibility(View.VISIBLE);
				transactionImage.setVisibility(View.GONE);
			}
			
			int confirmButtonId = getApplicationContext().getResources().getIdentifier("id_confirm_btn", "id",
					getApplicationContext().getPackageName());
			Button confirmButton = findViewById(confirmButtonId);
			// The button is wired only after the content is in place, so it cannot be confirmed
			// before anything is shown.
			confirmButton.setOnClickListener(TransactionActivity.this);
			// When `checkTimeout` returns false the activity closes.
			if (!TimeoutTimer.checkTimeout(TransactionActivity.this, getIntent()))
				finish();
			super.onPostExecute(result);
		}
	}
	
	@Override
    protected void onPause() {
        Logger.i(LOG_TAG, "onPause called");
        super.onPause();
        // A pause caused by `finish()` from confirm or back is skipped; any other pause, such as
        // leaving the app, counts as a cancel.
        if (!isFinishing())
        {
        	TimeoutTimer.sendResult(getIntent(), ASMError.Error.CANCELED.code());
        	finish();
        }
    }

}
