/*
 * Parses a JSON string into an org.json JSONObject. Malformed input becomes
 * ResponseHandleExcception carrying the raw string, so the failure reaches the executor as a
 * ResponseException. The context is ignored.
 */
package com.ellaza.asyncrequest.handlers;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.exceptions.ResponseHandleExcception;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJSONObjectParser implements ResultHandler<String, JSONObject> {

    @Override
    public JSONObject handle(ExecutionContext context, String rawResult) throws ResponseException {
        try {
            return new JSONObject(rawResult);
        } catch (JSONException e) {
            // Attaching rawResult lets error handling log or show exactly what failed to parse.
            throw new ResponseHandleExcception(e, rawResult);
        }
    }

}
