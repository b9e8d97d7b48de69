/*
 * Holds one video entry parsed from a playlist JSON object and carries it between Android
 * components as a Parcelable. createFromJSONObject picks the stream URI, titles, image URI and
 * guid out of the entry. writeToParcel and CREATOR write and read the same five strings in the
 * same order.
 */
package com.dalmevik.android.vampirediaries.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Parcelable{
    public final String videoUri;
    public final String title;
    public final String seoShowTitle;
    public final String imageUri;
    public final String guid;

    /**
     * Returns null instead of throwing when a required part is missing: "assetFields", "videos",
     * the chosen link object and its "uri" must all exist. Title, seoShowTitle, image and guid are
     * optional and become null when their keys are absent.
     */
    public static VideoInfo createFromJSONObject (JSONObject jsonObj) {
        try {
            String videoUri;

            JSONObject assetFields = jsonObj.getJSONObject("assetFields");
            JSONObject images = jsonObj.has("images") ? jsonObj.getJSONObject("images") : null;
            JSONObject videos = jsonObj.getJSONObject("videos");
            JSONObject videoLinks;

            // "ds700" wins when both keys exist. If neither exists, getJSONObject throws and the
            // method returns null. Example: videos with only "mobile700" yields that object's
            // "uri".
            if (videos.has("ds700")) {
                videoLinks = videos.getJSONObject("ds700");
            } else {
                videoLinks = videos.getJSONObject("mobile700");
            }

            videoUri = videoLinks.getString("uri");
            // The image comes only from images.cwtv640x360.uri. A missing "images" or key gives
            // null, but a present key without "uri" throws and the whole result becomes null.
            return new VideoInfo(
                    videoUri,
                    assetFields.has("title") ? assetFields.getString("title") : null,
                    assetFields.has("seoShowTitle") ? assetFields.getString("seoShowTitle") : null,
                    images == null ? null : images.has("cwtv640x360") ? images.getJSONObject("cwtv640x360").getString("uri") : null,
                    jsonObj.has("guid") ? jsonObj.getString("guid") : null
            );
        } catch (JSONException e) {
            // The error is printed and dropped, so callers must handle a null result.
            e.printStackTrace();
        }
        return null;
    }

    public VideoInfo(String videoUri, String title, String seoShowTitle, String imageUri, String guid) {
        this.videoUri = videoUri;
        this.title = title;
        this.seoShowTitle = seoShowTitle;
        this.imageUri = imageUri;
        this.guid = guid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the five readString calls in createFromParcel. Reordering either
        // side would silently swap values.
        dest.writeString(videoUri);
        dest.writeString(title);
        dest.writeString(seoShowTitle);
        dest.writeString(imageUri);
        dest.writeString(guid);
    }

    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }

        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            );
        }
    };

    @Override
    public int describeContents() {
        // Only strings are written, so no special contents are flagged.
        return 0;
    }
}
