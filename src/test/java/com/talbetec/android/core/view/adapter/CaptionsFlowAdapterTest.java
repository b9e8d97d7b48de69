/*
 * Drives CaptionsFlowAdapter and CaptionsFlow under Robolectric with a fake server clock. The
 * adapter is expected to hold one caption frame per five seconds of the event that have passed,
 * and to schedule its next refresh on the main looper at the next five-second boundary. Each frame
 * is expected to link to an image named after its time shifted by the event's time_delta. The flow
 * is expected to treat a cancelled touch like a lift and to accept a null adapter. Every test
 * builds the same 60 s event starting at START, so only the clock decides where in the event the
 * adapter stands.
 */
package com.talbetec.android.core.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.talbetec.android.core.SaveUsernameCallback;
import com.talbetec.android.core.SnappyContext;
import com.talbetec.android.core.model.AppConfig;
import com.talbetec.android.core.model.ImageParamsResult;
import com.talbetec.android.core.model.OAuthToken;
import com.talbetec.android.core.model.ScheduleInfo;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.model.SnappyUser;
import com.talbetec.android.core.model.StartInfo;
import com.talbetec.android.core.util.SnappyUtils;
import com.talbetec.android.core.view.CaptionsFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Date;

@RunWith(AppTestRunner.class)
public class CaptionsFlowAdapterTest {

    /**
     * Start of the event in epoch milliseconds; every clock setting is an offset from it.
     */
    private static final long START = 1797400000000L;

    /** A context whose server clock stands where the test puts it. */
    private static final class Clock implements SnappyContext {
        /**
         * The value getServerTime returns, set by each test before it builds the adapter. Every
         * other SnappyContext method here answers null or false, or does nothing.
         */
        long now;

        public long getServerTime() { return now; }
        public AppConfig getConfig() { return null; }
        public String getParam(String key) { return null; }
        public void setParam(String key, String value) { }
        public StartInfo getStartInfo() { return null; }
        public OAuthToken getAccessToken() { return null; }
        public SnappyUser getSnappyUser() { return null; }
        public void saveUser(String username, SaveUsernameCallback callback) { }
        public void saveState(Bundle state) { }
        public ImageParamsResult getImageParams() { return null; }
        public ScheduleInfo getScheduleInfo() { return null; }
        public boolean isOnAir() { return false; }
        public SnappyEvent getOnAirEvent() { return null; }
        public void onPause() { }
        public void onResume() { }
        public void onRestart() { }
    }

    /** Frame count and the delay of the next frame, for an event of 60 s, at the given second. */
    private static long[] framesAndDelayAt(long elapsed) throws Exception {
        Clock clock = new Clock();
        clock.now = START + elapsed;
        SnappyEvent event = SnappyEvent.eventFromJSONObject(new JSONObject().put("id", 1)
                .put("time", SnappyUtils.DATE_FORMAT.format(new Date(START))).put("duration_in_seconds", 60));
        CaptionsFlowAdapter adapter = new CaptionsFlowAdapter(clock, event, null);
        // Runs the tasks already due on the paused main looper before start(), so they are not
        // mistaken for the next frame's task.
        shadowOf(Looper.getMainLooper()).idle();
        adapter.start();
        // This is the uptime at which the earliest pending task is due; the code reads zero as
        // "nothing pending". The return below turns it into a delay from now, with -1 when nothing
        // is pending.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        adapter.stop();
        return new long[] {adapter.getCount(), next == 0 ? -1 : next - SystemClock.uptimeMillis()};
    }

    @Test
    public void oneFramePerFiveSecondsWithTheNextDueAtTheNextBoundary() throws Exception {
        // Worked cases: 12.3 s in, floor(12300 / 5000) = 2 frames, and the next is due at 15 s,
        // 2700 ms away. Exactly at 15 s the count is 3 and the wait is a full 5000 ms. Three
        // seconds before the start, the count is held at 1 and the wait runs to the start. Past
        // the end, the count stops at 60 / 5 = 12 and nothing is scheduled.
        long[] before = framesAndDelayAt(-3000);
        assertEquals(1, before[0]);
        assertEquals(3000, before[1]);
        long[] during = framesAndDelayAt(12300);
        assertEquals(2, during[0]);
        assertEquals(2700, during[1]);
        long[] boundary = framesAndDelayAt(15000);
        assertEquals(3, boundary[0]);
        assertEquals(5000, boundary[1]);
        long[] after = framesAndDelayAt(75000);
        assertEquals(12, after[0]);
        assertEquals(-1, after[1]);
    }

    @Test
    public void framesLinkToTheImageOfTheirTimeWithTheEventsDelta() throws Exception {
        Clock clock = new Clock();
        clock.now = START + 20000;
        SnappyEvent event = SnappyEvent.eventFromJSONObject(new JSONObject().put("id", 1).put("time_delta", 2.5)
                .put("time", SnappyUtils.DATE_FORMAT.format(new Date(START))).put("duration_in_seconds", 60));
        ImageParamsResult params = new ImageParamsResult(new JSONObject().put("base_url", "http://host/frames/1")
                .put("url_params", new JSONObject().put("event_id", "1")));
        CaptionsFlowAdapter adapter = new CaptionsFlowAdapter(clock, event, params);
        // Frame 1 is the caption at START + 5000. Its image name adds the 2.5 s time_delta, giving
        // START + 7500, formatted with its colons turned into dashes. The name then gets
        // "--320x180.jpg", and url_params become the query.
        String name = SnappyUtils.DATE_FORMAT.format(new Date(START + 5000 + 2500)).replace(":", "-");
        assertEquals("http://host/frames/1/" + name + "--320x180.jpg?event_id=1", adapter.getImageRef(1).getUri().toString());
        assertEquals(START + 5000, adapter.getCaptionTime(1));
        // 20 s into the event gives floor(20000 / 5000) = 4 frames.
        assertEquals(4, adapter.getCount());
        // no image params, no image
        assertEquals("", new CaptionsFlowAdapter(clock, event, null).getImageRef(0).getUri().toString());
    }

    @Test
    public void theFlowTakesACancelledTouchAsALiftAndCanBeCleared() throws Exception {
        Clock clock = new Clock();
        clock.now = START + 20000;
        SnappyEvent event = SnappyEvent.eventFromJSONObject(new JSONObject().put("id", 1)
                .put("time", SnappyUtils.DATE_FORMAT.format(new Date(START))).put("duration_in_seconds", 60));
        // A real activity window, so the flow is attached to a view hierarchy before it receives
        // touch events.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptionsFlow flow = new CaptionsFlow(activity);
        activity.setContentView(flow);
        flow.setAdapter(new CaptionsFlowAdapter(clock, event, null));
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; this is a
        // press at (1, 1).
        flow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(flow.isTouched());
        // a parent took the drag over
        flow.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // A cancel must clear the touched state just as a lift would; otherwise the flow would
        // stay marked as touched after a parent took the gesture.
        assertFalse(flow.isTouched());
        flow.setAdapter(null);
        assertNull(flow.getAdapter());
    }
}
