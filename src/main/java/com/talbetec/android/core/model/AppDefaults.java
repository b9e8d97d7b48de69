/*
 * Wraps a JSON object without adding fields of its own. Reading, parceling and preference storage
 * all come from BaseJsonObjectResult, and CREATOR rebuilds instances through createNew.
 */
package com.talbetec.android.core.model;

import org.json.JSONObject;

public class AppDefaults extends BaseJsonObjectResult {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public AppDefaults(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<AppDefaults> CREATOR = new BaseCreator<AppDefaults>() {
        @Override
        public AppDefaults createNew(JSONObject jsonObj) {
            return new AppDefaults(jsonObj);
        }
    };

}
