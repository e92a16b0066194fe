/*
 * Stores typed values in SharedPreferences, with the file chosen in the constructor: the default
 * file when the name is empty, otherwise a private file of that name. Every setter writes to the
 * overrides Bundle instead when one exists. Every getter reads the Bundle only for keys it
 * contains and falls back to the preferences otherwise. Setters commit synchronously and return
 * this, so calls can be chained.
 */
package com.mivolia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * SharedPreferences wrapper; values go to the override bundle instead when one is set.
 */
public class PreferenceStore {

    private static final String TAG = PreferenceStore.class.getName();
    private final Context appContext;
    private final SharedPreferences preferences;
    private final String prefsName;

    private Bundle overrides = null;

    protected PreferenceStore(Context appContext, String prefsName) {
        // Keeping the application context means the store does not hold on to an activity passed
        // in.
        this.appContext = appContext.getApplicationContext();
        this.prefsName = prefsName;
        if (TextUtils.isEmpty(this.prefsName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        } else {
            preferences = this.appContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        }
    }

    public Context getContext() {
        return appContext;
    }

    public boolean hasOverrides() {
        return overrides != null;
    }

    /**
     * On the preferences path a null value removes the key; on the override path null is stored,
     * and getString then returns null rather than a default.
     */
    public PreferenceStore setString(String key, String value) {
        if (hasOverrides()) {
            overrides.putString(key, value);
        } else {
            SharedPreferences.Editor edit = preferences.edit();
            if (value == null) {
                edit.remove(key);
            } else {
                edit.putString(key, value);
            }
            edit.commit();
        }
        return this;
    }

    public String getStringOrNull(String key) {
        return getString(key, null);
    }

    /**
     * An override key wins even when its value is null, and defaultValue is not applied in that
     * case.
     */
    public String getString(String key, String defaultValue) {
        if (hasOverrides() && overrides.containsKey(key)) {
            return overrides.getString(key);
        }
        return preferences.getString(key, defaultValue);
    }

    public PreferenceStore setInt(String key, int value) {
        if (hasOverrides()) {
            overrides.putInt(key, value);
        } else {
            preferences.edit().putInt(key, value).commit();
        }
        return this;
    }

    /**
     * On the override path defaultValue is handed to the Bundle, which returns it when the stored
     * value is not an int.
     */
    public int getInt(String key, int defaultValue) {
        if (hasOverrides() && overrides.containsKey(key)) {
            return overrides.getInt(key, defaultValue);
        }
        return preferences.getInt(key, defaultValue);
    }

    public PreferenceStore setLong(String key, long value) {
        if (hasOverrides()) {
            overrides.putLong(key, value);
        } else {
            preferences.edit().putLong(key, value).commit();
        }
        return this;
    }

    public long getLong(String key, long defaultValue) {
        if (hasOverrides() && overrides.containsKey(key)) {
            return overrides.getLong(key, defaultValue);
        }
        return preferences.getLong(key, defaultValue);
    }

    public PreferenceStore setBoolean(String key, boolean value) {
        if (hasOverrides()) {
            overrides.putBoolean(key, value);
        } else {
            preferences.edit().putBoolean(key, value).commit();
        }
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (hasOverrides() && overrides.containsKey(key)) {
            return overrides.getBoolean(key, defaultValue);
        }
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * A key that was never set reads as false.
     */
    public boolean getFlag(String key) {
        return getBoolean(key, false);
    }

}
