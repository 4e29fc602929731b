/* Stand-in for the Android host's MediaStore video provider (authority "media"), which Robolectric lacks.
 * Its rows are the video files under the folder named by the system property c5video.media (unset: none);
 * each file's folder is its bucket. The folder is rescanned on every call into an in-memory SQLite table,
 * on which the caller's projection, selection and sort order run; ids stay stable while the provider
 * lives. Deleting a row deletes its file. */
package com.galdador.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * query and delete each resync the table through scan before they run. scan creates the in-memory
 * database on first use, drops rows whose file is gone and adds new paths in sorted order. For an
 * item URI, its last segment becomes an _id condition placed ahead of the caller's selection and
 * arguments.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final String[] COLUMNS = { "_id", "_data", "title", "_display_name", "mime_type", "duration",
        "_size", "datetaken", "date_added", "date_modified", "bucket_id", "bucket_display_name", "resolution",
        "width", "height" };
    private static final Set<String> COLUMN_SET = new HashSet<String>(Arrays.asList(COLUMNS));

    private SQLiteDatabase mDb;

    public MediaStoreProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized SQLiteDatabase scan() {
        if (mDb == null) {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " title TEXT, _display_name TEXT, mime_type TEXT, duration INTEGER, _size INTEGER,"
                    + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, resolution TEXT, width INTEGER, height INTEGER)");
        }
        Set<String> paths = new HashSet<String>();
        for (File f : VideoFiles.allVideos(VideoFiles.folder("c5video.media"))) {
            paths.add(f.getAbsolutePath());
        }
        Cursor c = mDb.query(TABLE, new String[] { "_data" }, null, null, null, null, null);
        while (c.moveToNext()) {
            String path = c.getString(0);
            if (!paths.remove(path)) {
                mDb.delete(TABLE, "_data = ?", new String[] { path });
            }
        }
        c.close();
        List<String> added = new ArrayList<String>(paths);
        Collections.sort(added);
        for (String path : added) {
            mDb.insert(TABLE, null, rowOf(new File(path)));
        }
        return mDb;
    }

    private static ContentValues rowOf(File f) {
        long[] probe = VideoFiles.probe(f);
        File dir = f.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("title", VideoFiles.baseName(f.getName()));
        v.put("_display_name", f.getName());
        v.put("mime_type", VideoFiles.mimeType(f.getName()));
        v.put("duration", probe[0]);
        v.put("_size", f.length());
        v.put("datetaken", f.lastModified());
        v.put("date_added", f.lastModified() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", dir.getName());
        if (probe[1] > 0) {
            v.put("resolution", probe[1] + "x" + probe[2]);
            v.put("width", probe[1]);
            v.put("height", probe[2]);
        }
        return v;
    }

    private static boolean isVideoUri(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return seg.size() >= 3 && "video".equals(seg.get(1)) && "media".equals(seg.get(2));
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        return selection == null || selection.length() == 0 ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI other than video media gives an empty cursor here, while the platform's
        // MediaStore also serves image, audio and file rows.
        if (!isVideoUri(uri)) {
            return new MatrixCursor(projection != null ? projection : COLUMNS);
        }
        SQLiteDatabase db = scan();
        String[] columns = null;
        if (projection != null) {
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                // columns the host does not have read as NULL
                columns[i] = col.matches("\\w+") && !COLUMN_SET.contains(col) ? "NULL AS " + col : col;
            }
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        Cursor c = qb.query(db, columns, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder,
                uri.getQueryParameter("limit"));
        if (getContext() != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isVideoUri(uri)) {
            return 0;
        }
        SQLiteDatabase db = scan();
        String sel = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        Cursor c = db.query(TABLE, new String[] { "_data" }, sel, args, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        int count = db.delete(TABLE, sel, args);
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (!isVideoUri(uri)) {
            return null;
        }
        if (!hasId(uri)) {
            return "vnd.android.cursor.dir/video";
        }
        Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }

    /**
     * Inserts nothing and returns null, unlike the platform's MediaStore, which adds a row and
     * returns its content URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Changes no row and returns 0, unlike the platform's MediaStore, which updates the matching
     * rows and returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
