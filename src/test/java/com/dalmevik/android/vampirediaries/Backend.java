package com.dalmevik.android.vampirediaries;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Starts a fresh backend stand-in for each test, on the port of the app's config, and stops it
 * after.
 */
public class Backend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.fromAppConfig();
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper, whose clock moves only when idled, while background work goes on in
     * real time, until the condition holds or 20 s have passed.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, done);
    }
}
