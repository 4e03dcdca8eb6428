/*
 * Tests TimeoutTimer.startActivityForResult, which blocks the thread that calls it until the
 * started activity answers or a timeout passes. Each test calls it from a new thread that puts the
 * return value into a one-slot queue. The test waits for the started intent on the application's
 * shadow, builds that activity from the intent and drives it. The three cases are a pick in
 * SelectFromDialogActivity, a timeout with nothing picked, and a confirmation in
 * TransactionActivity. Polling the queue with a five second limit makes a worker that never
 * returns fail the test instead of hanging it.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;
import android.widget.ListView;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;
import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.TransactionActivity;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.hihonor.hnasm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeoutTimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The return value is wrapped in an Object[] because ArrayBlockingQueue rejects null elements,
     * and the timeout case returns null; one slot suffices because each test starts one worker.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);

    /** Asks for a pick from a worker thread, as the ASM does, and returns the intent it started. */
    private Intent pickFromWorker() throws InterruptedException {
        return startFromWorker(new Intent(app, SelectFromDialogActivity.class)
                .putStringArrayListExtra("DIALOGLIST", new ArrayList<>(Arrays.asList("alice", "bob")))
                .putExtra("DIALOGTITLEID", "Choose an account"));
    }

    private Intent startFromWorker(Intent intent) throws InterruptedException {
        // Starting an activity from the Application context rather than from an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Thread(() -> results.add(new Object[] {TimeoutTimer.startActivityForResult(app, intent, null, 0)})).start();
        // The worker thread starts the activity some time after launch, so the test polls up to
        // 500 times at 10 ms before giving up.
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void theWaitingCallerGetsTheNameTheUserPicks() throws Exception {
        Intent started = pickFromWorker();
        // The dialog's list holds DIALOGLIST in order, so clicking position 1 picks "bob".
        ActivityController<SelectFromDialogActivity> picker = Robolectric.buildActivity(SelectFromDialogActivity.class, started).setup();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        list.performItemClick(list, 1, 1);

        assertEquals("bob", results.poll(5, TimeUnit.SECONDS)[0]);
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void afterTheTimeoutTheCallerGetsNullAndTheScreenCloses() throws Exception {
        Intent started = pickFromWorker();

        // Moving the main looper's clock forward two minutes passes the timer's limit without any
        // pick, so the worker returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertNull(results.poll(5, TimeUnit.SECONDS)[0]);
        // An activity built from the same intent after the timeout is already finishing, instead
        // of waiting for a pick.
        assertTrue(Robolectric.buildActivity(SelectFromDialogActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void aTransactionIsShownAndItsConfirmationReturned() throws Exception {
        Intent started = startFromWorker(new Intent(app, TransactionActivity.class)
                .putExtra("TRANSACTION", Base64.encodeToString("Pay 10 EUR".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                .putExtra("TRANSACTION_TYPE", "text/plain"));
        TransactionActivity screen = Robolectric.buildActivity(TransactionActivity.class, started).setup().get();
        TextView text = screen.findViewById(R.id.transaction_text);
        // The text is filled in after setup, so the loop idles the main looper for up to 200
        // rounds of 10 ms until it appears.
        for (int i = 0; i < 200 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Pay 10 EUR", text.getText().toString());
        screen.findViewById(R.id.id_confirm_btn).performClick();

        // Confirming hands the worker the SUCCESS error code rather than the transaction text.
        assertEquals(ASMError.Error.SUCCESS.code(), results.poll(5, TimeUnit.SECONDS)[0]);
    }
}
