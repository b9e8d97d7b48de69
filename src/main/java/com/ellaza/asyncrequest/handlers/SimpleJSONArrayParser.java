/*
 * Parses a JSON string into an org.json JSONArray. On a syntax error it throws
 * ResponseHandleExcception holding the original string so callers can inspect the bad input. The
 * context is not used.
 */
package com.ellaza.asyncrequest.handlers;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.exceptions.ResponseHandleExcception;

import org.json.JSONArray;
import org.json.JSONException;

public class SimpleJSONArrayParser implements ResultHandler<String, JSONArray> {

    @Override
    public JSONArray handle(ExecutionContext context, String rawResult) throws ResponseException {
        try {
            return new JSONArray(rawResult);
        } catch (JSONException e) {
            // Keeps the raw text as well as the cause so the failing input is not lost.
            throw new ResponseHandleExcception(e, rawResult);
        }
    }

}
