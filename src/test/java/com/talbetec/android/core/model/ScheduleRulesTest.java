/*
 * Checks two schedule-model rules against JSON built in the test. An event counts as on air from
 * its start instant through start plus its duration, both ends included. A lookup by call sign
 * keeps only the entries under an "event" key whose call_sign matches, in their original order.
 */
package com.talbetec.android.core.model;

import static org.junit.Assert.assertEquals;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.talbetec.android.core.util.SnappyUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Builds one event in the shape the model parses, with its time formatted by
     * SnappyUtils.DATE_FORMAT. A null callSign leaves the call_sign key out entirely, so a test
     * can include an event that has none.
     */
    private static JSONObject event(long id, String callSign, long start, int seconds) throws Exception {
        JSONObject event = new JSONObject().put("id", id).put("time", SnappyUtils.DATE_FORMAT.format(new Date(start)))
                .put("duration_in_seconds", seconds);
        return callSign == null ? event : event.put("call_sign", callSign);
    }

    @Test
    public void eventStatusCountsBothEndsAsOnAir() throws Exception {
        long start = 1797400000000L;
        SnappyEvent event = SnappyEvent.eventFromJSONObject(event(1, "CW", start, 60));
        assertEquals(SnappyEvent.STATUS_UPCOMING, event.getStatusAtTime(start - 1));
        assertEquals(SnappyEvent.STATUS_ON, event.getStatusAtTime(start));
        // For a 60 s event, start + 60000 is the last millisecond that counts as on air, and start
        // + 60001 is the first that counts as over.
        assertEquals(SnappyEvent.STATUS_ON, event.getStatusAtTime(start + 60000));
        assertEquals(SnappyEvent.STATUS_OVER, event.getStatusAtTime(start + 60001));
    }

    @Test
    public void scheduleKeepsOnlyTheEventsOfTheCallSign() throws Exception {
        // Entries 2, 3 and 4 must drop out: one has another call sign, one has no call sign, and
        // one is a CW event under a key other than "event".
        JSONObject schedule = new JSONObject().put("events", new org.json.JSONArray()
                .put(new JSONObject().put("event", event(1, "CW", 0, 60)))
                .put(new JSONObject().put("event", event(2, "KTLA", 0, 60)))
                .put(new JSONObject().put("event", event(3, null, 0, 60)))
                .put(new JSONObject().put("other", event(4, "CW", 0, 60)))
                .put(new JSONObject().put("event", event(5, "CW", 0, 60))));
        List<JSONObject> events = new ScheduleInfo(schedule).getEventsByCallSign("CW");
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getLong("id"));
        assertEquals(5, events.get(1).getLong("id"));
    }
}
