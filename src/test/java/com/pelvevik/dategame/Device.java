package com.pelvevik.dategame;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Waiting for the app's server calls under Robolectric. */
final class Device {

    private Device() {
    }

    /**
     * Idles the main looper until done holds: an AsyncTask's request runs on a real background thread, and its
     * onPostExecute is posted to the (paused) main looper.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the server's reply");
    }

    /** Waits until every AsyncTask started with execute() so far has run, onPostExecute included (they run one at a time). */
    static void waitForQueuedTasks() throws Exception {
        CountDownLatch after = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
        waitFor(() -> after.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
