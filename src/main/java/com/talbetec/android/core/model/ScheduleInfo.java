/*
 * Wraps a schedule JSON result and reads from it on demand. getEventsByCallSign filters the nested
 * event objects of the "events" array by station call sign. getExpirationTime returns the "expire"
 * field parsed to epoch milliseconds, and getExpireString returns its raw text. JSON and parse
 * failures are printed and turned into an empty list, zero or an empty string rather than thrown.
 */
package com.talbetec.android.core.model;

import com.talbetec.android.core.util.SnappyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleInfo extends BaseJsonObjectResult {

    public static long time;
    
    private static final SimpleDateFormat DATE_FORMAT = SnappyUtils.DATE_FORMAT;

    /**
     * Builds instances from a JSONObject through the shared base creator.
     */
    public static final Creator<ScheduleInfo> CREATOR = new BaseCreator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createNew(JSONObject jsonObj) {
            return new ScheduleInfo(jsonObj);
        }
    };
    
    /**
     * Cache for getExpirationTime where 0 means not yet parsed, so an "expire" value at the epoch
     * itself is parsed again on every call.
     */
    private long mExpirationTime;

    public ScheduleInfo(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    public List<JSONObject> getEventsByCallSign(String callSign) {
        List<JSONObject> ret = null;
        JSONObject e = null;
        try {
            // A missing or non-array "events" key throws here, so the method returns an empty
            // list.
            JSONArray events = mJSONResult.getJSONArray("events");
            ret = new ArrayList<JSONObject>();
            for (int i = 0; i < events.length(); ++i) {
                Object o = events.get(i);
                // An element counts only if it is an object wrapping an "event" object that has a
                // "call_sign"; the inner event, not the wrapper, is what gets added.
                if (o instanceof JSONObject) {
                    e = (JSONObject) o;
                    if (e.has("event")) {
                        e = e.getJSONObject("event");
                        if (e.has("call_sign")) {
                            String cs = e.getString("call_sign");
                            // The comparison is case-sensitive, and a null callSign throws
                            // NullPointerException here once an event with a call sign is reached.
                            if (callSign.equals(cs)) {
                                ret.add(e);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            // Any JSON error part-way through discards the matches found so far.
            ret = new ArrayList<JSONObject>(0);
        }
        return ret;
    }
    
    /**
     * @return the date of expiration in UTC milliseconds after Unix epoch
     */
    public long getExpirationTime() {
        if (mExpirationTime != 0) {
            return mExpirationTime;
        }
        long result = 0;
        try {
            String date = mJSONResult.getString("expire");
            Date d = DATE_FORMAT.parse(date);
            result = d.getTime();
            mExpirationTime = result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public String getExpireString() {
        String result = "";
        try {
            result = mJSONResult.getString("expire");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
