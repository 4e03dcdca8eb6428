/*
 * A chosen name and a cancel both end in finishWith, which logs the result, returns it through
 * TimeoutTimer.sendResult and closes the activity.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.garletra.android.utils.Logger;
import com.garletra.android.utils.TimeoutTimer;

import java.util.ArrayList;

/**
 * Lets the user pick one of the names in extra DIALOGLIST, under the title in extra
 * DIALOGTITLEID. The chosen name, or null when the user backs out, goes back through
 * TimeoutTimer.sendResult.
 */
public class SelectFromDialogActivity extends Activity {

    private static final String LOG_TAG = SelectFromDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When TimeoutTimer.checkTimeout refuses the intent, the activity closes at once and sends
        // no result.
        if (!TimeoutTimer.checkTimeout(this, getIntent())) {
            finish();
            return;
        }
        ArrayList<String> items = getIntent().getStringArrayListExtra("DIALOGLIST");
        // A missing list gives an empty dialog instead of a failure. names is final so that the
        // click listener can index it by which.
        final String[] names = items == null ? new String[0] : items.toArray(new String[0]);
        // A cancel, such as the back key, sends null.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("DIALOGTITLEID"))
                .setItems(names, (dialog, which) -> finishWith(names[which]))
                .setOnCancelListener(dialog -> finishWith(null))
                .show();
    }

    private void finishWith(String selected) {
        Logger.i(LOG_TAG, "selected: " + selected);
        TimeoutTimer.sendResult(getIntent(), selected);
        finish();
    }
}
