/*
 * Wraps one scheduled event's JSON and reads its fields lazily: title, start time, duration, time
 * delta, show id and call sign. getStatusAtTime combines start time and duration to classify the
 * event as upcoming, on or over at a given instant. The numeric getters cache their first nonzero
 * result in fields. Every getter prints JSON or parse errors and falls back to an empty string,
 * zero or null.
 */
package com.talbetec.android.core.model;

import com.talbetec.android.core.util.SnappyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappyEvent extends BaseJsonObjectResult {

    /**
     * Status codes returned by getStatusAtTime.
     */
    public static final int STATUS_OVER = -1;
    public static final int STATUS_ON = 0;
    public static final int STATUS_UPCOMING = 1;
    
    private static final SimpleDateFormat DATE_FORMAT = SnappyUtils.DATE_FORMAT;

    public static final Creator<SnappyEvent> CREATOR = new BaseCreator<SnappyEvent>() {
        @Override
        public SnappyEvent createNew(JSONObject jsonObj) {
            return new SnappyEvent(jsonObj);
        }
    };
    
    /**
     * Builds an instance the same way as CREATOR; besides CREATOR, this is the only way in because
     * the constructor is private.
     */
    public static SnappyEvent eventFromJSONObject(JSONObject jsonObj) {
        return new SnappyEvent(jsonObj);
    }
    
    /**
     * Caches for the getters below where 0 means not yet read, so a genuine zero is read from the
     * JSON again on each call.
     */
    private long mStartTime;
    private long mDuration;
    private long mTimeDelta;
    private long mShowId;
    
    private SnappyEvent(JSONObject jsonObj) {
        super(jsonObj);
    }

    /** Snappy event's name. */
    public String getTitle() {
        String result = "";
        try {
            result = mJSONResult.getString("episode_title");
            if (result == null) {
                result = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * @return Start time in milliseconds after UTC Unix epoch
     */
    public long getStartTime() {
        if (mStartTime != 0) {
            return mStartTime;
        }
        long result = 0;
        try {
            String date = mJSONResult.getString("time");
            // If the "time" string doesn't match the shared date format, the result is 0 and
            // nothing is cached.
            Date d = DATE_FORMAT.parse(date);
            result = d.getTime();
            mStartTime = result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public String getStartTimeString() {
        String result = "";
        try {
            result = mJSONResult.getString("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /** @return The duration of the event (in milliseconds) */
    public long getDuration() {
        if (mDuration != 0) {
            return mDuration;
        }
        try {
            double sec = mJSONResult.getDouble("duration_in_seconds");
            // Fractional milliseconds are truncated, so 2.5 seconds gives 2500 ms and 0.0004
            // seconds gives 0.
            long result = (long) (sec * 1000);
            mDuration = result;
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getTimeDelta() {
        if (mTimeDelta != 0) {
            return mTimeDelta;
        }
        try {
            // "time_delta" is read in seconds and converted to milliseconds the same way as the
            // duration.
            double sec = mJSONResult.getDouble("time_delta");
            long result = (long) (sec * 1000);
            mTimeDelta = result;
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * time is in milliseconds since the epoch, like getStartTime, and both ends of the window are
     * inclusive. With start 1000 and duration 500, times 1000 through 1500 are on, 999 is upcoming
     * and 1501 is over. An unparsable start yields 0, so the event counts as on or over for any
     * non-negative time.
     */
    public int getStatusAtTime(long time) {
        long start = getStartTime();
        if (start > time) {
            return STATUS_UPCOMING;
        }
        long dur = getDuration();
        if (start + dur < time) {
            return STATUS_OVER;
        }
        return STATUS_ON;
    }
    
    /** Unique id for a show */
    public long getShowId() {
        if (mShowId != 0) {
            return mShowId;
        }
        try {
            long result = mJSONResult.getLong("show_id");
            mShowId = result;
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public String getCallSign() {
        String result = null;
        try {
            result = mJSONResult.getString("call_sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    public String toString() {
        // Built from the getters, so missing fields print as empty strings and a zero duration.
        return String.format("SnappyEvent[title=%s, startTime=%s, duration=%s]", 
                getTitle(), getStartTimeString(), Long.toString(getDuration()));
    }
}
