/*
 * Wraps a JSON object whose result field reports an outcome, with isOK testing that field. Other
 * access comes from BaseJsonObjectResult.
 */
package com.talbetec.android.core.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationResult extends BaseJsonObjectResult {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public boolean isOK() {
        try {
            // The comparison ignores letter case, so ok and Ok both pass while okay does not. A
            // missing result field counts as not OK.
            return mJSONResult.getString("result")
                    .toUpperCase(Locale.US).equals(RESULT_OK);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public OperationResult(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<OperationResult> CREATOR = new BaseCreator<OperationResult>() {
        @Override
        public OperationResult createNew(JSONObject jsonObj) {
            return new OperationResult(jsonObj);
        }
    };

    /**********************************
     * PRIVATE DATA
     **********************************/

    private static final String RESULT_OK = "OK";

}
