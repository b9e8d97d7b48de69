/*
 * Wraps an image URI and classifies it by scheme as web (http or https), file, resource or
 * content. The factory methods accept only those five schemes and map anything else, as well as
 * empty strings, to the shared EMPTY reference. Equality and hashing follow the URI, so two
 * references to the same address match as map or cache keys, and parceling writes just the URI.
 */
package com.talbetec.android.core.image;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ImageRef implements Parcelable {

    public static final String SCHEME_HTTP = "http";

    public static final String SCHEME_HTTPS = "https";

    public static final String SCHEME_FILE = "file";

    public static final String SCHEME_RES = "res";

    public static final String SCHEME_CONTENT = "content";

    public static final ImageRef EMPTY = new ImageRef(Uri.EMPTY);

    public static final Parcelable.Creator<ImageRef> CREATOR = new Parcelable.Creator<ImageRef>() {

        public ImageRef[] newArray(int size) {
            return new ImageRef[size];
        }

        @Override
        public ImageRef createFromParcel(Parcel source) {
            // Rebuilds straight from the stored URI through the private constructor, without the
            // scheme check that fromUri applies.
            return new ImageRef(source.readParcelable(this.getClass().getClassLoader()));
        }
    };

    public static ImageRef parse(String imagePath) {
        return TextUtils.isEmpty(imagePath) ? EMPTY : ImageRef.fromUri(Uri.parse(imagePath));
    }

    public static ImageRef fromUri(Uri imageUri) {
        String scheme = imageUri.getScheme();
        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            return new ImageRef(imageUri);
        }
        else if (SCHEME_FILE.equals(scheme)) {
            return new ImageRef(imageUri);
        }
        else if (SCHEME_RES.equals(scheme)) {
            return new ImageRef(imageUri);
        }
        else if (SCHEME_CONTENT.equals(scheme)) {
            return new ImageRef(imageUri);
        }
        else {
            return EMPTY;
        }
    }


    public static ImageRef fromResId(int resId) {
        return new ImageRef(Uri.parse(String.format("%s://%d", SCHEME_RES, resId)));
    }

    protected final Uri mImageUri;

    private ImageRef(Uri imageUri) {
        this.mImageUri = imageUri;
    }

    public Uri getUri() {
        return this.mImageUri;
    }

    public String getPath() {
        return this.mImageUri.getPath();
    }

    public int getResId() {
        return this.isResImage() ? Integer.parseInt(this.mImageUri.getAuthority()) : 0;
    }

    public boolean isWebImage() {
        return SCHEME_HTTP.equals(this.mImageUri.getScheme()) || SCHEME_HTTPS.equals(this.mImageUri.getScheme());
    }

    public boolean isFileImage() {
        return SCHEME_FILE.equals(this.mImageUri.getScheme());
    }

    public boolean isResImage() {
        return SCHEME_RES.equals(this.mImageUri.getScheme());
    }

    public boolean isContentImage() {
        return SCHEME_CONTENT.equals(this.mImageUri.getScheme());
    }

    @Override
    public boolean equals(Object o) {
        boolean res;
        if (o == null) {
            res = false;
        } else if (o instanceof ImageRef) {
            ImageRef other = (ImageRef) o;
            res = this.mImageUri.equals(other.mImageUri);
        } else {
            // For objects that are not an ImageRef this is the identity check inherited from
            // Object, which is false here.
            res = super.equals(o);
        }
        return res;
    }

    @Override
    public int hashCode() {
        return this.mImageUri.hashCode();
    }

    @Override
    public String toString() {
        return this.mImageUri.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mImageUri, flags);
    }

    public static final class UnknownFormatException extends RuntimeException {

        private static final long serialVersionUID = 1;
    }

}
