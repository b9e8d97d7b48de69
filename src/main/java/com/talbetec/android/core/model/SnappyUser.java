/*
 * Wraps a user JSON result whose "username" can be read, giving null when it is absent, or
 * overwritten in place in the wrapped object.
 */
package com.talbetec.android.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappyUser extends BaseJsonObjectResult {

    public static final Creator<SnappyUser> CREATOR = new BaseCreator<SnappyUser>() {
        @Override
        public SnappyUser createNew(JSONObject jsonObj) {
            return new SnappyUser(jsonObj);
        }
    };

    public SnappyUser(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    public String getUsername() {
        String result = null;
        try {
            result = mJSONResult.getString("username");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public void setUsername(String user) {
        try {
            // Writes into the wrapped JSON, so later getUsername calls see the new value; a
            // failing put is rethrown unchecked.
            mJSONResult.put("username", user);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
