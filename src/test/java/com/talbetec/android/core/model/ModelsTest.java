/*
 * Tests how the model classes parse server data and fall back on missing or malformed fields, how
 * the galleries sort and print, and how the config and models survive saved state.
 * OAuthToken.parse needs a non-empty key and a secret. Dates, numbers and nested objects fall back
 * to 0, "" or null, differing by field as the assertions show. The last test writes a Bundle and
 * two parcelables into one Parcel and reads them back in the same order.
 */
package com.talbetec.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.dalmevik.android.vampirediaries.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ModelsTest {

    @Test
    public void accessTokensParseOnlyWhenKeyAndSecretAreBothThere() {
        // Key and secret are URL-decoded; other parameters such as user are ignored.
        OAuthToken token = OAuthToken.parse("oauth_token=ab%2Bc&oauth_token_secret=s%20t&user=9");
        assertEquals("ab+c", token.getKey());
        assertEquals("s t", token.getSecret());
        // A repeated oauth_token keeps the last value.
        assertEquals("later", OAuthToken.parse("oauth_token=first&oauth_token=later&oauth_token_secret=s").getKey());
        // null when the secret is missing, the key is empty, a value contains a further '=', or
        // there are no pairs at all.
        assertNull(OAuthToken.parse("oauth_token=k"));
        assertNull(OAuthToken.parse("oauth_token=k&user=9"));
        assertNull(OAuthToken.parse("oauth_token=&oauth_token_secret=s"));
        assertNull(OAuthToken.parse("oauth_token=k=v&oauth_token_secret=s"));
        assertNull(OAuthToken.parse("Unknown token"));
    }

    @Test
    public void jsonResultsFallBackWhenFieldsAreMissingOrBad() throws Exception {
        // A numeric string id is parsed; a missing id gives 0.
        assertEquals(42, new BaseJsonObjectResult(new JSONObject("{\"id\":\"42\"}")).getId());
        assertEquals(0, new BaseJsonObjectResult(new JSONObject("{}")).getId());

        StartInfo start = new StartInfo(new JSONObject("{\"time_interval\":30,\"expire\":\"2026-12-16T10:00:00+0000\","
                + "\"routes\":{\"schedule\":{}}}"));
        assertEquals(30, start.getTimeInterval());
        // The expire string is parsed into epoch milliseconds.
        assertEquals(1797415200000L, start.getExpire());
        assertTrue(start.getRoutesInto().has("schedule"));
        // An unparseable expire gives 0, and a missing time_interval 0 and missing routes null.
        StartInfo empty = new StartInfo(new JSONObject("{\"expire\":\"soon\"}"));
        assertEquals(0, empty.getTimeInterval());
        assertEquals(0, empty.getExpire());
        assertNull(empty.getRoutesInto());

        assertEquals(1797415200000L, new ScheduleInfo(new JSONObject("{\"expire\":\"2026-12-16T10:00:00+0000\"}")).getExpirationTime());
        assertEquals(0, new ScheduleInfo(new JSONObject("{}")).getExpirationTime());
        assertTrue(new ScheduleInfo(new JSONObject("{}")).getEventsByCallSign("CW").isEmpty());

        SnappyEvent event = SnappyEvent.eventFromJSONObject(new JSONObject("{\"id\":1,\"duration_in_seconds\":90.5,"
                + "\"time_delta\":-2.5,\"time\":\"2026-12-16T10:00:00+0000\"}"));
        // Fractional seconds become milliseconds: 90.5 s is 90500 and a delta of -2.5 s is -2500.
        assertEquals(90500, event.getDuration());
        assertEquals(-2500, event.getTimeDelta());
        assertEquals(1797415200000L, event.getStartTime());
        // A missing title gives "", but a missing call sign gives null.
        assertEquals("", event.getTitle());
        assertNull(event.getCallSign());
        SnappyEvent bare = SnappyEvent.eventFromJSONObject(new JSONObject("{\"id\":2}"));
        assertEquals(0, bare.getStartTime());
        assertEquals(0, bare.getDuration());
        // an unknown start is never upcoming
        assertEquals(SnappyEvent.STATUS_OVER, bare.getStatusAtTime(1000));

        ImageParamsResult params = new ImageParamsResult(new JSONObject("{\"base_url\":\"http://h/f\",\"url_params\":{\"w\":\"100\"}}"));
        assertEquals("http://h/f", params.getBaseUrl());
        // The url_params object is flattened into a name=value query string; an empty object gives
        // "" and a missing one null.
        assertEquals("w=100", params.getUrlParams());
        assertEquals("", new ImageParamsResult(new JSONObject("{\"url_params\":{}}")).getUrlParams());
        assertNull(new ImageParamsResult(new JSONObject("{}")).getUrlParams());
        assertNull(new ImageParamsResult(new JSONObject("{}")).getBaseUrl());

        assertTrue(new OperationResult(new JSONObject("{\"result\":\"ok\"}")).isOK());
        assertFalse(new OperationResult(new JSONObject("{\"result\":\"failed\"}")).isOK());
        // Only the result "ok" counts as OK; "failed" and a missing result do not.
        assertFalse(new OperationResult(new JSONObject("{}")).isOK());
    }

    @Test
    public void galleriesPutTheNewestFirstAndShowNoNullSubtitles() throws Exception {
        List<GalleryEpisode> episodes = new ArrayList<>(Arrays.asList(
                new GalleryEpisode(new JSONObject("{\"id\":101,\"episode_subtitle\":null}")),
                new GalleryEpisode(new JSONObject("{\"id\":103,\"episode_subtitle\":\"Bad Moon Rising\"}")),
                new GalleryEpisode(new JSONObject("{\"id\":102}"))));
        Collections.sort(episodes);
        // Galleries sort by id in descending order.
        assertEquals(Arrays.asList(103L, 102L, 101L), Arrays.asList(episodes.get(0).getId(), episodes.get(1).getId(), episodes.get(2).getId()));
        // toString shows the subtitle, and a JSON null or a missing subtitle both give "".
        assertEquals("Bad Moon Rising", episodes.get(0).toString());
        assertEquals("", episodes.get(1).toString());
        assertEquals("", episodes.get(2).toString());
        List<GallerySnap> snaps = new ArrayList<>(Arrays.asList(new GallerySnap(new JSONObject("{\"id\":4}")),
                new GallerySnap(new JSONObject("{\"id\":9,\"event_episode_subtitle\":\"NULL\"}"))));
        Collections.sort(snaps);
        assertEquals(9, snaps.get(0).getId());
        // The string "NULL" is shown as "" too, and a missing image URL stays null.
        assertEquals("", snaps.get(0).toString());
        assertNull(snaps.get(1).getImageUrl());
    }

    @Test
    public void theConfigAndTheModelsSurviveSavedState() throws Exception {
        AppConfig config = new AppConfig();
        config.put("call_sign", "CW");
        config.put("show_id", "1");
        Bundle state = new Bundle();
        config.save(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.writeParcelable(SnappyEvent.eventFromJSONObject(new JSONObject("{\"id\":7,\"episode_title\":\"TVD\"}")), 0);
        parcel.writeTypedArray(new GalleryEpisode[] {new GalleryEpisode(new JSONObject("{\"id\":103}"))}, 0);
        // A Parcel is read in the order it was written, after rewinding to position 0.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        SnappyEvent event = parcel.readParcelable(getClass().getClassLoader());
        GalleryEpisode[] episodes = parcel.createTypedArray(GalleryEpisode.CREATOR);
        parcel.recycle();
        // The config restored from the Bundle must equal the one saved.
        assertEquals(config, AppConfig.load(restored));
        assertEquals(7, event.getId());
        assertEquals("TVD", event.getTitle());
        assertEquals(103, episodes[0].getId());
    }
}
