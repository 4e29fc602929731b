/*
 * Static accessors over one private SharedPreferences file named by PREFS_NAME, which is opened on
 * each call. Writes use commit, so they finish synchronously on the calling thread.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The media apps' own settings, kept in the app's SharedPreferences.
 */
public class PreferencesManager {
    public static final String PREFS_NAME = "com.galdador.cloudbaselib.prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is absent. If the key holds another type, SharedPreferences
     * throws ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }
}
