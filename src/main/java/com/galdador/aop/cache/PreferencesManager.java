/*
 * Reads boolean flags from a private SharedPreferences file named PREFS_NAME; every read opens the
 * file through getPrefs, so callers only pass a Context.
 */
package com.galdador.aop.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The aop library's own flags, kept in the app's SharedPreferences.
 */
public class PreferencesManager {
    public static final String PREFS_NAME = "com.galdador.aop.prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Returns defValue when key has never been stored in this file.
        return getPrefs(context).getBoolean(key, defValue);
    }
}
