/*
 * Stores string key-value preferences either through a content provider at URI or in a local
 * SQLite table, and Utils.isUsePortal chooses between them on each call. Every typed getter and
 * putter reduces to a string read or write: numbers are stored as decimal text and booleans as "1"
 * or "0". Each read queries the value column filtered by key and takes the first row. On the local
 * path each call first asks getHelper, which always admits three login keys and admits other keys
 * only once the SYNC_DATA_UPDATED flag is set; a refused call returns the default or writes
 * nothing. The static sHelper is the only shared state: it is opened lazily and closed on refusal
 * or after a bulk delete.
 */
package com.galdador.aop.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.igware.Utils;

public class GlobalPreferencesManager {

    public static final String TAG = "GlobalPreferencesManager";

    public static final String DB_FILE_NAME = "preferences.db";

    public static final String AUTHORITY = "com.galdador.ccd.providers.GlobalPreferences";
    /**
     * Every portal query, insert, update and delete targets this one URI and picks rows by the key
     * column.
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    public static final String PREFERENCE_SYNC_CAMERAROLL = "preference_sync_cameraroll";

    public static final String PREFERENCE_KEY_USE_PORTAL = "com.galdador.aop.prefs.USE_PORTAL";

    public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";

    public static final String PREFERENCE_CLOUD_PC_CONNECTION_STATE = "cloud_pc_device_connection_state";
    public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";
    public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";

    /**
     * Cached helper shared by all calls. getHelper closes and drops it when access is denied, as
     * the removeAll methods do, so the next permitted call opens a fresh one.
     */
    private static DatabaseHelper sHelper = null;

    /**
     * Returns the shared helper, or null when the local database may not be used for this key.
     * Example: "preference_login_account_email" passes the whitelist whatever the flag holds,
     * while "cloud_user_id" passes only when the SYNC_DATA_UPDATED preference is true.
     */
    private static DatabaseHelper getHelper(Context context, String key) {
        boolean inWhiteList = false;

        switch (key) {
        case "preference_login_account_name":
        case "preference_login_account_type":
        case "preference_login_account_email":
            inWhiteList = true;
            break;
        default:

            break;
        }
        if (inWhiteList) {
            // white_list, ok
        } else if (PreferencesManager.getBoolean(context, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false)) {
            // get the newest db permission, ok
        } else {
            L.w(TAG, "application have received sync data.");
            // Closing and clearing the cache here means a later permitted call builds a new helper.
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = null;
            return null;
        }

        // Created lazily, so the helper keeps the context it was first given for as long as it
        // stays cached.
        if (sHelper == null) {
            sHelper = new DatabaseHelper(context);
        }
        return sHelper;
    }

    // Doubles single quotes so the value stays a single SQL string literal
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, so the where clause reads key = 'it''s'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Worker that sends a REQUEST_CREDENTIAL broadcast, guarded by a permission read from
     * resources, but only when RcsManager.isBestRcs holds for this package.
     */
    private static class NotifyPreferenceDBChangedThread extends Thread {

        private Context mContext;

        public NotifyPreferenceDBChangedThread(Context context) {
            super();
            mContext = context;
        }

        @Override
        public void run() {
            // Locking on the TAG string literal serializes run across all instances, because the
            // literal is one interned object.
            synchronized (TAG) {
                RcsManager mRcsManager = new RcsManager(mContext);
                if (mRcsManager != null && mRcsManager.isBestRcs(mContext.getApplicationInfo().packageName)) {
                    String permission = mContext.getString(R.string.aop_data_sync_permission);
                    // An empty permission resource suppresses the broadcast rather than sending it
                    // without a permission.
                    if (!TextUtils.isEmpty(permission)) {
                        Intent intent = new Intent("com.galdador.aop.action.REQUEST_CREDENTIAL");
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME", mContext.getApplicationInfo().packageName);
                        intent.putExtra("com.galdador.aop.extra.MIGRATE_OPTION", 64);

                        mContext.sendBroadcast(intent, permission);
                    }
                } else {
                    L.i(TAG, "Application is not best RCS, won't notify changes.");
                }
            };
        }
    }

    /**
     * Picks the source, then lets the cursor overload read and close the result; a null cursor, as
     * when getHelper refuses, yields defValue.
     */
    public static String getString(Context context, String key, String defValue) {
        Cursor cursor = null;
        if (Utils.isUsePortal(context)) {
            cursor = context.getContentResolver().query(URI, new String[] {
                COLUMN_VALUE
            }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null);
        } else {
            DatabaseHelper helper = getHelper(context, key);
            if (helper != null) {
                cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[] {
                    COLUMN_VALUE
                }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null, null, null);
            }
        }

