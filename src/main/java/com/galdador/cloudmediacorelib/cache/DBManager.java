/*
 * Stores DLNA devices and browse results in two SQLite tables, "item" and "device", behind one
 * helper shared by every DBManager. Rows of "item" carry a tbl column, so one physical table holds
 * several logical tables. Readers filter on tbl and is_container and page through rows with
 * LIMIT/OFFSET in a fixed title order, turning each cursor row into a DlnaVideo, DlnaContainer or
 * DlnaSearchResult. Writers insert rows one at a time, fill in a container's thumbnail and child
 * count later, and clear a logical table by deleting its rows.
 */
package com.galdador.cloudmediacorelib.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.DlnaSearchResult;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;

import java.util.ArrayList;

/**
 * The DLNA cache, an SQLite database shared by every instance of one app. Table 0 holds the
 * current listing of the media server (the last browse or search), table 1 the preview copies
 * (the videos of the containers a preview browse walked, or copies of chosen videos). Videos and
 * containers share one id space. The DLNA service writes it; the screens read it.
 */
public class DBManager {
    /**
     * The file lives in the app's database directory, so every DBManager of one app opens the same
     * data.
     */
    private static final String DB_NAME = "dlna_cache.db";
    private static final String T_ITEM = "item";
    private static final String T_DEVICE = "device";
    private static final String COPY_COLUMNS = "is_container, object_id, title, url, album, album_url, format, "
            + "file_size, date_taken, duration, protocol_name, child_count, media_type";
    /**
     * The trailing _id gives rows with equal titles a stable order, so consecutive pages neither
     * overlap nor skip rows.
     */
    private static final String VIDEO_ORDER = "title COLLATE NOCASE, _id";
    /**
     * Unlike VIDEO_ORDER this sorts with binary collation, so upper-case titles come before
     * lower-case ones.
     */
    private static final String CONTAINER_ORDER = "title, _id";
    /**
     * A row whose media_type is NULL matches every media type, and insertVideo never sets that
     * column, so videos always pass this filter.
     */
    private static final String MEDIA_TYPE_MATCH = " AND (media_type IS NULL OR media_type = ?)";

    /**
     * One helper per process, created lazily and replaced only when the database path changes.
     */
    private static Helper sHelper;
    private final SQLiteDatabase mDb;

    public DBManager(Context context) {
        // Opening here may create the file and run Helper.onCreate on the calling thread.
        mDb = getHelper(context).getWritableDatabase();
    }

    private static synchronized Helper getHelper(Context context) {
        String path = context.getDatabasePath(DB_NAME).getPath();
        // Comparing the path gives a context whose database directory differs a fresh helper
        // instead of the old one.
        if (sHelper == null || !sHelper.mPath.equals(path)) {
            sHelper = new Helper(context.getApplicationContext(), path);
        }
        return sHelper;
    }

    public long getVideoCount(int table) {
        // Counts rows inside SQLite without loading them; a table number with no rows gives 0.
        return DatabaseUtils.queryNumEntries(mDb, T_ITEM, "tbl = ? AND is_container = 0",
                new String[] { String.valueOf(table) });
    }

    public long getContainerCount(int table) {
        return DatabaseUtils.queryNumEntries(mDb, T_ITEM, "tbl = ? AND is_container = 1",
                new String[] { String.valueOf(table) });
    }

    /**
     * count videos of the table from position pos (0-based) in title order, ignoring case (the
     * order of the media-server list, whose video index the player gets).
     */
    public DlnaVideo[] getVideoByPos(int pos, int count, int table) {
        ArrayList<DlnaVideo> list = new ArrayList<DlnaVideo>();
        // Example: pos 20 with count 10 returns the 21st to 30th videos; a pos past the end gives
        // an empty array, not null.
        Cursor c = queryPage("tbl = ? AND is_container = 0", VIDEO_ORDER, pos, count, String.valueOf(table));
        try {
            while (c.moveToNext()) {
                list.add(readVideo(c));
            }
        } finally {
            c.close();
        }
        return list.toArray(new DlnaVideo[list.size()]);
    }

