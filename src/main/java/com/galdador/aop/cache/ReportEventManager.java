/*
 * Keeps report event strings in a local SQLite table so they can be read back and deleted by row
 * id. Each manager borrows one process-wide DatabaseHelper, created on first use from the
 * application context, whose onCreate builds the report_events table. Inserts, the full-table
 * query and deletes all open the database through that helper.
 */
package com.galdador.aop.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdador.aop.debug.L;

public class ReportEventManager {
    private static final String TAG = ReportEventManager.class.getSimpleName();

    public static final String COL_ID = "_id";
    public static final String COL_EVENT = "event";

    /**
     * Appended after the table name in onCreate. Declaring _id as INTEGER PRIMARY KEY makes it the
     * SQLite rowid, so the id returned by insert is this column's value.
     */
    public static final String DB_SCHEMA_REPORT_EVENTS_TABLE_COLUMNS = " (" +
            COL_ID + " INTEGER PRIMARY KEY, " +
            COL_EVENT + " TEXT" + ")";

    /**
     * Ordinals 0 and 1 follow the schema's column order, which getAllEvents also returns because
     * it passes a null projection.
     */
    public static enum REPORT_EVENTS_TABLE_COLUMN {
        ID_INDEX,
        EVENT_INDEX
    }

    private Context mContext;
    private DatabaseHelper mDbHelper = null;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_FILE_NAME = "report_events.db";
        private static final int VERSION = 1;
        private static DatabaseHelper mInstance = null;
        public static final String TABLE_REPORT_EVENTS = "report_events";


        public static DatabaseHelper getInstance(Context context) {
            if (mInstance == null) {
                // Using the application context keeps the cached helper from holding a
                // shorter-lived context.
                mInstance = new DatabaseHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        private DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String sqlCreateReportEvent = "CREATE TABLE IF NOT EXISTS " +
                    TABLE_REPORT_EVENTS + DB_SCHEMA_REPORT_EVENTS_TABLE_COLUMNS;
            db.execSQL(sqlCreateReportEvent);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ReportEventManager(Context context) {
        mContext = context;
        if (mDbHelper == null) {
            mDbHelper = DatabaseHelper.getInstance(mContext);
        }
    }

    private DatabaseHelper getDbHelper() {
        return mDbHelper != null? mDbHelper : new DatabaseHelper(mContext);
    }

    /**
     * Returns 0 for null input; otherwise returns SQLiteDatabase.insert's result, which is the new
     * row id or -1 on failure.
     */
    public long insertReportEvent(String event) {
        long insertID = 0;
        if (event == null) {
            L.e(TAG, "error, invalid input event");
            return insertID;
        }
        ContentValues values = new ContentValues();
        values.put(COL_EVENT, event);
        insertID = getDbHelper().getWritableDatabase().insert(DatabaseHelper.TABLE_REPORT_EVENTS, null, values);
        return insertID;
    }

    /**
     * Cursor over every row; the caller must close it.
     */
    public Cursor getAllEvents() {
        return getDbHelper().getReadableDatabase().query(DatabaseHelper.TABLE_REPORT_EVENTS, null, null, null, null, null, null);
    }

    /**
     * The int id goes straight into the WHERE clause; returns true only when at least one row was
     * removed.
     */
    public boolean deleteEvent(int id) {
        boolean result = false;
        try {
             result = getDbHelper().getWritableDatabase().delete(DatabaseHelper.TABLE_REPORT_EVENTS, COL_ID + " = " + id, null) > 0;
        } catch (IllegalArgumentException e) {
            L.e(TAG, "removing id " + id + " from DB is failed: " + e.getMessage());
        }
        return result;
    }
}
