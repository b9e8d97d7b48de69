/*
 * Wraps a JSON object, reading an image URL from featured_image_url and a display string from
 * episode_subtitle, and orders instances by id. A missing field is logged and gives null or an
 * empty string rather than throwing, unlike the base getters.
 */
package com.talbetec.android.core.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryEpisode extends BaseJsonObjectResult implements Comparable<GalleryEpisode> {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public GalleryEpisode(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    public String getImageUrl() {
        String url = null;
        try {
            // The URL stays null when the field is absent.
            url = mJSONResult.getString("featured_image_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public String toString() {
        String subTitle = "";
        try {
            subTitle = mJSONResult.getString("episode_subtitle");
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
    public int compareTo(GalleryEpisode another) {
        // Reversed, so higher ids sort first.
        return another.getId() > getId() ? 1 : (another.getId() < getId() ? -1 : 0);
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<GalleryEpisode> CREATOR = new BaseCreator<GalleryEpisode>() {
        @Override
        public GalleryEpisode createNew(JSONObject jsonObj) {
            return new GalleryEpisode(jsonObj);
        }
    };

}
