/*
 * Launches the splash screen with no backend answering and waits until an alert dialog appears. It
 * then checks that the alert shows the try-later message and that the app did not become prepared.
 * Pressing the alert's positive button must finish the activity without starting any other screen.
 * The polling loop is needed because the alert does not appear right after setup.
 */
package com.dalmevik.android.vampirediaries.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class SplashActivityNoServerTest {

    /** With no server answering, the launch shows the no-internet alert, and its button ends the splash. */
    @Test
    public void noServerShowsAlertWhoseButtonEndsTheSplash() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();

        // Polls for up to 20 seconds. Each pass runs main-looper tasks due within the next 100 ms,
        // then sleeps 20 ms of real time so that work on other threads can post its result. The
        // loop stops as soon as the latest dialog is an AlertDialog; if the deadline passes first,
        // the null check below reports it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no alert shown", alert);
        assertTrue(alert.isShowing());
        assertFalse(TVDApp.getInstance().isPrepared());
        assertEquals(activity.getString(R.string.msgTryLater),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The activity must still be alive here, so the finishing seen after the click can only
        // come from the button.
        assertFalse(activity.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so that isFinishing reflects what the button did.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // A null next activity means the splash closed without launching any other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
