package com.dalmevik.android.vampirediaries;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.dalmevik.android.vampirediaries.screens.SplashActivity;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.talbetec.android.core.SaveUsernameCallback;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Launches the app from its splash, as a user does, and returns the main screen it opens. */
    public static ActivityController<MainActivity> launchMain() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Saves the app's user name, as the Username screen does. */
    public static void signUp(String username) throws InterruptedException {
        boolean[] saved = new boolean[1];
        TVDApp.getInstance().saveUser(username, new SaveUsernameCallback() {
            @Override
            public void onSuccess(String uid) {
                saved[0] = true;
            }

            @Override
            public void onError(ResponseException e, String error) {
                throw new AssertionError("sign-up refused: " + error, e);
            }
        });
        waitFor("the user saved", () -> saved[0]);
    }

    /** A tap on a list's row; like a finger's, it clicks no row that the list holds disabled. */
    public static void tap(ListView list, int position) {
        if (list.getAdapter().isEnabled(position)) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }

    /** The fragment that the main screen shows as its content. */
    public static Fragment content(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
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
