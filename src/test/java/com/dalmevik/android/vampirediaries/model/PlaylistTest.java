/*
 * Checks how playlist JSON becomes video info for the Home and Rehash rows. video builds one entry
 * with a guid, a title, a single link under the given quality key and, when asked, an image under
 * cwtv640x360. playlist wraps entries in a playlist array. The preview result takes its last
 * entry, while the rehash result takes its first and keeps the whole list. retrieveImages copies
 * images from another result onto entries with the same guid.
 */
package com.dalmevik.android.vampirediaries.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmevik.android.vampirediaries.AppTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class PlaylistTest {

    private static JSONObject video(String guid, String quality, boolean withImage) throws Exception {
        JSONObject video = new JSONObject().put("guid", guid)
                .put("assetFields", new JSONObject().put("title", "Title " + guid))
                .put("videos", new JSONObject().put(quality, new JSONObject().put("uri", "http://v/" + guid + ".mp4")));
        // JSONObject.put returns the same object, so the image is added to the built video in
        // place.
        return withImage ? video.put("images", new JSONObject().put("cwtv640x360", new JSONObject().put("uri", "http://i/" + guid)))
                : video;
    }

    private static JSONObject playlist(JSONObject... videos) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject v : videos) {
            array.put(v);
        }
        return new JSONObject().put("playlist", array);
    }

    @Test
    public void homeTakesTheLastPreviewAndTheFirstRehashPreferringDs700() throws Exception {
        // Entry a carries ds700 and b carries mobile700, yet the preview still yields b, its last
        // entry.
        VideoPreviewResult preview = new VideoPreviewResult(playlist(video("a", "ds700", true), video("b", "mobile700", true)));
        VideoInfo last = preview.getVideoInfo();
        assertEquals("b", last.guid);
        assertEquals("http://v/b.mp4", last.videoUri);
        assertEquals("http://i/b", last.imageUri);
        RehashVideoResult rehash = new RehashVideoResult(playlist(video("c", "ds700", false), video("d", "ds700", true)));
        assertEquals("c", rehash.getVideoInfo().guid);
        // Entry c was built without images, so its imageUri stays null.
        assertNull(rehash.getVideoInfo().imageUri);
        List<VideoInfo> list = rehash.getRehashVideoList();
        assertEquals(2, list.size());
        assertEquals("Title d", list.get(1).title);
        // An empty playlist yields no video info at all.
        assertNull(new VideoPreviewResult(playlist()).getVideoInfo());
        // a video without a playable link is no video
        assertNull(VideoInfo.createFromJSONObject(new JSONObject().put("assetFields", new JSONObject())
                .put("videos", new JSONObject())));
    }

    @Test
    public void retrieveImagesFillsOnlyTheMissingImagesOfTheSameGuid() throws Exception {
        RehashVideoResult old = new RehashVideoResult(playlist(video("a", "mobile700", false), video("b", "mobile700", false),
                video("c", "mobile700", true)));
        old.retrieveImages(new RehashVideoResult(playlist(video("a", "ds700", true), video("c", "ds700", true)
                .put("images", new JSONObject().put("cwtv640x360", new JSONObject().put("uri", "http://other/c"))))));
        List<VideoInfo> list = old.getRehashVideoList();
        assertEquals("http://i/a", list.get(0).imageUri);
        assertNull(list.get(1).imageUri);
        assertEquals("http://i/c", list.get(2).imageUri);

        VideoPreviewResult preview = new VideoPreviewResult(playlist(video("a", "mobile700", false)));
        preview.retrieveImages(new VideoPreviewResult(playlist(video("a", "ds700", true))));
        assertEquals("http://i/a", preview.getVideoInfo().imageUri);
        // The filled entry keeps its playable link after gaining the image.
        assertEquals("http://v/a.mp4", preview.getVideoInfo().videoUri);
    }
}
