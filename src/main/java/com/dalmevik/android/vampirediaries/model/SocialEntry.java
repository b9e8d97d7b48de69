/*
 * Holds one social media post, which is parcelled between components and filled field by field
 * through setters. setPublished parses a timestamp string with SnappyUtils.DATE_FORMAT and stores
 * both the epoch milliseconds and an English "time ago" text. getPublished returns that text, not
 * the raw timestamp. The text is computed once at parse time and carried through parcelling
 * unchanged, so it does not advance as the entry ages.
 */
package com.dalmevik.android.vampirediaries.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.talbetec.android.core.util.SnappyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocialEntry implements Parcelable {

    private String mSocialName;
    /**
     * Null after the no-argument constructor until addToTags creates it; a parcelled copy always
     * has a list, possibly empty.
     */
    private ArrayList<String> mTags;
    private String mDisplayname;
    private String mUsername;
    private String mProfileImageUrl;
    private String mContent;
    private String mMedia;
    private String mPermalink;
    /**
     * Epoch milliseconds parsed from mPublished, or 0 when parsing failed.
     */
    private long   mPublishedTime;
    private String mPublished;
    /**
     * Relative-time text returned by getPublished, or "" when parsing failed.
     */
    private String mPublishedString;

    public static final Parcelable.Creator<SocialEntry> CREATOR = new Parcelable.Creator<SocialEntry>() {

        @Override
        public SocialEntry[] newArray(int size) {
            return new SocialEntry[size];
        }

        @Override
        public SocialEntry createFromParcel(Parcel source) {

            return new SocialEntry(source);
        }
    };

    /**
     * Leaves every field null or 0; callers fill it through the setters.
     */
    public SocialEntry() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them, including the raw timestamp
     * before its millisecond value, so both methods must change together.
     */
    public SocialEntry(Parcel source) {
        mSocialName = source.readString();
        mTags = new ArrayList<String>();
        source.readStringList(mTags);
        mDisplayname = source.readString();
        mUsername = source.readString();
        mProfileImageUrl = source.readString();
        mContent = source.readString();
        mMedia = source.readString();
        mPermalink = source.readString();
        mPublished = source.readString();
        mPublishedTime = source.readLong();
        mPublishedString = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSocialName);
        dest.writeStringList(mTags);
        dest.writeString(mDisplayname);
        dest.writeString(mUsername);
        dest.writeString(mProfileImageUrl);
        dest.writeString(mContent);
        dest.writeString(mMedia);
        dest.writeString(mPermalink);
        dest.writeString(mPublished);
        dest.writeLong(mPublishedTime);
        dest.writeString(mPublishedString);
    }

    /**
     * Updates mPublishedTime and mPublishedString as side effects and also returns the time. Any
     * exception from parsing is caught and resets them to 0 and "" instead of propagating.
     */
    @SuppressLint("SimpleDateFormat")
    public long converterTimeStamp(String timeStamp) {
        Date convertedDate;
        try {
            convertedDate = SnappyUtils.DATE_FORMAT.parse(timeStamp);
        } catch(Exception e) {
            e.printStackTrace();
            mPublishedTime   = 0;
            mPublishedString = "";
            return 0;
        }
        mPublishedTime = convertedDate.getTime();
        mPublishedString = formatElapsedTime(mPublishedTime);

        return mPublishedTime;
    }

    public String getSocialName() {
        return mSocialName;
    }

    public void setSocialName(String mSocialName) {
        this.mSocialName = mSocialName;
    }

    /**
     * May return null before any tag is added. The internal list itself is returned, so changes
     * made through it alter this entry.
     */
    public List<String> getTags() {
        return mTags;
    }

    public void addToTags(String oneTag) {
        if(mTags == null) {
            mTags = new ArrayList<String>();
        }
        mTags.add(oneTag);
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public void setDisplayname(String mDisplayname) {
        this.mDisplayname = mDisplayname;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String mProfileImageUrl) {
        this.mProfileImageUrl = mProfileImageUrl;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public String getMedia() {
        return mMedia;
    }

    public void setMedia(String mMedia) {
        this.mMedia = mMedia;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String mPermalink) {
        this.mPermalink = mPermalink;
    }

    public String getPublished() {
        return mPublishedString;
    }

    public void setPublished(String published) {
        this.mPublished = published;
        // The assignment repeats what converterTimeStamp has already stored in the field.
        mPublishedTime = converterTimeStamp(mPublished);
    }

    public String formatElapsedTime(long fromDate) {

        final int SECOND = 1;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;
        final int MONTH = 30 * DAY;

        String s = null;
        long now = System.currentTimeMillis();
        // Elapsed whole seconds, truncated; the unit constants above are in seconds too.
        long delta = (now - fromDate) / 1000;

        // Picks a bucket by size. For example, 50 minutes (3000 s) is past 45 minutes and reads
        // "an hour ago", and 3 hours (10800 s) gives 10800 / 3600, which reads "3 hours ago".
        if(delta < 1 * MINUTE) {
            s = delta == 1 ? "one second ago" : delta + " seconds ago";
        } else if(delta < 2 * MINUTE) {
            s = "a minute ago";
        } else if(delta < 45 * MINUTE) {
            s = (delta / MINUTE) + " minutes ago";
        } else if(delta < 90 * MINUTE) {
            s = "an hour ago";
        } else if(delta < 24 * HOUR) {
            s = (delta / HOUR) + " hours ago";
        } else if(delta < 48 * HOUR) {
            // Anything from 24 up to 48 hours reads "yesterday".
            s = "yesterday";
        } else if(delta < 30 * DAY) {
            s = (delta / DAY) + " days ago";
        } else if(delta < 12 * MONTH) {
            // Months count 30-day blocks by integer division: 75 days gives 75 / 30 = 2, which
            // reads "2 months ago". This bucket ends at 360 days.
            int months = (int) Math.floor(delta / DAY / 30);
            s = months <= 1 ? "one month ago" : months + " months ago";
        } else {
            // Years use 365-day blocks: 400 days gives 1.09, floored to 1, which reads "one year
            // ago". From 360 to 364 days the result is 0 and also reads "one year ago".
            int years = (int) Math.floor(delta / DAY / 365d);
            s = years <= 1 ? "one year ago" : years + " years ago";
        }

        return s;
    }

}
