/*
 * Walks the CW gallery as a user would. After two featured episodes load from the backend, it
 * checks the first one, taps the title header without effect and opens an episode's snaps. It then
 * opens a snap in the share screen, where delete is hidden and share shown, and goes back.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.talbetec.android.core.model.GalleryEpisode;
import com.talbetec.android.core.model.GallerySnap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CWGalleryFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void featuredEpisodesLeadToTheirSnapsWhichOpenWithoutDelete() throws Exception {
        MainActivity main = Backend.launchMain().get();
        main.gotoCWGallery();
        ListView episodes = MyGalleryFragmentTest.list(main);
        Backend.waitFor("the episodes", () -> MyGalleryFragmentTest.rows(episodes) == 2);
        // getHeaderViewsCount is the position of the first episode, since header rows come before
        // the adapter's rows.
        GalleryEpisode newest = (GalleryEpisode) episodes.getItemAtPosition(episodes.getHeaderViewsCount());
        assertEquals(102, newest.getId());
        assertEquals("The Return", newest.toString());
        assertEquals("http://127.0.0.1:8089/featured/102.jpg", newest.getImageUrl());

        // the title row above the episodes is no episode
        Backend.tap(episodes, episodes.getHeaderViewsCount() - 1);
        assertTrue(Backend.content(main) instanceof CWGalleryFragment);
        // performItemClick on the list calls the listener directly, with no enabled check; header
        // count plus one is the second episode.
        episodes.performItemClick(null, episodes.getHeaderViewsCount() + 1, 0);
        assertTrue(Backend.content(main) instanceof CWGalleryEpisodeFragment);
        ListView snaps = MyGalleryFragmentTest.list(main);
        Backend.waitFor("the episode's snaps", () -> MyGalleryFragmentTest.rows(snaps) == 2);
        GallerySnap snap = (GallerySnap) snaps.getItemAtPosition(snaps.getHeaderViewsCount());
        assertEquals("Founder's Day", snap.toString());

        // Again a header row: the tap must leave the episode screen in place.
        Backend.tap(snaps, snaps.getHeaderViewsCount() - 1);
        assertTrue(Backend.content(main) instanceof CWGalleryEpisodeFragment);
        snaps.performItemClick(null, snaps.getHeaderViewsCount(), 0);
        ShareCaptionFragment share = (ShareCaptionFragment) Backend.content(main);
        assertEquals(View.GONE, share.getView().findViewById(R.id.deleteBtn).getVisibility());
        assertEquals(View.VISIBLE, share.getView().findViewById(R.id.shareBtn).getVisibility());
        // Back pops the share screen and restores the episode's snap list.
        main.onBackPressed();
        assertTrue(Backend.content(main) instanceof CWGalleryEpisodeFragment);
    }
}
