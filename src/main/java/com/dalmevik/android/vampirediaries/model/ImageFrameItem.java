/*
 * Mutable holder for one tile of an image frame: a title, a label, an image reference, a second
 * reference for its video, and a flag for whether a play icon is drawn over it. The constructor
 * sets every field, and each field has a plain getter and setter.
 */
package com.dalmevik.android.vampirediaries.model;

import com.talbetec.android.core.image.ImageRef;

public class ImageFrameItem {

    private String mTitle;
    private String mLabel;
    private ImageRef mImageRef;
    /**
     * Typed as an ImageRef like the frame image, not as a video type.
     */
    private ImageRef mVideoRef;
    private boolean mIsPlayIconVisible;

    public ImageFrameItem(String title, String label, ImageRef frameImage, ImageRef videoRef, boolean isPlayIconVisible) {
        mTitle = title;
        mLabel = label;
        mImageRef = frameImage;
        mVideoRef = videoRef;
        mIsPlayIconVisible = isPlayIconVisible;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public ImageRef getImageRef() {
        return mImageRef;
    }

    public void setImageRef(ImageRef imageRef) {
        mImageRef = imageRef;
    }

    public ImageRef getVideoRef() {
        return mVideoRef;
    }

    public void setVideoRef(ImageRef videoRef) {
        mVideoRef = videoRef;
    }

    public boolean isPlayIconVisible() {
        return mIsPlayIconVisible;
    }

    public void setPlayIconVisible(boolean isPlayIconVisible) {
        mIsPlayIconVisible = isPlayIconVisible;
    }

    @Override
    public String toString() {
        // Returns only the title, so a list or adapter that relies on toString shows the title
        // text, or null when none was given.
        return mTitle;
    }

}