        return getString(cursor, defValue);
    }

    /**
     * Reads column 0 of the first row; an empty cursor or a null stored value yields defValue. The
     * cursor is closed on every path that enters the try, so callers must not use it afterwards.
     */
    public static String getString(Cursor cursor, String defValue) {
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String result = cursor.getString(0);
                    if (result != null) {
                        return result;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return defValue;
    }

    public static long getLong(Context context, String key, long defValue) {
        Cursor cursor = null;
        if (Utils.isUsePortal(context)) {
            cursor = context.getContentResolver().query(URI, new String[] {
                COLUMN_VALUE
            }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null);
        } else {
            DatabaseHelper helper = getHelper(context, key);
            if (helper != null) {
                cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[] {
                    COLUMN_VALUE
                }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null, null, null);
            }
        }

        // The getString call below both reads and closes the cursor, so the finally check then
        // finds it closed.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Example: stored "42" gives 42. A null stored value makes getString return
                    // String.valueOf(defValue), which parses back to defValue. Stored "abc" throws
                    // NumberFormatException, which is ignored and leaves defValue.
                    defValue = Long.parseLong(getString(cursor, String.valueOf(defValue)));
                }
            } catch (NumberFormatException ignored) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return defValue;
    }

    public static int getInt(Context context, String key, int defValue) {
        int returnValue = defValue;

        Cursor cursor = null;
        if (Utils.isUsePortal(context)) {
            cursor = context.getContentResolver().query(URI, new String[] {
                COLUMN_VALUE
            }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null);
        } else {
            DatabaseHelper helper = getHelper(context, key);
            if (helper != null) {
                cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[] {
                    COLUMN_VALUE
                }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null, null, null);
            }
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String str = getString(cursor, String.valueOf(defValue));
                    // Text outside int range, such as "3000000000", also throws
                    // NumberFormatException and leaves returnValue at defValue.
                    returnValue = Integer.parseInt(str);
                }
            } catch (NumberFormatException ignored) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return returnValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        boolean returnValue = defValue;
        Cursor cursor = null;
        if (Utils.isUsePortal(context)) {
            cursor = context.getContentResolver().query(URI, new String[] {
                COLUMN_VALUE
            }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null);
        } else {
            DatabaseHelper helper = getHelper(context, key);
            if (helper != null) {
                cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[] {
                    COLUMN_VALUE
                }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null, null, null);
            }
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String result = getString(cursor, defValue ? "1" : "0");
                // Only the exact text "0" reads as false, so "1" and "true" both read as true. A
                // null stored value falls back to the default encoded as "1" or "0" and so decodes
                // to defValue.
                returnValue = !result.equals("0");
            } else {
                // When a row is found, getString has already closed the cursor; this branch closes
                // it for an empty result.
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * True when at least one row matches. The local path applies getHelper's rule, so a refused
     * key reports false.
     */
    public static boolean hasKey(Context context, String key) {
        Cursor cursor = null;
        if (Utils.isUsePortal(context)) {
            cursor = context.getContentResolver().query(URI, new String[] {
                COLUMN_VALUE
            }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null);
        } else {
            DatabaseHelper helper = getHelper(context, key);
            if (helper != null) {
                cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[] {
                    COLUMN_VALUE
                }, COLUMN_KEY + " = '" + escapeSql(key) + "'", null, null, null, null);
            }
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public static void putString(Context context, String key, String value) throws IllegalArgumentException {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        boolean usePortal = Utils.isUsePortal(context);

        // Update-or-insert: the key column is not unique, so this existence check keeps writes for
        // a key on its existing rows. When getHelper refuses, hasKey returns false and the insert
        // branch finds no helper either, so nothing is stored.
        if (hasKey(context, key)) {
            if (usePortal) {
                context.getContentResolver().update(URI, values, COLUMN_KEY + " = '" + escapeSql(key) + "'", null);
            } else {
                DatabaseHelper helper = getHelper(context, key);
                if (helper != null) {
                    helper.getWritableDatabase().update(DatabaseHelper.TABLE_NAME, values, COLUMN_KEY + " = '" + escapeSql(key)
                            + "'", null);
                }
            }
        } else {
            if (usePortal) {
                context.getContentResolver().insert(URI, values);
            } else {
                DatabaseHelper helper = getHelper(context, key);
                if (helper != null) {
                    helper.getWritableDatabase().insert(DatabaseHelper.TABLE_NAME, null, values);
                }
            }
        }
    }

    /**
     * Stores the decimal text that getLong parses; IllegalArgumentException from putString is
     * logged and swallowed, as in the other put wrappers.
     */
    public static void putLong(Context context, String key, long value) {
        try {
            GlobalPreferencesManager.putString(context, key, String.valueOf(value));
        } catch (IllegalArgumentException e) {
            L.e(TAG, "putLong for DB failed: " + e.getMessage());
        }
    }

    public static void putInt(Context context, String key, int value) {
        try {
            GlobalPreferencesManager.putString(context, key, String.valueOf(value));
        } catch (IllegalArgumentException e) {
            L.e(TAG, "putInt for DB failed: " + e.getMessage());
        }
    }

    /**
     * Encodes the value as "1" or "0", the text that getBoolean compares against "0".
     */
    public static void putBoolean(Context context, String key, boolean value) {
        try {
            GlobalPreferencesManager.putString(context, key, value ? "1" : "0");
        } catch (IllegalArgumentException e) {
            L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
        }
    }

    /**
     * True only when at least one row was deleted; a null context or key, a refused helper or an
     * absent key all give false.
     */
    public static boolean remove(Context context, String key) {
        boolean returnValue = false;
        if (context == null || key == null)
            return false;

        try {
            if (Utils.isUsePortal(context)) {
                returnValue = context.getContentResolver().delete(URI, COLUMN_KEY + " = '" + escapeSql(key) + "'", null) > 0;
            } else {
                DatabaseHelper helper = getHelper(context, key);
                if (helper != null) {
                    returnValue = helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME,
                            COLUMN_KEY + " = '" + escapeSql(key) + "'", null) > 0;
                }
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
        }
        return returnValue;
    }

    public static void removeAllPreferences(Context context, String[] excludeKeys) {
        try {
            // The login account name row is always kept, whatever excludeKeys holds. The string is
            // never empty, so every excluded key is joined with AND. Example: {"a","b"} gives key
            // != 'preference_login_account_name' AND key != 'a' AND key != 'b'.
            String whereStatement = COLUMN_KEY + " != 'preference_login_account_name'";
            // excludeKeys must be non-null; the catch below handles only IllegalArgumentException.
            for (int i = 0; i < excludeKeys.length; i++) {
                if (whereStatement.length() != 0) {
                    whereStatement += " AND ";
                }
                whereStatement += (COLUMN_KEY + " != '" + escapeSql(excludeKeys[i]) + "'");
            }

            if (Utils.isUsePortal(context)) {
                context.getContentResolver().delete(URI, whereStatement, null);
            } else {
                // The first excluded key decides access through getHelper. An empty array
                // decides with "", as the other overload does.
                DatabaseHelper helper = getHelper(context, excludeKeys.length > 0 ? excludeKeys[0] : "");
                if (helper != null) {
                    helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, whereStatement, null);
                }

                // Closing after the delete means the next call reopens the database through
                // getHelper.
                if (sHelper != null) {
                    sHelper.close();
                    sHelper = null;
                }
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
        }
    }

    /**
     * Deletes every row with no exclusions. On the local path the empty key is not whitelisted, so
     * the delete runs only when the sync flag is set.
     */
    public static void removeAllPreferences(Context context) {
        try {
            if (Utils.isUsePortal(context)) {
                context.getContentResolver().delete(URI, null, null);
            } else {
                DatabaseHelper helper = getHelper(context, "");
                if (helper != null) {
                    helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, null, null);
                }

                if (sHelper != null) {
                    sHelper.close();
                    sHelper = null;
                }
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
        }
    }

    /**
     * Owns the local table of an integer id plus free-text key and value columns, with no
     * uniqueness constraint on key.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "dataset";
        private static final int VERSION = 3;

        private Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets this statement run against a file that already holds the table.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY, " + COLUMN_KEY
                    + " TEXT, " + COLUMN_VALUE + " TEXT)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.i(TAG, "onUpgrade() oldVersion = " + oldVersion + ", newVersion = " + newVersion);

            // The branch keys on newVersion, not oldVersion, so any upgrade that ends at 3 takes
            // it; the schema itself is left unchanged.
            switch (newVersion) {
            case 3: {
                // Only the package matching this literal starts the background service, and
                // setPackage addresses the intent to that same package.
                if ("com.galdador.ccd".equals(mContext.getPackageName())) {
                    L.i(TAG, "Portal is upgraded to 3.0, check account has necessory informaion.");

                    Intent intent = new Intent("com.galdador.ccd.backgroundservice");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("bundle_process_type", 0xb0);
                    intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "APP_TITLE_ID_PLACEHOLDER");

                    mContext.startService(intent);
                }
                break;
            }
            default:
                break;
            }
        }
    }
}
