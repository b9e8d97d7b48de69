/*
 * Wraps a caption JSON result and exposes its "thumb_url" string; instances are built from a
 * JSONObject by the CREATOR.
 */
package com.talbetec.android.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappyCaption extends BaseJsonObjectResult {

    public static final Creator<SnappyCaption> CREATOR = new BaseCreator<SnappyCaption>() {
        @Override
        public SnappyCaption createNew(JSONObject jsonObj) {
            return new SnappyCaption(jsonObj);
        }
    };
    
    public SnappyCaption(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getThumbUrl() {
        try {
            return mJSONResult.getString("thumb_url");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing "thumb_url" is rethrown unchecked, so callers get a RuntimeException
            // rather than a default value.
            throw new RuntimeException(e);
        }
    }
    
}
