/*
 * Checks Caption Now against a scheduled event. With event 103 begun about 12.3 s earlier, the
 * frame count matches the elapsed time, the newest frame is selected, frames load over HTTP and
 * new ones arrive. Selecting a frame leads to the Username screen until a user is saved, then to
 * the editor with that frame's time and image.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.view.CaptionsFlow;
import com.talbetec.android.core.view.adapter.CaptionsFlowAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(AppTestRunner.class)
public class CaptionNowFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Counts the whole 5000 ms steps since start by the server's clock, at least 1; for example,
     * 12300 ms elapsed gives 12300 / 5000 = 2.
     */
    private static long elapsedFrames(long start) {
        return Math.max(1, (TVDApp.getInstance().getSnappyContext().getServerTime() - start) / 5000);
    }

    @Test
    public void framesOfTheEpisodeAdvanceAndSelectLeadsToUsernameThenToTheEditor() throws Exception {
        // whole seconds, as the schedule gives times
        long start = (System.currentTimeMillis() - 12300) / 1000 * 1000;
        // Event 103 begins at start and runs for 3600000 ms, one hour, so it is on air for the
        // whole test.
        backend.server.moveEvent(103, start, 3600000);
        MainActivity main = Backend.launchMain().get();
        main.gotoCaptionNow();
        CaptionNowFragment captionNow = (CaptionNowFragment) Backend.content(main);
        CaptionsFlow flow = (CaptionsFlow) captionNow.getView().findViewById(R.id.captionsFlow);
        CaptionsFlowAdapter frames = (CaptionsFlowAdapter) flow.getAdapter();

        long before = elapsedFrames(start);
        int count = frames.getCount();
        // The count is read between two readings of the elapsed steps, so it may lag the first
        // reading by one frame but may not pass the second.
        assertTrue(count + " frames", count >= before - 1 && count <= elapsedFrames(start));
        assertEquals(count - 1, flow.getSelectedItemPosition());
        // each frame is an image of the episode at its time, served by the backend
        ImageRef frame = frames.getImageRef(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(frame.getUri().toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/jpeg", connection.getContentType());
        // At one frame per 5 s, a new one arrives well within waitFor's 20 s.
        Backend.waitFor("the next frame", () -> frames.getCount() > count);

        captionNow.getView().findViewById(R.id.selectBtn).performClick();
        assertTrue(Backend.content(main) instanceof UsernameFragment);
        main.onBackPressed();
        Backend.signUp("damon");
        // Fetched again after back and sign-up rather than reusing the earlier reference.
        captionNow = (CaptionNowFragment) Backend.content(main);
        flow = (CaptionsFlow) captionNow.getView().findViewById(R.id.captionsFlow);
        flow.setSelection(1);
        captionNow.getView().findViewById(R.id.selectBtn).performClick();
        EditCaptionFragment editor = (EditCaptionFragment) Backend.content(main);
        assertEquals(start + 5000, editor.getArguments().getLong("CAPTION_TIME"));
        assertEquals(frames.getImageRef(1), editor.getArguments().getParcelable("IMAGE_REF"));
    }
}
