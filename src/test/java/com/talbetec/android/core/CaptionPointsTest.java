/*
 * Checks where caption creation puts a snap's in, thumb and out points relative to the on-air
 * event. Each case goes through captionAt, which sends the request, waits for the asynchronous
 * reply and reads back the snap the test backend recorded. The three cases show the thumb taking
 * the request time clamped to the event, with a window reaching 10 seconds on each side, cut at
 * the event's start and end.
 */
package com.talbetec.android.core;

import static org.junit.Assert.assertEquals;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.talbetec.android.core.model.SnappyCaption;
import com.talbetec.android.core.model.SnappyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.backend.BackendServer;

@RunWith(AppTestRunner.class)
public class CaptionPointsTest {

    @Rule
    public Backend backend = new Backend();

    /** Creates a caption at the given time and returns the snap the backend stored. */
    private BackendServer.Snap captionAt(SnappyEvent event, long time) throws Exception {
        int before = backend.server.getSnaps().size();
        // A one-element array lets the anonymous listener store the reply while the local stays
        // effectively final; waitFor polls it until it is non-null.
        Response<?>[] response = new Response<?>[1];
        TVDApp.getInstance().createCaption(event, time, "top", "bottom", "cw000", new ResponseListener<SnappyCaption>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<SnappyCaption> r) {
                response[0] = r;
            }
        });
        Backend.waitFor("the caption", () -> response[0] != null);
        assertEquals(before + 1, backend.server.getSnaps().size());
        return backend.server.getSnaps().get(before);
    }

    @Test
    public void thumbInAndOutPointsStayWithinTheEvent() throws Exception {
        TVDApp app = TVDApp.getInstance();
        app.prepareAsync();
        Backend.waitFor("the app prepared", app::isPrepared);
        // The app must be prepared and a user signed up before captions are created.
        Backend.signUp("bonnie");
        SnappyEvent event = app.getSnappyContext().getOnAirEvent();
        long start = event.getStartTime(), end = start + event.getDuration();

        // A time a minute before the start is clamped to start, so in and thumb are start and out
        // is start + 10000.
        BackendServer.Snap early = captionAt(event, start - 60000);
        assertEquals(start, early.thumbpoint);
        assertEquals(start, early.inpoint);
        assertEquals(start + 10000, early.outpoint);

        BackendServer.Snap middle = captionAt(event, start + 65000);
        assertEquals(start + 55000, middle.inpoint);
        assertEquals(start + 65000, middle.thumbpoint);
        assertEquals(start + 75000, middle.outpoint);

        // At end - 4000 the in point keeps its full 10 seconds back (end - 14000), but the out
        // point, which would be end + 6000, is cut to end.
        BackendServer.Snap late = captionAt(event, end - 4000);
        assertEquals(end - 14000, late.inpoint);
        assertEquals(end - 4000, late.thumbpoint);
        assertEquals(end, late.outpoint);
    }
}
