/*
 * Properties that can be stored in and restored from an Android Bundle. save copies every pair as
 * a string into a child Bundle under one fixed key, and load reads that child back into a new
 * instance.
 */
package com.talbetec.android.core.model;

import android.os.Bundle;

import java.util.Map;
import java.util.Properties;

public class AppConfig extends Properties {

    /**********************************
     * PUBLIC METHODS
     **********************************/

    public void save(Bundle outData) {
        Bundle properties = new Bundle();
        for (Map.Entry<Object, Object> entry : entrySet()) {
            // The casts require every key and value to be a String, and any other type throws
            // ClassCastException here.
            properties.putString((String)entry.getKey(), (String)entry.getValue());
        }
        outData.putBundle(KEY_APP_CONFIG, properties);
    }

    /**********************************
     * PUBLIC STATIC METHODS
     **********************************/

    public static AppConfig load(Bundle inData) {
        // load requires a Bundle filled by save, since getBundle returns null when the child is
        // absent.
        Bundle properties = inData.getBundle(KEY_APP_CONFIG);
        AppConfig config = new AppConfig();
        for (String key : properties.keySet()) {
            config.put(key, properties.getString(key));
        }
        return config;
    }
    /**********************************
     * PRIVATE DATA
     **********************************/

    private static final long serialVersionUID = 1L;
    private static final String KEY_APP_CONFIG = "com.talbetec.android.model.AppConfig";
}
