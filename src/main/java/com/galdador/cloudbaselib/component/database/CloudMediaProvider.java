/*
 * Serves rows of per-PC media tables from one SQLite file, and each table is created the first
 * time it is used. Query, insert, update and delete all take the table name from the first URI
 * path segment and check it against the table pattern. They then get the database from a static
 * helper shared across the process. A second path segment is read as a row id and ANDed into the
 * selection. Queries register for change notification on the table URI, and every write that
 * changes rows notifies that same URI, so observers of a table see changes to any of its rows.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's copy of the cloud PC media tables (video_&lt;pcId&gt;, also music_ and photo_), reached by
 * content://&lt;package&gt;.CloudMediaProvider/&lt;table&gt;. A selection that is a whole SELECT statement
 * is run as it is; the query parameters "groupBy" and "limit" apply to plain queries.
 */
public class CloudMediaProvider extends ContentProvider {
    private static final String DB_NAME = "cloudmedia.db";
    /**
     * String.matches needs the whole name to match, so "video_42" and "video_-1" pass, while
     * "video_" or "video_42;x" throw before reaching SQL, where the name is spliced in unquoted.
     */
    private static final String TABLE_PATTERN = "(music|video|photo)_-?\\d+";
    /**
     * %s is the table name. status defaults to 33, the value the pin queue reads as on the cloud.
     * object_id is UNIQUE, so a second insert of the same object fails and insert returns null.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, object_id TEXT UNIQUE, collection_id_ref TEXT, "
            + "title TEXT, absolute_path TEXT, album_name TEXT, file_size INTEGER DEFAULT 0, "
            + "file_format TEXT, date_time_updated TEXT, duration_sec INTEGER DEFAULT 0, "
            + "status INTEGER DEFAULT 33, local_copy_path TEXT, is_deleted INTEGER DEFAULT 0, "
            + "download_order INTEGER DEFAULT 0)";

    /**
     * Shared by every provider instance and by the static getDatabase, and accessed only under
     * that method's class lock.
     */
    private static DatabaseHelper sHelper;
    private static Context sHelperApp;
    /**
     * Names of tables already created through the current sHelper, so each CREATE TABLE runs once
     * per helper. The set is cleared whenever a new helper is built.
     */
    private static final Set<String> sTables = new HashSet<String>();

    /**
     * Version 1 with empty onCreate and onUpgrade: the whole schema comes from CREATE_TABLE, run
     * lazily per table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database holding the tables, with the named table created if it is missing. */
    static synchronized SQLiteDatabase getDatabase(Context context, String table) {
        if (!table.matches(TABLE_PATTERN)) {
            throw new IllegalArgumentException("Invalid table: " + table);
        }
        // Compares application contexts by identity. The first call always takes this branch
        // because sHelperApp starts null.
        if (sHelperApp != context.getApplicationContext()) {
            sHelperApp = context.getApplicationContext();
            sHelper = new DatabaseHelper(sHelperApp);
            sTables.clear();
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (!sTables.contains(table)) {
            db.execSQL(String.format(Locale.US, CREATE_TABLE, table));
            sTables.add(table);
        }
        return db;
    }

    static String getAuthority(Context context) {
        return context.getPackageName() + ".CloudMediaProvider";
    }

    private SQLiteDatabase getDatabase(Uri uri) {
        return getDatabase(getContext(), getTable(uri));
    }

    private static String getTable(Uri uri) {
        if (uri.getPathSegments().isEmpty()) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return uri.getPathSegments().get(0);
    }

    /**
     * For .../video_7/15 with selection "title = ?", this gives "_id = 15 AND (title = ?)". A null
     * or empty selection gives just "_id = 15". A non-numeric last segment makes parseId throw
     * NumberFormatException.
     */
    private String whereWithId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String where = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.length() == 0 ? where : where + " AND (" + selection + ")";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDatabase(uri);
        Cursor cursor;
        // A selection that starts with "select " after trimming, in any case, runs as complete
        // SQL. Projection, sortOrder, the URI id and groupBy/limit are ignored, and only
        // selectionArgs are bound.
        if (selection != null && selection.trim().toLowerCase(Locale.US).startsWith("select ")) {
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(getTable(uri));
            // having is always null. groupBy and limit are null when the URI lacks those
            // parameters.
            cursor = builder.query(db, projection, whereWithId(uri, selection), selectionArgs,
                    uri.getQueryParameter("groupBy"), null, sortOrder, uri.getQueryParameter("limit"));
        }
        // Registered on the table URI rather than the item URI, matching what notifyChange sends.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "vnd.galdador.cloudmedia." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase(uri).insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate object_id, and then no
        // notification is sent.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = getDatabase(uri).delete(getTable(uri), whereWithId(uri, selection), selectionArgs);
        // Updates or deletes that match nothing send no notification.
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = getDatabase(uri).update(getTable(uri), values, whereWithId(uri, selection), selectionArgs);
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    /**
     * Keeps only the scheme, authority and first segment, so .../video_7/15?limit=5 becomes
     * .../video_7.
     */
    private static Uri tableUri(Uri uri) {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .appendPath(getTable(uri)).build();
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
    }
}
