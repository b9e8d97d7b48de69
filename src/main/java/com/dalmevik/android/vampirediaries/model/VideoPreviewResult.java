/*
 * Wraps a JSON response, kept in mJSONResult by BaseJsonObjectResult, whose "playlist" array holds
 * video entries. getVideoInfo turns the last entry into a VideoInfo. retrieveImages copies
 * "images" objects from another result's entries into this result's entries that have the same
 * guid. CREATOR rebuilds instances from JSON through BaseCreator.createNew.
 */
package com.dalmevik.android.vampirediaries.model;

import com.talbetec.android.core.model.BaseJsonObjectResult;
import com.talbetec.android.core.model.Persistable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPreviewResult extends BaseJsonObjectResult {
    public static final Persistable.Creator<VideoPreviewResult> CREATOR = new BaseJsonObjectResult.BaseCreator<VideoPreviewResult>() {
        @Override
        public VideoPreviewResult createNew(JSONObject jsonObj) {
            return new VideoPreviewResult(jsonObj);
        }
    };

    public VideoPreviewResult(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    /**
     * Uses the last element, not the first. Example: a three-entry playlist yields the entry at
     * index 2. An empty or missing playlist, or an entry that fails to parse, gives null.
     */
    public VideoInfo getVideoInfo () {
        try {
            JSONArray arr = mJSONResult.getJSONArray("playlist");
            if (arr.length() == 0) {
                return null;
            } else {
                JSONObject jsonObj = arr.getJSONObject(arr.length() - 1);
                return VideoInfo.createFromJSONObject(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Changes this result's JSON in place and only reads from another.
     */
    public void retrieveImages (VideoPreviewResult another) {
        try {
            JSONArray arr = another.mJSONResult.getJSONArray("playlist");
            if (arr.length() == 0) {
                return;
            } else {
                // Maps guid to images from the other playlist. With duplicate guids the later
                // entry wins, because put overwrites.
                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObj = arr.getJSONObject(i);
                    if (jsonObj.has("guid") && jsonObj.has("images")) {
                        String guid = jsonObj.getString("guid");
                        JSONObject images = jsonObj.getJSONObject("images");
                        map.put(guid, images);
                    }
                }
                arr = mJSONResult.getJSONArray("playlist");
                if (arr.length() == 0) {
                    return;
                } else {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObj = arr.getJSONObject(i);
                        // Entries that already have images are left alone, so existing images are
                        // never replaced. Entries without a guid are skipped.
                        if (jsonObj.has("guid") && !jsonObj.has("images")) {
                            String guid = jsonObj.getString("guid");
                            JSONObject images = map.get(guid);
                            if (images != null) {
                                jsonObj.put("images", images);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException partway through leaves the entries patched so far changed and the
            // rest untouched.
            e.printStackTrace();
        }
    }
}
