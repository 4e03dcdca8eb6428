package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;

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
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);

    /** Asks for a pick from a worker thread, as the ASM does, and returns the intent it started. */
    private Intent pickFromWorker() throws InterruptedException {
        Intent intent = new Intent(app, SelectFromDialogActivity.class)
                .putStringArrayListExtra("DIALOGLIST", new ArrayList<>(Arrays.asList("alice", "bob")))
                .putExtra("DIALOGTITLEID", "Choose an account")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Thread(() -> results.add(new Object[] {TimeoutTimer.startActivityForResult(app, intent, null, 0)})).start();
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
        ActivityController<SelectFromDialogActivity> picker = Robolectric.buildActivity(SelectFromDialogActivity.class, started).setup();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        list.performItemClick(list, 1, 1);

        assertEquals("bob", results.poll(5, TimeUnit.SECONDS)[0]);
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void afterTheTimeoutTheCallerGetsNullAndTheScreenCloses() throws Exception {
        Intent started = pickFromWorker();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertNull(results.poll(5, TimeUnit.SECONDS)[0]);
        assertTrue(Robolectric.buildActivity(SelectFromDialogActivity.class, started).setup().get().isFinishing());
    }
}
