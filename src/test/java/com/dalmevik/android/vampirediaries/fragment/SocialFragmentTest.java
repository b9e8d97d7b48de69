/*
 * Exercises the social feed on the main screen. It covers the backend's five entries, the network
 * and tag filters listed in the right menu, sharing one entry, and opening it as a web page. row
 * binds an entry through the adapter directly, offset past the headers, and text reads one of that
 * row's text views. The feed list and the right menu are looked up again after each filter choice
 * rather than reused.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.screens.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SocialFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private static View row(ListView list, int index) {
        // Passing null as the convert view makes the adapter build a fresh row, so the row shows
        // only the entry bound here.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView rightMenu(MainActivity main) {
        Backend.content(main);
        return (ListView) main.findViewById(R.id.rightMenuFrame).findViewById(R.id.listView);
    }

    @Test
    public void theFeedLoadsPerFilterShowsItsEntriesAndSharesOrOpensThem() throws Exception {
        MainActivity main = Backend.launchMain().get();
        main.gotoSocial();
        ListView feed = MyGalleryFragmentTest.list(main);
        Backend.waitFor("the feed", () -> MyGalleryFragmentTest.rows(feed) == 5);

        View first = row(feed, 0);
        assertEquals("Mystic Falls Fan", text(first, R.id.textViewDisplayName));
        assertEquals("@mysticfan", text(first, R.id.textViewUserName));
        assertEquals("Tonight's episode is unreal #TVD", text(first, R.id.textViewContent));
        // Published times are shown relative to now, such as "3 minutes ago" for the first entry
        // and "3 hours ago" for the third.
        assertEquals("3 minutes ago", text(first, R.id.textViewPublished));
        assertEquals(View.VISIBLE, first.findViewById(R.id.socialImgView).getVisibility());
        View withMedia = row(feed, 2);
        // An entry with media hides its text content and shows the posted image instead.
        assertEquals(View.GONE, withMedia.findViewById(R.id.textViewContent).getVisibility());
        assertEquals(View.VISIBLE, withMedia.findViewById(R.id.imageViewPostedImage).getVisibility());
        assertEquals("3 hours ago", text(withMedia, R.id.textViewPublished));

        // the right menu lists the feed's networks and their tags
        ListView filters = rightMenu(main);
        String[] titles = new String[filters.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) filters.getItemAtPosition(i);
        }
        // Tags are indented four spaces under their network, and a network without tags, such as
        // tumblr here, stands alone before the next network.
        assertArrayEquals(new String[] {"All", "twitter", "    #TVD", "    #Delena", "facebook", "    #BehindTheScenes",
                "tumblr", "instagram", "    #TVD"}, titles);
        // Position 1 is twitter, which narrows the feed to two entries; position 3 is #Delena
        // under twitter, which leaves one.
        filters.performItemClick(null, 1, 1);
        ListView twitter = MyGalleryFragmentTest.list(main);
        Backend.waitFor("the twitter feed", () -> MyGalleryFragmentTest.rows(twitter) == 2);
        rightMenu(main).performItemClick(null, 3, 3);
        ListView delena = MyGalleryFragmentTest.list(main);
        Backend.waitFor("the #Delena feed", () -> MyGalleryFragmentTest.rows(delena) == 1);
        View entry = row(delena, 0);
        assertEquals("Salvatore Brothers", text(entry, R.id.textViewDisplayName));

        entry.findViewById(R.id.imageButtonShare).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the display name and the content joined by a newline.
        assertEquals("Salvatore Brothers\nWho else is watching live? #TVD #Delena", send.getStringExtra(Intent.EXTRA_TEXT));

        entry.performClick();
        Backend.content(main);
        // Opening the entry adds a fragment tagged WebSocialFragment whose view is a WebView
        // loaded with the post's address on the local backend.
        WebSocialFragment page = (WebSocialFragment) main.getSupportFragmentManager().findFragmentByTag("WebSocialFragment");
        assertEquals("http://127.0.0.1:8089/social/posts/2", shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl());
        // The page sits in slidingmenumain rather than the content frame. Back removes it and
        // leaves the social feed as content.
        assertTrue(page.getView().getParent() == main.findViewById(R.id.slidingmenumain));
        main.onBackPressed();
        Backend.content(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WebSocialFragment"));
        assertTrue(Backend.content(main) instanceof SocialFragment);
    }
}
