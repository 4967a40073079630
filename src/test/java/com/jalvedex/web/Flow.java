package com.jalvedex.web;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.core.RegisterDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Runs a blocking registration call on the main thread, where RegisterDialog nests a real
 * Looper.loop() as in an app, while a second thread plays the user: it runs its steps on the main
 * thread through that loop. The loop ends by an exception, which Robolectric would otherwise keep
 * as the main looper's death.
 */
final class Flow extends Thread {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<Flow> user;
    private volatile Throwable failure;

    private Flow(Consumer<Flow> user) {
        this.user = user;
    }

    static int run(Callable<Integer> call, Consumer<Flow> user) throws Exception {
        Flow flow = new Flow(user);
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            flow.start();
            int result = call.call();
            flow.join(10000);
            if (flow.failure != null) {
                throw new AssertionError(flow.failure);
            }
            return result;
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
    }

    @Override
    public void run() {
        try {
            user.accept(this);
        } catch (Throwable t) {
            failure = t;
            // Let the blocked call return so that the test can fail.
            ui(() -> {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof RegisterDialog && dialog.isShowing()) {
                        ((RegisterDialog) dialog).endDialog(-1);
                    }
                }
            });
        }
    }

    /** Runs step on the main thread and waits for it. */
    void ui(Runnable step) {
        get(() -> {
            step.run();
            return null;
        });
    }

    <T> T get(Supplier<T> step) {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try {
                result[0] = step.get();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("main thread did not run the step");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result[1] != null) {
            throw new AssertionError((Throwable) result[1]);
        }
        return (T) result[0];
    }

    /** Waits (10 s at most) until cond holds on the main thread. */
    void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!get(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a shown dialog of the type to be the latest one and gives it. */
    <T extends Dialog> T shown(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(get(ShadowDialog::getLatestDialog));
    }
}
