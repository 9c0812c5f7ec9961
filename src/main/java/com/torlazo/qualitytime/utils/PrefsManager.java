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

    private Context mContext;
    private SharedPreferences mPrefs;

    private PrefsManager(Context appContext) {
        mContext = appContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * One instance per application context; a new application (process) gets a fresh one.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new PrefsManager(appContext);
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
