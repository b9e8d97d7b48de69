/*
 * Launches the splash screen against the test backend and follows it to the main screen. The wait
 * captures the intent the splash starts; by then the app must be prepared, signed in and aware of
 * the on-air event. That same intent then builds MainActivity, whose home list must hold four rows
 * taken from string resources and from the backend's rehash and preview playlists.
 */
package com.dalmevik.android.vampirediaries.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.model.ImageFrameItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class LaunchTest {

    @Rule
    public Backend backend = new Backend();

    /** From the launcher through sign-in, start info, schedule and playlists to Home's four rows. */
    @Test
    public void splashPreparesTheAppAndOpensHome() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        long start = System.currentTimeMillis();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent; the wait ends once the splash has
        // started its next activity.
        Backend.waitFor("MainActivity", () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash finishes itself once it hands over to the main screen.
        assertTrue(splash.get().isFinishing());
        assertTrue(TVDApp.getInstance().isPrepared());
        // signed in with an access token, and the schedule found the episode on air
        assertTrue(TVDApp.getInstance().getSnappyContext().getAccessToken().getKey().length() > 0);
        assertTrue(TVDApp.getInstance().isOnAir());
        assertEquals(103, TVDApp.getInstance().getSnappyContext().getOnAirEvent().getId());

        // Building with the captured intent gives the main screen whatever extras the splash
        // passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ListAdapter rows = ((ListView) main.findViewById(R.id.contentFrame).findViewById(R.id.listView)).getAdapter();
        // Home shows the two fixed rows, Get Social and Caption Now, followed by the two video
        // rows.
        assertEquals(4, rows.getCount());
        assertEquals(main.getString(R.string.homeGetSocial), ((ImageFrameItem) rows.getItem(0)).getTitle());
        assertEquals(main.getString(R.string.homeCaptionNow), ((ImageFrameItem) rows.getItem(1)).getTitle());
        // New Rehash shows the first rehash video, Preview the last preview
        assertEquals("Rehash: Bad Moon Rising", ((ImageFrameItem) rows.getItem(2)).getLabel());
        assertEquals("Sneak peek: Kill or Be Killed", ((ImageFrameItem) rows.getItem(3)).getLabel());
        // The rehash row's image comes from the local backend's media path.
        assertEquals("http://127.0.0.1:8089/media/rehash-301.jpg", ((ImageFrameItem) rows.getItem(2)).getImageRef().getUri().toString());
    }
}
