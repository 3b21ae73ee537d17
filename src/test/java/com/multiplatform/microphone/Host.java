package com.multiplatform.microphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import webservice.WebService;

/** What the tests need of their host: the webservice stand-in in-process, and a main looper run until a job is done. */
final class Host {
    private Host() {}

    static WebService startServer() throws Exception {
        return WebService.start(8720);
    }

    /** Runs the main looper (the app's AsyncTasks call back on it) until the condition holds. */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
