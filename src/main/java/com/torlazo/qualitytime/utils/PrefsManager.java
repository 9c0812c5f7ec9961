package com.torlazo.qualitytime.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes app settings in the default SharedPreferences, so keys set here are the same
 * ones other classes read through PreferenceManager directly. Every write is committed at once.
 */
public class PrefsManager {

    private static PrefsManager mInstance;

    private SharedPreferences mPrefs;

    private PrefsManager(Context appContext) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * One instance for the application.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PrefsManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public int getIntPref(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void setIntPref(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public void setLongPref(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public boolean getBooleanPref(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }
}
