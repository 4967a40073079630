/*
 * Runs a blocking call on its own thread with its own Looper and reports how the call ended. The
 * constructor starts the thread and returns only once the Handler exists, so ui() can post steps
 * to that loop and wait for each. end() gives the call's result or rethrows what it threw. handler
 * and result are volatile because the flow thread writes them and the test thread polls them.
 */
package com.jalvedex.web;

import android.os.Handler;
import android.os.Looper;

import com.jalvedex.TestHost;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a blocking registration call on its own Looper thread, where RegisterDialog nests
 * Looper.loop() (Robolectric's main looper cannot leave a nested loop). The test plays the user by
 * running steps on that thread and idles the main looper for the server's answers.
 */
final class Flow extends Thread {
    private final Callable<Integer> call;
    private volatile Handler handler;
    /**
     * Holds the Integer the call returned or the Throwable it threw; null while the call still
     * runs.
     */
    private volatile Object result;

    Flow(Callable<Integer> call) {
        this.call = call;
        start();
        TestHost.waitFor(() -> handler != null);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        try {
            result = call.call();
        } catch (Throwable t) {
            // Catching Throwable keeps assertion failures inside the flow from dying on this
            // thread; end() rethrows them on the test thread.
            result = t;
        }
    }

    /** Runs step on the flow's thread and waits for it. */
    void ui(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            step.run();
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                // After the call has returned, nothing loops on this thread, so a step posted then
                // never runs and fails here after ten seconds.
                throw new AssertionError("step did not run");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the call to return and gives its result. */
    int end() {
        TestHost.waitFor(() -> result != null);
        if (result instanceof Throwable) {
            throw new AssertionError((Throwable) result);
        }
        return (Integer) result;
    }
}
