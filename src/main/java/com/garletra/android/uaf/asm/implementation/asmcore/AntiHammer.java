/*
 * Counts failed verification attempts in an ASMDatabase under the key "anti_hammer" and wipes the
 * database once the count reaches ten. setDatabase must be called first, because every other
 * method dereferences the database field. recordAttempt updates the counter and returns what
 * resetOnLimit returns, so a caller learns from one call whether the wipe happened.
 */
package com.garletra.android.uaf.asm.implementation.asmcore;

import android.util.Log;

import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.Logger;

public final class AntiHammer {

	private static final String TAG = "AntiHammer";
	private static final String NNL_AK_CONFIG = "NNL_AK_CONFIG";
	public static final String ANTI_HAMMER_NAME = "anti_hammer";
	private ASMDatabase database;

	public AntiHammer() {

	}

	public void setDatabase(Object database, String password) {
		this.database = (ASMDatabase) database;
	}

	/**
	 * Fires only when the count equals exactly 10. The NNL_AK_CONFIG value is read before
	 * resetDatabase and written back afterwards so that it survives the wipe. It returns true even
	 * if a database call threw and the reset was skipped.
	 */
	public boolean resetOnLimit() {
		/** reset the database (keeping the config) after 10 failed attempts */
		if (getFailedAttempts() == 10) {
			Log.d(TAG, "Database cleaned!");
			String config = null;
			try {
				config = database.getValue(NNL_AK_CONFIG);
				database.resetDatabase();
				database.putKeyValue(NNL_AK_CONFIG, config);

			} catch (ASMException e) {
				Logger.e(TAG, e);
			}
			return true;
		}
		return false;
	}

	public int getFailedAttempts() {
		String tmp = "";
		try {
			// A missing key or a read error both count as zero. A stored value that isn't a
			// decimal integer makes parseInt throw NumberFormatException out of this method.
			tmp = database.getValue(ANTI_HAMMER_NAME);
			if (tmp == null)
				tmp = "0";
		} catch (ASMException e) {
			Logger.e(TAG, e);
			tmp = "0";
		}

		return Integer.parseInt(tmp);
	}

	public boolean recordAttempt(boolean isSuccess) {
		if (isSuccess) {
			String tmp = Integer.toString(0);
			try {
				database.putKeyValue(ANTI_HAMMER_NAME, tmp);
			} catch (ASMException e) {
				Logger.e(TAG, e);
			}
		} else {
			boolean allValueIsZero = true;

			String failedAttemptsText = "";
			try {
				failedAttemptsText = database.getValue(ANTI_HAMMER_NAME);
				if (failedAttemptsText == null)
					failedAttemptsText = "0";
			} catch (ASMException e) {
				Logger.e(TAG, e);
				failedAttemptsText = "0";
			}

			allValueIsZero = failedAttemptsText.length() == 0;

			if (allValueIsZero) {
				try {
					String tmp = Integer.toString(0);
					database.putKeyValue(ANTI_HAMMER_NAME, tmp);
				} catch (ASMException e) {
					Logger.e(TAG, e);
				}
			}
			// For example, a stored "9" plus this failure gives 10, which makes resetOnLimit wipe
			// the database.
			int attempt = getFailedAttempts() + 1;
			Log.d(TAG, "False attempts times:" + attempt);
			try {
				String tmp = Integer.toString(attempt);
				database.putKeyValue(ANTI_HAMMER_NAME, tmp);
			} catch (ASMException e) {
				Logger.e(TAG, e);
			}

		}
		return resetOnLimit();
	}
}
