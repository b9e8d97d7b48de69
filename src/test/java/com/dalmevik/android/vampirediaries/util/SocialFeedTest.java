/*
 * Tests the social feed helpers, calling private methods through reflection.
 * GetSocialFeedTask.parseJson turns a feed object into entries and fills the task's filter list,
 * and the tests cover a good feed, a miscount, a failure and a broken entry. SocialFragment's URL
 * helpers format a filter name and a start timestamp. SocialEntry.formatElapsedTime words ages
 * from one second up to years. The entry helper builds one feed item with the fields of a twitter
 * post.
 */
package com.dalmevik.android.vampirediaries.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.fragment.SocialFragment;
import com.dalmevik.android.vampirediaries.model.SocialEntry;
import com.dalmevik.android.vampirediaries.model.SosialFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SocialFeedTest {

    /**
     * Builds one item whose username is the display name in lower case. The given media strings go
     * into the array in order, and with none the array is empty.
     */
    private static JSONObject entry(String name, String content, String... media) throws Exception {
        JSONArray mediaArray = new JSONArray();
        for (String m : media) {
            mediaArray.put(m);
        }
        return new JSONObject().put("source", new JSONObject().put("name", "twitter")).put("displayname", name)
                .put("username", name.toLowerCase()).put("profile_image_url", "http://a/" + name).put("content", content)
                .put("permalink", "http://p/" + name).put("published", "2026-12-16T10:00:00+0000").put("media", mediaArray)
                .put("tags", new JSONArray().put("#TVD"));
    }

    @SuppressWarnings("unchecked")
    private static List<SocialEntry> parse(GetSocialFeedTask task, JSONObject feed) throws Exception {
        // parseJson is private, so it is looked up and opened by reflection. Anything it throws
        // reaches the caller wrapped in an InvocationTargetException.
        Method parse = GetSocialFeedTask.class.getDeclaredMethod("parseJson", JSONObject.class);
        parse.setAccessible(true);
        return (List<SocialEntry>) parse.invoke(task, feed);
    }

    @Test
    public void theFeedGivesItsFiltersAndItsEntriesOnlyWhenTheCountHolds() throws Exception {
        JSONObject filters = new JSONObject().put("twitter", new JSONArray().put("#TVD").put("#Delena"));
        JSONArray entries = new JSONArray().put(entry("Elena", "Hi")).put(entry("Damon", "", "http://m/1", "http://m/2"));
        GetSocialFeedTask task = new GetSocialFeedTask();

        // A count of 2 matches the two entries, so both come back in order.
        List<SocialEntry> parsed = parse(task, new JSONObject().put("success", true).put("filters", filters)
                .put("count", 2).put("entries", entries));
        assertEquals(2, parsed.size());
        assertEquals("Hi", parsed.get(0).getContent());
        // An empty media array gives an empty string; with two media URLs, getMedia gives the
        // first.
        assertEquals("", parsed.get(0).getMedia());
        assertEquals("http://m/1", parsed.get(1).getMedia());
        List<SosialFilter> filterList = task.mSocialFilterList;
        // One source with two tags gives three filters: a leading filter with an empty tag, then
        // the source's tags, with #Delena last and carrying the source name.
        assertEquals(3, filterList.size());
        assertEquals("", filterList.get(0).getTagName());
        assertEquals("#Delena", filterList.get(2).getTagName());
        assertEquals("twitter", filterList.get(2).getSosialName());

        // a count that differs from the entries gives no entries, though the filters are read
        GetSocialFeedTask miscounted = new GetSocialFeedTask();
        // With a count of 3 against two entries, no entries are returned, yet all three filters
        // are still filled in.
        assertEquals(0, parse(miscounted, new JSONObject().put("success", true).put("filters", filters)
                .put("count", 3).put("entries", entries)).size());
        assertEquals(3, miscounted.mSocialFilterList.size());
        // no success, nothing at all
        GetSocialFeedTask failed = new GetSocialFeedTask();
        assertEquals(0, parse(failed, new JSONObject().put("success", false)).size());
        // When success is false, the filter list is left null rather than empty.
        assertNull(failed.mSocialFilterList);
        // an entry missing a field ends the list there
        entries.put(1, new JSONObject().put("source", new JSONObject().put("name", "x")));
        assertEquals(1, parse(new GetSocialFeedTask(), new JSONObject().put("success", true).put("filters", filters)
                .put("count", 2).put("entries", entries)).size());
    }

    @Test
    public void theFeedUrlWritesFiltersInLowerCaseWithDashesAndAsksFromTwoMinutesAgo() throws Exception {
        // filterComponent is private. "#My Show" must become "my-show": the hash is dropped, the
        // text is lower-cased and the space becomes a dash.
        Method component = SocialFragment.class.getDeclaredMethod("filterComponent", String.class);
        component.setAccessible(true);
        SocialFragment fragment = SocialFragment.newInstance(null, null);
        assertEquals("my-show", component.invoke(fragment, "#My Show"));
        assertEquals("twitter", component.invoke(fragment, "Twitter"));

        Method since = SocialFragment.class.getDeclaredMethod("twoMinutesAgo");
        since.setAccessible(true);
        String stamp = (String) since.invoke(fragment);
        // The stamp must be whole seconds followed by six zero decimals.
        assertTrue(stamp, stamp.matches("\\d+\\.000000"));
        long seconds = Long.parseLong(stamp.substring(0, stamp.indexOf('.')));
        long now = System.currentTimeMillis() / 1000;
        // The seconds must be a multiple of 120 lying between 180 and 60 seconds before now. For
        // example, with now at 1000 the window is 820 to 940, and 840 is the value that fits.
        assertEquals(0, seconds % 120);
        assertTrue(seconds >= now - 180 && seconds <= now - 60);
    }

    @Test
    public void agoTextGrowsFromSecondsToYears() {
        SocialEntry entry = new SocialEntry();
        long now = System.currentTimeMillis();
        // Unit lengths in milliseconds, used to build each case's age.
        long second = 1000, minute = 60 * second, hour = 60 * minute, day = 24 * hour;
        // Each pair is the expected text and the age in milliseconds. The ages sit inside each
        // wording's band, for example 90 seconds gives "a minute ago" and 44 minutes 5 seconds
        // gives "44 minutes ago".
        String[][] cases = {
            {"one second ago", Long.toString(second)}, {"30 seconds ago", Long.toString(30 * second)},
            {"a minute ago", Long.toString(90 * second)}, {"44 minutes ago", Long.toString(44 * minute + 5 * second)},
            {"an hour ago", Long.toString(50 * minute)}, {"3 hours ago", Long.toString(3 * hour + minute)},
            {"yesterday", Long.toString(30 * hour)}, {"5 days ago", Long.toString(5 * day + hour)},
            {"one month ago", Long.toString(45 * day)}, {"3 months ago", Long.toString(100 * day)},
            {"2 years ago", Long.toString(800 * day)},
        };
        for (String[] c : cases) {
            // Each timestamp lies half a second further back than its case, so the first case asks
            // about an age of 1500 ms.
            assertEquals(c[0], entry.formatElapsedTime(now - Long.parseLong(c[1]) - 500));
        }
    }
}
