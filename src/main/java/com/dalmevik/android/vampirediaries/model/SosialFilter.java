/*
 * Parcelable pair of a tag name and a social source name, with a getter and setter for each.
 */
package com.dalmevik.android.vampirediaries.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SosialFilter implements Parcelable {

    private String mTagName;
    private String mSosialName;

    public static final Parcelable.Creator<SosialFilter> CREATOR = new Parcelable.Creator<SosialFilter>() {

        @Override
        public SosialFilter[] newArray(int size) {
            return new SosialFilter[size];
        }

        @Override
        public SosialFilter createFromParcel(Parcel source) {
            // Rebuilds the filter through the setters, reading the social name first and the tag
            // name second, the same order writeToParcel writes them. Changing one order alone
            // would swap the two values.
            SosialFilter sosialFilter = new SosialFilter();
            sosialFilter.setSosialName(source.readString());
            sosialFilter.setTagName(source.readString());
            return sosialFilter;
        }
    };

    public String getTagName() {
        return mTagName;
    }

    public void setTagName(String tagName) {
        this.mTagName = tagName;
    }

    public String getSosialName() {
        return mSosialName;
    }

    public void setSosialName(String socialName) {
        this.mSosialName = socialName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSosialName);
        dest.writeString(mTagName);
    }
}
