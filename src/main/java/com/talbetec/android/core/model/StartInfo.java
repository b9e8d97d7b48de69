/*
 * Wraps a startup JSON result and exposes a numeric "time_interval" and the "expire" date, parsed
 * to epoch milliseconds with the shared date format. It also returns the raw "routes" and
 * "upgrade" objects. The two numeric getters cache their first nonzero result. Every getter prints
 * errors and returns 0 or null instead of throwing.
 */
package com.talbetec.android.core.model;

import com.talbetec.android.core.util.SnappyUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StartInfo extends BaseJsonObjectResult {

    public static final Creator<StartInfo> CREATOR = new BaseCreator<StartInfo>() {

        @Override
        public StartInfo createNew(JSONObject jsonDefaults) {
            return new StartInfo(jsonDefaults);
        };
    };

    /**
     * Caches for getTimeInterval and getExpire where 0 means not yet read, so a stored zero is
     * read again on each call.
     */
    private long mTimeInterval;
    private long mExpire;

    public StartInfo(JSONObject jsonDefaults) {
        super(jsonDefaults);
    }

    public long getTimeInterval() {
        if (mTimeInterval != 0) {
            return mTimeInterval;
        }
        try {
            long result = mJSONResult.getLong("time_interval");
            mTimeInterval = result;
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getExpire() {
        if (mExpire != 0) {
            return mExpire;
        }
        long result = 0;
        try {
            String date = mJSONResult.getString("expire");

            // On a parse failure the result stays 0 and mExpire is left unset, so the next call
            // tries again.
            Date d = SnappyUtils.DATE_FORMAT.parse(date);
            result = d.getTime();
            mExpire = result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getRoutesInto() {
        JSONObject routes = null;
        try {
            routes = mJSONResult.getJSONObject("routes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when "routes" is missing or not an object, so callers must check; getUpgradeInto
        // behaves the same for "upgrade".
        return routes;
    }

    public JSONObject getUpgradeInto() {
        JSONObject upgrade = null;
        try {
            upgrade = mJSONResult.getJSONObject("upgrade");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return upgrade;
    }

}
