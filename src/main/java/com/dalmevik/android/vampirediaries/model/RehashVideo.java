/*
 * Parcelable value for a video entry: its video URL, image URL and title, fixed at construction
 * and exposed through getters only.
 */
package com.dalmevik.android.vampirediaries.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RehashVideo implements Parcelable {

    public static final Parcelable.Creator<RehashVideo> CREATOR = new Parcelable.Creator<RehashVideo>() {

        public RehashVideo createFromParcel(Parcel source) {
            return new RehashVideo(source);
        }

        public RehashVideo[] newArray(int size) {
            return new RehashVideo[size];
        }
    };

    private String mVideoUrl;
    private String mImageUrl;
    private String mTitle;

    public RehashVideo(String videoUrl, String imageUrl, String title) {
        mVideoUrl = videoUrl;
        mImageUrl = imageUrl;
        mTitle = title;
    }

    /**
     * Reads the three strings in the exact order writeToParcel writes them. Changing one order
     * without the other would swap fields after a round trip.
     */
    private RehashVideo(Parcel source) {
        mVideoUrl = source.readString();
        mImageUrl = source.readString();
        mTitle = source.readString();
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVideoUrl);
        dest.writeString(mImageUrl);
        dest.writeString(mTitle);
    }

}
