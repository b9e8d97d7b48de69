/*
 * Extends Parcelable with saving to SharedPreferences. Its Creator adds createFrom, so an object
 * can be rebuilt from preferences as well as from a Parcel.
 */
package com.talbetec.android.core.model;

import android.content.SharedPreferences;
import android.os.Parcelable;

public interface Persistable extends Parcelable {

    Parcelable.Creator<Persistable> CREATOR = null;

    void writeTo(SharedPreferences.Editor editor);

    /**********************************
     * INNER CLASSES
     **********************************/

    public static interface Creator<T extends Persistable> extends Parcelable.Creator<T> {
        T createFrom(SharedPreferences source);
    }
}