    /** The videos of the table with these db ids, or null when none matches. */
    public DlnaVideo[] getVideo(long[] ids, int table) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        // One placeholder per id keeps the ids as bound arguments; ids {5, 9} give "_id IN (?, ?)"
        // with args {table, "5", "9"}.
        StringBuilder sel = new StringBuilder("tbl = ? AND is_container = 0 AND _id IN (");
        String[] args = new String[ids.length + 1];
        args[0] = String.valueOf(table);
        for (int i = 0; i < ids.length; i++) {
            sel.append(i == 0 ? "?" : ", ?");
            args[i + 1] = String.valueOf(ids[i]);
        }
        sel.append(")");
        ArrayList<DlnaVideo> list = new ArrayList<DlnaVideo>();
        // Results come in _id order, not in the order of ids, and a repeated id yields its row
        // only once.
        Cursor c = mDb.query(T_ITEM, null, sel.toString(), args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                list.add(readVideo(c));
            }
        } finally {
            c.close();
        }
        return list.isEmpty() ? null : list.toArray(new DlnaVideo[list.size()]);
    }

    /** count containers of the table from the start-th one (1-based), in title order. */
    public DlnaContainer[] getContainers(long start, int count, int table) {
        // Example: start 1 maps to offset 0 and start 11 to offset 10; start 0 or below is clamped
        // to offset 0.
        return readContainers(queryPage("tbl = ? AND is_container = 1", CONTAINER_ORDER,
                (int) Math.max(0, start - 1), count, String.valueOf(table)));
    }

    /**
     * count containers of the table with this media type from position pos (0-based), in title
     * order (the order of the home-share folder list).
     */
    public DlnaContainer[] getContainerPropByPos(String mediaType, int pos, int count, int table) {
        return readContainers(queryPage("tbl = ? AND is_container = 1" + MEDIA_TYPE_MATCH, CONTAINER_ORDER, pos,
                count, String.valueOf(table), mediaType));
    }

    /** The current listing (table 0) as search hits in the player's title order, from the start-th one (1-based). */
    public ArrayList<DlnaSearchResult> getSearchResultsByMediaType(int start, int count, String mediaType) {
        ArrayList<DlnaSearchResult> list = new ArrayList<DlnaSearchResult>();
        // Containers and videos are mixed here and sorted together by title, ignoring case.
        Cursor c = queryPage("tbl = 0" + MEDIA_TYPE_MATCH, VIDEO_ORDER, Math.max(0, start - 1), count, mediaType);
        try {
            while (c.moveToNext()) {
                DlnaSearchResult r = new DlnaSearchResult();
                boolean container = c.getInt(c.getColumnIndexOrThrow("is_container")) == 1;
                // The group id is the enum's ordinal written as a string, so reordering GroupId
                // changes the values callers see.
                r.setGroupId(String.valueOf((container ? DlnaSearchResult.GroupId.CONTAINER
                        : DlnaSearchResult.GroupId.VIDEO).ordinal()));
                r.setDbId(c.getLong(c.getColumnIndexOrThrow("_id")));
                r.setItemName(c.getString(c.getColumnIndexOrThrow("title")));
                // Containers report their object id in the url field, which gives a caller the id
                // to browse into.
                r.setUrl(c.getString(c.getColumnIndexOrThrow(container ? "object_id" : "url")));
                r.setAlbumUrl(c.getString(c.getColumnIndexOrThrow("album_url")));
                r.setVideoAlbum(c.getString(c.getColumnIndexOrThrow("album")));
                r.setFormat(c.getString(c.getColumnIndexOrThrow("format")));
                r.setDateTaken(c.getString(c.getColumnIndexOrThrow("date_taken")));
                r.setFileSize(c.getLong(c.getColumnIndexOrThrow("file_size")));
                r.setMusicDuration(c.getLong(c.getColumnIndexOrThrow("duration")));
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Copies videos of table 0 into the preview table; returns the ids of the copies. */
    public ArrayList<Long> copyVideoToPreview(ArrayList<Long> ids) {
        ArrayList<Long> copied = new ArrayList<Long>();
        // One compiled statement is reused for all ids; INSERT ... SELECT copies the row inside
        // SQLite, with tbl forced to 1 and a new _id.
        SQLiteStatement st = mDb.compileStatement("INSERT INTO " + T_ITEM + " (tbl, " + COPY_COLUMNS
                + ") SELECT 1, " + COPY_COLUMNS + " FROM " + T_ITEM + " WHERE _id = ? AND is_container = 0");
        try {
            for (Long id : ids) {
                // Unboxing makes a null element of ids throw.
                st.bindLong(1, id);
                long newId = st.executeInsert();
                // executeInsert gives -1 when the SELECT matched no video, so unknown ids and
                // container ids are skipped.
                if (newId != -1) {
                    copied.add(newId);
                }
            }
        } finally {
            st.close();
        }
        return copied;
    }

    public void clearContentTable(int table) {
        // Because of AUTOINCREMENT, the ids of deleted rows are not handed out again, so an id a
        // screen still holds never points at a newer row.
        mDb.delete(T_ITEM, "tbl = ?", new String[] { String.valueOf(table) });
    }

    /** The devices of this type (DlnaDevice.TYPE_*), by name. */
    public DlnaDevice[] getDevices(int type) {
        ArrayList<DlnaDevice> list = new ArrayList<DlnaDevice>();
        Cursor c = mDb.query(T_DEVICE, null, "type = ?", new String[] { String.valueOf(type) }, null, null,
                "name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                DlnaDevice d = new DlnaDevice();
                d.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
                d.setDeviceName(c.getString(c.getColumnIndexOrThrow("name")));
                d.setDeviceType(c.getInt(c.getColumnIndexOrThrow("type")));
                // The acer column holds the int level from isAcerDevice, not a boolean.
                d.setAcerDevice(c.getInt(c.getColumnIndexOrThrow("acer")));
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list.toArray(new DlnaDevice[list.size()]);
    }

    // ----- writer side (the DLNA service) -----

    /** Adds the device, or replaces the one with the same uuid. */
    public void insertDevice(DlnaDevice device) {
        ContentValues v = new ContentValues();
        v.put("uuid", device.getUuid());
        v.put("name", device.getDeviceName());
        v.put("type", device.getDeviceType());
        v.put("acer", device.isAcerDevice());
        // With uuid UNIQUE, REPLACE deletes the old row and inserts a new one, so a replaced
        // device gets a new _id.
        mDb.insertWithOnConflict(T_DEVICE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteDevice(String uuid) {
        mDb.delete(T_DEVICE, "uuid = ?", new String[] { uuid });
    }

    /** Adds a video to the table; returns its db id. */
    public long insertVideo(int table, DlnaVideo video) {
        ContentValues v = new ContentValues();
        v.put("tbl", table);
        v.put("is_container", 0);
        v.put("object_id", video.getObjectId());
        v.put("title", video.getTitle());
        v.put("url", video.getUrl());
        v.put("album", video.getAlbum());
        v.put("album_url", video.getAlbumUrl());
        v.put("format", video.getFormat());
        v.put("file_size", video.getFileSize());
        v.put("date_taken", video.getDateTaken());
        v.put("duration", video.getDuration());
        v.put("protocol_name", video.getProtocolName());
        // Returns -1 when the insert fails instead of throwing.
        return mDb.insert(T_ITEM, null, v);
    }

    /** Adds a container to the table; returns its db id. */
    public long insertContainer(int table, DlnaContainer container) {
        ContentValues v = new ContentValues();
        v.put("tbl", table);
        v.put("is_container", 1);
        v.put("object_id", container.getContainerId());
        v.put("title", container.getTitle());
        v.put("album_url", container.getAlbumUrl());
        v.put("child_count", container.getChildCount());
        v.put("media_type", container.getMediaType());
        return mDb.insert(T_ITEM, null, v);
    }

    /** Sets the thumbnail and child count of the containers with this id in the table. */
    public void updateContainerAlbum(int table, String containerId, String albumUrl, long childCount) {
        ContentValues v = new ContentValues();
        v.put("album_url", albumUrl);
        v.put("child_count", childCount);
        // Every container with this object id in the table is updated, and the count of changed
        // rows is not reported.
        mDb.update(T_ITEM, v, "tbl = ? AND is_container = 1 AND object_id = ?",
                new String[] { String.valueOf(table), containerId });
    }

    private Cursor queryPage(String selection, String order, int offset, int count, String... args) {
        // The page values go last, after the caller's arguments, to match the order of the
        // placeholders in the SQL.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(count);
        all[args.length + 1] = String.valueOf(offset);
        // Bound arguments arrive as text, so the CAST turns them into the integers that LIMIT and
        // OFFSET need; in SQLite a negative count removes the limit.
        return mDb.rawQuery("SELECT * FROM " + T_ITEM + " WHERE " + selection
                + " ORDER BY " + order + " LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)", all);
    }

    private static DlnaVideo readVideo(Cursor c) {
        DlnaVideo v = new DlnaVideo();
        // getColumnIndexOrThrow throws if a column is missing, so the query must return every
        // column named here, as SELECT * does.
        v.setDbId(c.getLong(c.getColumnIndexOrThrow("_id")));
        v.setObjectId(c.getString(c.getColumnIndexOrThrow("object_id")));
        v.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        v.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
        v.setAlbum(c.getString(c.getColumnIndexOrThrow("album")));
        v.setAlbumUrl(c.getString(c.getColumnIndexOrThrow("album_url")));
        v.setFormat(c.getString(c.getColumnIndexOrThrow("format")));
        v.setFileSize(c.getLong(c.getColumnIndexOrThrow("file_size")));
        v.setDateTaken(c.getString(c.getColumnIndexOrThrow("date_taken")));
        v.setDuration(c.getLong(c.getColumnIndexOrThrow("duration")));
        v.setProtocolName(c.getString(c.getColumnIndexOrThrow("protocol_name")));
        // Every video read from this cache gets source 4.
        v.setSource(4);
        return v;
    }

    private static DlnaContainer[] readContainers(Cursor c) {
        ArrayList<DlnaContainer> list = new ArrayList<DlnaContainer>();
        try {
            while (c.moveToNext()) {
                DlnaContainer d = new DlnaContainer();
                d.setDbId(c.getLong(c.getColumnIndexOrThrow("_id")));
                d.setContainerId(c.getString(c.getColumnIndexOrThrow("object_id")));
                d.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                d.setAlbumUrl(c.getString(c.getColumnIndexOrThrow("album_url")));
                d.setChildCount(c.getLong(c.getColumnIndexOrThrow("child_count")));
                d.setMediaType(c.getString(c.getColumnIndexOrThrow("media_type")));
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list.toArray(new DlnaContainer[list.size()]);
    }

    private static class Helper extends SQLiteOpenHelper {
        /**
         * The path is only compared in getHelper; the database itself is opened by DB_NAME.
         */
        final String mPath;

        Helper(Context context, String path) {
            super(context, DB_NAME, null, 1);
            mPath = path;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            db.execSQL("CREATE TABLE " + T_ITEM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tbl INTEGER NOT NULL, "
                    + "is_container INTEGER NOT NULL, object_id TEXT, title TEXT, url TEXT, album TEXT, "
                    + "album_url TEXT, format TEXT, file_size INTEGER DEFAULT 0, date_taken TEXT, "
                    + "duration INTEGER DEFAULT 0, protocol_name TEXT, child_count INTEGER DEFAULT 0, media_type TEXT)");
            db.execSQL("CREATE TABLE " + T_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, "
                    + "name TEXT, type INTEGER, acer INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
