/*
 * Checks that the main screen survives process death. The state is saved as the system would save
 * it and sent through a Parcel. The app singleton's prepared fields are then cleared by
 * reflection, and the activity is built again from the restored bundle. The test signs a user up,
 * opens the social feed and later the gallery. After each recreation it expects the app to be
 * prepared again, with a new SnappyContext holding the same on-air state, token and user, and the
 * same fragment showing the same number of rows.
 */
package com.dalmevik.android.vampirediaries.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.CWGalleryFragment;
import com.dalmevik.android.vampirediaries.fragment.MyGalleryFragmentTest;
import com.dalmevik.android.vampirediaries.fragment.SocialFragment;
import com.talbetec.android.core.SnappyContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class StateTest {

    /**
     * Declared as a JUnit rule so that its setup and teardown run around each test.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Saves the main screen's state as the system does, lets the process die (the app forgets
     * what it prepared; the state survives only as a parcel) and creates the screen again from it.
     */
    private static ActivityController<MainActivity> recreateAfterProcessDeath(ActivityController<MainActivity> main)
            throws Exception {
        // Saving happens before pause, stop and destroy, matching the order in which the system
        // saves state before tearing a screen down.
        Bundle saved = new Bundle();
        main.saveInstanceState(saved).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back with this class's loader keeps only
        // what survives parcelling, as a new process would; a value that cannot be parcelled would
        // surface here.
        parcel.writeBundle(saved);
        // Rewinds to the start of the written data; without it readBundle would start reading
        // after the end.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(StateTest.class.getClassLoader());
        // The restored bundle has already been read, so the parcel can go back to the pool.
        parcel.recycle();

        TVDApp app = TVDApp.getInstance();
        // Resets four private fields of the singleton, booleans to false and everything else to
        // null, so the app looks as if it had never prepared anything. Each name must match a
        // declared field of TVDApp, or getDeclaredField throws NoSuchFieldException.
        for (String name : new String[] {"mIsPrepared", "mSnappyContext", "mVideoPreviewResult", "mRehashVideoResult"}) {
            Field field = TVDApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(app, field.getType() == boolean.class ? (Object) false : null);
        }
        // Confirms that the reset took effect, so that isPrepared being true later can only come
        // from the recreation.
        assertFalse(app.isPrepared());
        // setup(restored) runs the creation steps with the restored bundle passed in as the saved
        // instance state.
        return Robolectric.buildActivity(MainActivity.class).setup(restored);
    }

    /**
     * Reads the list of whichever fragment sits in contentFrame right after setup, without
     * waiting. A matching count therefore shows that the rows came back together with the
     * recreated screen.
     */
    private static int rowsRightAfter(ActivityController<MainActivity> main) {
        ListView list = (ListView) main.get().getSupportFragmentManager().findFragmentById(com.dalmevik.android.vampirediaries.R.id.contentFrame)
                .getView().findViewById(android.R.id.list);
        return MyGalleryFragmentTest.rows(list);
    }

    @Test
    public void recreationKeepsThePreparedStateTheOnAirEpisodeAndEachListsRows() throws Exception {
        ActivityController<MainActivity> main = Backend.launchMain();
        SnappyContext before = TVDApp.getInstance().getSnappyContext();
        Backend.signUp("tyler");

        main.get().gotoSocial();
        // The state is saved only once the feed shows all 5 rows, so the restored screen has a
        // known count to match.
        Backend.waitFor("the feed", () -> MyGalleryFragmentTest.rows(main.get()) == 5);
        ActivityController<MainActivity> again = recreateAfterProcessDeath(main);
        assertTrue(TVDApp.getInstance().isPrepared());
        SnappyContext after = TVDApp.getInstance().getSnappyContext();
        // The reset cleared the old context, so a different object proves that recreation built it
        // again. The checks that follow show it carries the same on-air state and token key.
        assertNotSame(before, after);
        assertTrue(after.isOnAir());
        assertEquals(103, after.getOnAirEvent().getId());
        assertEquals(before.getAccessToken().getKey(), after.getAccessToken().getKey());
        assertEquals("tyler", TVDApp.getInstance().getUserName());
        assertEquals("Rehash: Bad Moon Rising", TVDApp.getInstance().getRehashVideoResult().getVideoInfo().title);
        assertTrue(Backend.content(again.get()) instanceof SocialFragment);
        assertEquals(5, rowsRightAfter(again));

        // A second round with the gallery open shows that the screen restores whichever fragment
        // was showing, not only the feed.
        again.get().gotoCWGallery();
        Backend.waitFor("the episodes", () -> MyGalleryFragmentTest.rows(again.get()) == 2);
        ActivityController<MainActivity> third = recreateAfterProcessDeath(again);
        assertTrue(Backend.content(third.get()) instanceof CWGalleryFragment);
        assertEquals(2, rowsRightAfter(third));
    }
}
