/*
 * Carries a JSONArray across Parcel boundaries by writing it as its JSON text and parsing that
 * text back. CREATOR and the protected static createFromParcel helper share the read side, so
 * subclasses can reuse the parsing in their own creators.
 */
package com.talbetec.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseJsonArrayResult implements Parcelable {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public BaseJsonArrayResult(JSONArray jsonArray) {
        mJSONArray = jsonArray;
    }

    public static final Parcelable.Creator<BaseJsonArrayResult> CREATOR = new Parcelable.Creator<BaseJsonArrayResult>() {
        @Override
        public BaseJsonArrayResult[] newArray(int size) {
            return new BaseJsonArrayResult[size];
        }

        @Override
        public BaseJsonArrayResult createFromParcel(Parcel source) {
            return new BaseJsonArrayResult(BaseJsonArrayResult.createFromParcel(source));
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the text form is written, so the read side takes back exactly one string.
        dest.writeString(mJSONArray.toString());
    }

    /**********************************
     * PRIVATE DATA
     **********************************/

    protected final JSONArray mJSONArray;

    /**********************************
     * PUBLIC STATIC METHODS
     **********************************/

    protected static JSONArray createFromParcel(Parcel source) {
        String jsonStr = source.readString();
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed text aborts unparceling with an unchecked exception rather than yielding a
            // partial array.
            throw new RuntimeException(e);
        }
    }
}
