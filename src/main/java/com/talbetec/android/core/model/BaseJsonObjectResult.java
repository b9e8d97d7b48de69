/*
 * Base for result types that wrap one JSONObject and read typed fields from it by name. The object
 * travels as its JSON text: writeToParcel and writeTo store that text, and BaseCreator turns it
 * back into a subclass instance through createNew. Each subclass therefore only supplies a
 * constructor and a creator. Field getters turn a missing or mistyped field into a
 * RuntimeException, while getId returns 0 instead and caches an id once found.
 */
package com.talbetec.android.core.model;

import android.content.SharedPreferences;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class BaseJsonObjectResult implements Persistable {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public BaseJsonObjectResult(JSONObject jsonObject) {
        mJSONResult = jsonObject;
    }

    /**********************************
     * PUBLIC META-DATA
     **********************************/

    public long getId() {
        // Zero also stands for not yet read, so an object whose id really is 0 reparses the JSON
        // on every call.
        if (mId != 0) return mId;
        try {
            mId = mJSONResult.getLong("id");
            return mId;
        } catch (JSONException e) {
            // A missing or non-numeric id returns 0 and leaves the cache unset.
            e.printStackTrace();
            return 0;
        }
    }

    public String getParam(String param) {
        try {
            return mJSONResult.getString(param);
        } catch (JSONException e) {
            e.printStackTrace();
            // The wrapped exception is unchecked, so callers must only ask for fields the JSON is
            // known to hold. The same rule holds for the other typed getters below.
            throw new RuntimeException(e);
        }
    }

    public int getInt(String param) {
        try {
            return mJSONResult.getInt(param);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public long getLong(String param) {
        try {
            return mJSONResult.getLong(param);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public double getDouble(String param) {
        try {
            return mJSONResult.getDouble(param);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public boolean getBool(String param) {
        try {
            return mJSONResult.getBoolean(param);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**********************************
     * PUBLIC PARCELABLE INTERACTION
     **********************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string is written, matching the single readString in createFromParcel.
        dest.writeString(mJSONResult.toString());
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        // A single fixed key is used, so storing another object in the same preferences overwrites
        // this one. createFrom reads back the same key.
        editor.putString(KEY_JSON_OBJECT, mJSONResult.toString());
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Creator<BaseJsonObjectResult> CREATOR = new BaseCreator<BaseJsonObjectResult>() {
        @Override
        public BaseJsonObjectResult createNew(JSONObject jsonObj) {
            return new BaseJsonObjectResult(jsonObj);
        }
    };

    /**********************************
     * PUBLIC STATIC METHODS
     **********************************/

    protected static JSONObject createFromParcel(Parcel source) {
        String jsonStr = source.readString();
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    protected static JSONObject createFrom(SharedPreferences source) {

        JSONObject jsonResult = null;
        // Null is returned when nothing is stored under the key, and BaseCreator.createFrom passes
        // that null on. Stored text that fails to parse throws instead.
        String jsonStr = source.getString(KEY_JSON_OBJECT, null);
        if ( jsonStr != null ) {
            try {
                jsonResult = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return jsonResult;
    }

    /**********************************
     * PRIVATE DATA
     **********************************/

    private static final String KEY_JSON_OBJECT = "JSON_OBJECT";

    /**
     * Filled lazily by getId, where 0 means not read yet.
     */
    private long mId;

    protected final JSONObject mJSONResult;

    /**********************************
     * INNER CLASS : CREATOR
     **********************************/

    public static abstract class BaseCreator<T extends Persistable> implements Creator<T> {

        /**
         * Each subclass builds its own type from the parsed object here, and both restore paths
         * below funnel into it.
         */
        public abstract T createNew(JSONObject jsonObj);

        @Override
        public T[] newArray(int size) {
            // The array takes the type that the concrete creator gives for T, e.g. GalleryEpisode[].
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // This works only when a concrete class extends BaseCreator with T fixed directly, as
            // the anonymous CREATOR classes do. The generic superclass is then BaseCreator of a
            // plain class, and the cast to Class succeeds.
            return (T[]) Array.newInstance((Class<?>) type, size);
        }

        @Override
        public T createFromParcel(Parcel source) {
            return createNew(BaseJsonObjectResult.createFromParcel(source));
        }

        @Override
        public T createFrom(SharedPreferences source) {
            JSONObject jsonResult = BaseJsonObjectResult.createFrom(source);
            // Missing stored text yields a null object rather than an empty one.
            return jsonResult == null ? null : createNew(jsonResult);
        }
    }
}
