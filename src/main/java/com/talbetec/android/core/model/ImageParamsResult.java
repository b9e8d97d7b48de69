/*
 * Reads a base URL and a set of URL parameters from a JSON object and caches each after its first
 * successful read. getUrlParams flattens the url_params object into a name=value pairs string
 * joined by ampersands. Lookup failures are logged and return null instead of throwing.
 */
package com.talbetec.android.core.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageParamsResult extends BaseJsonObjectResult {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public ImageParamsResult(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getBaseUrl() {
        // Null stands for both not read yet and not found, so a missing base_url is looked up
        // again on every call.
        if (mBaseUrl != null) return mBaseUrl;
        try {
            mBaseUrl = mJSONResult.getString("base_url");
            return mBaseUrl;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getUrlParams() {
        if (mUrlParams != null) return mUrlParams;
        try {
            JSONObject jsonParamsObj = mJSONResult.getJSONObject("url_params");
            if (jsonParamsObj != null) {
                Iterator<?> namesIter = jsonParamsObj.keys();
                StringBuilder sb = new StringBuilder();
                while (namesIter.hasNext()) {
                    String name = (String) namesIter.next();
                    String value = jsonParamsObj.getString(name);
                    // Example: an object with w set to 200 and h set to 100 yields w=200&h=100, in
                    // the order keys() returns them. Names and values are copied as they are,
                    // without URL encoding.
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(String.format("%s=%s", name, value));
                }
                mUrlParams = sb.toString();
                return mUrlParams;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing url_params, or a value that is not an object, returns null without
            // caching.
            return null;
        }
        return null;
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<ImageParamsResult> CREATOR = new BaseCreator<ImageParamsResult>() {
        @Override
        public ImageParamsResult createNew(JSONObject jsonObj) {
            return new ImageParamsResult(jsonObj);
        }
    };

    /**********************************
     * PRIVATE DATA
     **********************************/

    private String mBaseUrl;
    private String mUrlParams;

}
