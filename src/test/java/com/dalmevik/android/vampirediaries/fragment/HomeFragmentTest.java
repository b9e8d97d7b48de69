/*
 * Checks the home list's rows. Rows 2 and 3 start VideoActivity with their video titles, row 1
 * opens Caption Now and row 0 opens Social. When event 103 is off air, row 1 instead shows a wait
 * dialog whose negative button opens the CW gallery.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.model.VideoInfo;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.dalmevik.android.vampirediaries.screens.VideoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class HomeFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Tapping may start a fragment transaction; calling content again idles the main looper so
     * that the transaction is applied before the caller looks.
     */
    static void tapRow(MainActivity main, int position) {
        Backend.tap((ListView) Backend.content(main).getView().findViewById(R.id.listView), position);
        Backend.content(main);
    }

    @Test
    public void eachRowLeadsWhereItSays() throws Exception {
        MainActivity main = Backend.launchMain().get();

        tapRow(main, 2);
        // getNextStartedActivity hands out each started intent once, so this reads the one that
        // this tap started.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Rehash: Bad Moon Rising", ((VideoInfo) video.getParcelableExtra(VideoActivity.EXTRA_VIDEO_INFO)).title);
        tapRow(main, 3);
        video = shadowOf(main).getNextStartedActivity();
        assertEquals("Sneak peek: Kill or Be Killed", ((VideoInfo) video.getParcelableExtra(VideoActivity.EXTRA_VIDEO_INFO)).title);

        // Back after Caption Now must return to Home before row 0 can be tapped in its list.
        tapRow(main, 1);
        assertTrue(Backend.content(main) instanceof CaptionNowFragment);
        main.onBackPressed();
        assertTrue(Backend.content(main) instanceof HomeFragment);
        tapRow(main, 0);
        assertTrue(Backend.content(main) instanceof SocialFragment);
    }

    @Test
    public void offAirCaptionNowShowsTheWaitDialogWhoseGalleryButtonOpensTheCwGallery() throws Exception {
        long now = System.currentTimeMillis();
        // Event 103 began 7200000 ms (two hours) ago and lasted 3600000 ms, so it ended an hour
        // ago.
        backend.server.moveEvent(103, now - 7200000, 3600000);
        MainActivity main = Backend.launchMain().get();

        tapRow(main, 1);
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(main.getString(R.string.viewGallery), wait.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog shows over Home; no fragment has changed yet.
        assertTrue(Backend.content(main) instanceof HomeFragment);
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Backend.content(main) instanceof CWGalleryFragment);
    }
}
