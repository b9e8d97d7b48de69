/*
 * Opens Rehash from the left menu and plays its videos in VideoActivity. play taps a row and
 * returns the intent the main screen started; that intent, carrying a VideoInfo extra, then builds
 * the video activity. One test checks the list, the player's path and state, the share text and
 * Done. The other removes the active network before building the activity and expects an alert
 * whose button finishes it.
 */
package com.dalmevik.android.vampirediaries.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.model.VideoInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(AppTestRunner.class)
public class RehashAndVideoTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens Rehash from the left menu. */
    private static ListView openRehash(MainActivity main) {
        // Left menu item 2 is Rehash.
        main.onLeftMenuItemSelected(2, new int[0], 0);
        return (ListView) Backend.content(main).getView().findViewById(R.id.listView);
    }

    /** Taps the given video of the Rehash list. */
    private static Intent play(MainActivity main, ListView list, int position) {
        Backend.tap(list, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rehashListsThePlaylistAndTheVideoPlaysSharesAndCloses() throws Exception {
        MainActivity main = Backend.launchMain().get();
        ListView list = openRehash(main);
        // The list holds three items, and item 1 is labelled with the backend's "The Return"
        // video.
        assertEquals(3, list.getCount());
        assertEquals("Rehash: The Return", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.labelTxtView)).getText().toString());

        Intent play = play(main, list, 1);
        VideoInfo info = play.getParcelableExtra(VideoActivity.EXTRA_VIDEO_INFO);
        // The tapped row's VideoInfo points at the backend's rehash-302 file.
        assertEquals("http://127.0.0.1:8089/videos/rehash-302.mp4", info.videoUri);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(info.videoUri, player.getVideoPath());
        // The activity hands that path to the player and starts it as soon as it is set up.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(video).getNextStartedActivity();
        // The shared text is shareMessage2 followed by a link naming the same rehash-302 video.
        assertEquals(main.getString(R.string.shareMessage2) + " http://www.tvnetwork.example/video/series/?play=rehash-302",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        video.findViewById(R.id.doneBtn).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void withoutNetworkTheVideoShowsTheAlertThatClosesIt() throws Exception {
        MainActivity main = Backend.launchMain().get();
        Intent play = play(main, openRehash(main), 0);
        // The network is cleared only after the play intent is captured, so only the video
        // activity's setup sees the missing connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msgNoInternet), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Confirming the no-internet alert finishes the video activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.content(main);
        assertTrue(video.isFinishing());
    }
}
