/*
 * Wraps a JSON object without adding fields of its own. Reading, parceling and preference storage
 * all come from BaseJsonObjectResult, and CREATOR rebuilds instances through createNew.
 */
package com.talbetec.android.core.model;

import org.json.JSONObject;

public class AuthResult extends BaseJsonObjectResult {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public AuthResult(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<AuthResult> CREATOR = new BaseCreator<AuthResult>() {
        @Override
        public AuthResult createNew(JSONObject jsonObj) {
            return new AuthResult(jsonObj);
        }
    };

}
