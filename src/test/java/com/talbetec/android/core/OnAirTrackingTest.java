/*
 * Tests that the on-air state follows the backend schedule and that each change goes out as an
 * ON_AIR_STATE_CHANGED broadcast carrying IS_ON_AIR and, when on air, the ON_AIR_EVENT. The first
 * test places event 103 so that it ends a few seconds after preparing, then waits for the state
 * and the broadcasts to flip. The second test runs processScheduledEvents on a worker thread with
 * an expired, empty schedule. It expects a fresh schedule with a later expiry to be fetched and
 * applied.
 */
package com.talbetec.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.talbetec.android.core.model.ScheduleInfo;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.util.SnappyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(AppTestRunner.class)
public class OnAirTrackingTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theEpisodeOnAirIsTrackedUntilItEndsAndEachChangeIsBroadcast() throws Exception {
        long now = System.currentTimeMillis();
        // Start a minute ago with 66 seconds of duration, so the episode ends about 6 seconds from
        // now and the test waits that long.
        backend.server.moveEvent(103, now - 60000, 66000);
        List<Intent> changes = new ArrayList<>();
        // Registered before prepareAsync so the first broadcast, sent during preparing, is not
        // missed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("ON_AIR_STATE_CHANGED"));

        TVDApp app = TVDApp.getInstance();
        app.prepareAsync();
        Backend.waitFor("the app prepared", app::isPrepared);
        SnappyContext context = app.getSnappyContext();
        assertTrue(context.isOnAir());
        assertEquals(103, context.getOnAirEvent().getId());
        assertEquals("http://127.0.0.1:8089/frames/103", context.getImageParams().getBaseUrl());
        assertEquals("event_id=103", context.getImageParams().getUrlParams());
        // The broadcast is delivered asynchronously, so it may arrive after isPrepared turns true.
        Backend.waitFor("the on-air broadcast", () -> !changes.isEmpty());
        assertTrue(changes.get(0).getBooleanExtra("IS_ON_AIR", false));
        assertEquals(103, ((SnappyEvent) changes.get(0).getParcelableExtra("ON_AIR_EVENT")).getId());

        // the pass scheduled for the episode's end finds nothing on air
        Backend.waitFor("the episode's end", () -> !context.isOnAir());
        assertNull(context.getOnAirEvent());
        // Exactly two broadcasts are expected: the on-air one and the off-air one, with none in
        // between.
        Backend.waitFor("the off-air broadcast", () -> changes.size() == 2);
        assertFalse(changes.get(1).getBooleanExtra("IS_ON_AIR", true));
    }

    @Test
    public void anExpiredScheduleFoundOffTheMainThreadIsFetchedAgainAndItsEventsTracked() throws Exception {
        TVDApp app = TVDApp.getInstance();
        app.prepareAsync();
        Backend.waitFor("the app prepared", app::isPrepared);
        // The cast exposes processScheduledEvents and getScheduleInfo, which the SnappyContext
        // interface does not offer.
        SnappySystem.SnappyContextImpl context = (SnappySystem.SnappyContextImpl) app.getSnappyContext();
        assertTrue(context.isOnAir());

        // the episode has since gone off the air, and the stored schedule has expired
        long now = System.currentTimeMillis();
        // Two hours ago lasting one hour means the episode ended an hour ago, so the refetched
        // schedule has nothing on air.
        backend.server.moveEvent(103, now - 7200000, 3600000);
        // Expiry one second in the past with no events, so only a refetch can bring back a valid
        // schedule.
        ScheduleInfo expired = new ScheduleInfo(new JSONObject().put("expire", SnappyUtils.DATE_FORMAT.format(new Date(now - 1000)))
                .put("events", new JSONArray()));
        Thread pass = new Thread(() -> context.processScheduledEvents(expired));
        pass.start();
        // join makes the assertions run only after the pass has finished on its own thread.
        pass.join();
        assertFalse(context.isOnAir());
        // A later expiry than now shows the expired schedule was replaced by a newly fetched one.
        assertTrue(context.getScheduleInfo().getExpirationTime() > now);
    }
}
