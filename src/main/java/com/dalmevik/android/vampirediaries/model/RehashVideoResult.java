/*
 * Wraps a JSON response, held by the base class as mJSONResult, whose "playlist" array lists
 * videos. It turns the first entry, or every entry, into VideoInfo objects. It can also copy
 * "images" objects from another result into matching entries of this one by guid. JSON errors are
 * printed and swallowed, which gives null or leaves the data as it stands.
 */
package com.dalmevik.android.vampirediaries.model;

import com.talbetec.android.core.model.BaseJsonObjectResult;
import com.talbetec.android.core.model.Persistable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RehashVideoResult extends BaseJsonObjectResult {

    /**
     * Lets the base persistence code rebuild this result from a stored JSON object.
     */
    public static final Persistable.Creator<RehashVideoResult> CREATOR = new BaseJsonObjectResult.BaseCreator<RehashVideoResult>() {

        @Override
        public RehashVideoResult createNew(JSONObject jsonObj) {
            return new RehashVideoResult(jsonObj);
        }

    };

    public RehashVideoResult(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    public VideoInfo getVideoInfo() {
        VideoInfo info = null;

        try {
            JSONArray arr = mJSONResult.getJSONArray("playlist");

            // An empty playlist returns null, and so does a missing "playlist" key, through the
            // caught JSONException.
            if(arr.length() != 0) {
                JSONObject jsonObj = arr.getJSONObject(0);
                info = VideoInfo.createFromJSONObject(jsonObj);
            }

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    public ArrayList<VideoInfo> getRehashVideoList() {
        try {
            JSONArray arr = mJSONResult.getJSONArray("playlist");
            // The list is sized to the array, and an empty playlist gives an empty list. A missing
            // array, or a failure on any one entry, discards the partial list and returns null
            // below.
            ArrayList<VideoInfo> list = new ArrayList<VideoInfo>(arr.length());
            for(int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                VideoInfo info = VideoInfo.createFromJSONObject(jsonObj);
                list.add(info);
            }

            return list;
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fills gaps in this result's playlist with image data from another result. Entries that have
     * a guid but no "images" get the "images" object of the other result's entry with the same
     * guid. The JSON is changed in place, and both results then hold the same JSONObject instance.
     */
    public void retrieveImages(RehashVideoResult another) {
        try {
            // build hashmap of another results
            JSONArray arr = another.mJSONResult.getJSONArray("playlist");

            // With nothing to copy from, this result is left untouched.
            if(arr.length() == 0)return;

            HashMap<String, JSONObject> map = new HashMap<String, JSONObject>(arr.length());

            for(int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                if(jsonObj.has("guid") && jsonObj.has("images")) {
                    String guid = jsonObj.getString("guid");
                    JSONObject images = jsonObj.getJSONObject("images");
                    // If the other result repeats a guid, the later entry's images replace the
                    // earlier ones in the map.
                    map.put(guid, images);
                }
            }

            arr = mJSONResult.getJSONArray("playlist");

            if(arr.length() == 0)return;

            for(int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                // Entries that already carry images keep them. For example, an entry with guid "7"
                // and no images receives the images of the other result's guid "7" entry, while an
                // entry with guid "8" and no match is left as is.
                if(jsonObj.has("guid") && !jsonObj.has("images")) {
                    String guid = jsonObj.getString("guid");
                    JSONObject images = map.get(guid);
                    if(images != null) {
                        jsonObj.put("images", images);
                    }
                }
            }

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
}
