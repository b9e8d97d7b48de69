/*
 * Wraps a JSON object, reading an image URL from thumb_url and a display string from
 * event_episode_subtitle, and orders instances by id. A missing field is logged and gives null or
 * an empty string rather than throwing, unlike the base getters.
 */
package com.talbetec.android.core.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GallerySnap extends BaseJsonObjectResult implements Comparable<GallerySnap> {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public GallerySnap(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    public String getImageUrl() {
        String url = null;
        try {
            // The URL stays null when the field is absent.
            url = mJSONResult.getString("thumb_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public String toString() {
        String subTitle = "";
        try {
            subTitle = mJSONResult.getString("event_episode_subtitle");
            // The text null, in any letter case, counts as no subtitle and gives an empty string,
            // as does a missing field.
            if ( subTitle == null || subTitle.toLowerCase( Locale.US ).equals( "null" ) ) {
                subTitle = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subTitle;
    }

    /**********************************
     * COMPARABLE
     **********************************/

    @Override
    public int compareTo(GallerySnap another) {
        // Reversed, so higher ids sort first.
        return another.getId() > getId() ? 1 : (another.getId() < getId() ? -1 : 0);
    }
    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<GallerySnap> CREATOR = new BaseCreator<GallerySnap>() {
        @Override
        public GallerySnap createNew(JSONObject jsonObj) {
            return new GallerySnap(jsonObj);
        }
    };

}
