/*
 * Holds SQL text for a thumbnail cache. It has CREATE TABLE statements for five tables that share
 * hash, blob and modification-time columns, plus CREATE INDEX statements built for a given table.
 * Callers execute these strings themselves; dropIndex is the only member that touches a database.
 * Every statement uses IF NOT EXISTS or IF EXISTS, so running it again changes nothing.
 */
package com.galdador.cloudbaselib.component.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the thumbnail cache database kept by the app's ThumbnailProvider.
 */
public class ThumbsDBManager {

    /** The five thumbnail tables: local videos, cloud videos, DLNA videos, and originals. */
    public static final class DBThumbs {
        public static final String _ID = "_id";
        public static final String LOCAL_ID = "local_id";
        public static final String LOCAL_ID_LONG = "local_id_long";
        public static final String CLOUD_ID = "cloud_id";
        public static final String DLNA_ID = "dlna_id";
        public static final String THUMB_HASH = "thumb_hash";
        public static final String THUMB_DATA = "thumb_data";
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * Ends with the closing parenthesis, so each CREATE statement must append it last, after
         * its own id columns.
         */
        private static final String COMMON_COLUMNS = THUMB_HASH + " TEXT, " + THUMB_DATA + " BLOB, "
                + DATE_MODIFIED + " INTEGER DEFAULT 0)";

        /**
         * The local table keys thumbnails by both a text id and an integer id, while the cloud and
         * DLNA tables each have one text id.
         */
        public static final String CREATE_TABLE_SQL_VIDEO = "CREATE TABLE IF NOT EXISTS DBThumbs_video ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LOCAL_ID + " TEXT, " + LOCAL_ID_LONG
                + " INTEGER, " + COMMON_COLUMNS;
        /**
         * Built by a method call during class initialisation. This works because the column names
         * and COMMON_COLUMNS are compile-time constants that are already fixed.
         */
        public static final String CREATE_TABLE_SQL_VIDEO_CLOUD = createCloudTable("DBThumbs_videocloud");
        public static final String CREATE_TABLE_SQL_VIDEO_CLOUD_ORIGIN = createCloudTable("DBThumbs_videocloud_origin");
        public static final String CREATE_TABLE_SQL_VIDEO_DLNA = createDlnaTable("DBThumbs_videodlna");
        public static final String CREATE_TABLE_SQL_VIDEO_DLNA_ORIGIN = createDlnaTable("DBThumbs_videodlna_origin");

        /**
         * SQLite index names are unique across the database, so each name can exist once. Calling
         * createIndexLocalID for a second table is skipped by IF NOT EXISTS.
         */
        private static final String INDEX_LOCAL_ID_LONG = "idx_thumbs_local_id_long";
        private static final String INDEX_LOCAL_ID = "idx_thumbs_local_id";
        private static final String INDEX_CLOUD_ID = "idx_thumbs_cloud_id";
        private static final String INDEX_CLOUD_ORIGIN_ID = "idx_thumbs_cloud_origin_id";
        private static final String INDEX_DLNA_ID = "idx_thumbs_dlna_id";
        private static final String INDEX_DLNA_ORIGIN_ID = "idx_thumbs_dlna_origin_id";

        private DBThumbs() {
        }

        private static String createCloudTable(String table) {
            return "CREATE TABLE IF NOT EXISTS " + table + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CLOUD_ID + " TEXT, " + COMMON_COLUMNS;
        }

        private static String createDlnaTable(String table) {
            return "CREATE TABLE IF NOT EXISTS " + table + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DLNA_ID + " TEXT, " + COMMON_COLUMNS;
        }

        private static String createIndex(String index, String table, String column) {
            return "CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + column + ")";
        }

        public static String createIndexLocalIDLong(String table) {
            return createIndex(INDEX_LOCAL_ID_LONG, table, LOCAL_ID_LONG);
        }

        public static String createIndexLocalID(String table) {
            return createIndex(INDEX_LOCAL_ID, table, LOCAL_ID);
        }

        public static String createIndexCloudID(String table) {
            return createIndex(INDEX_CLOUD_ID, table, CLOUD_ID);
        }

        /**
         * Uses the same CLOUD_ID column as createIndexCloudID under its own name, so both indexes
         * can exist side by side on different tables.
         */
        public static String createIndexCloudOriginID(String table) {
            return createIndex(INDEX_CLOUD_ORIGIN_ID, table, CLOUD_ID);
        }

        public static String createIndexDlnaID(String table) {
            return createIndex(INDEX_DLNA_ID, table, DLNA_ID);
        }

        public static String createIndexDlnaOriginID(String table) {
            return createIndex(INDEX_DLNA_ORIGIN_ID, table, DLNA_ID);
        }

        /**
         * Drops all six names, whatever table each was built on; names that are absent are skipped
         * by IF EXISTS.
         */
        public static void dropIndex(SQLiteDatabase db) {
            String[] indexes = { INDEX_LOCAL_ID_LONG, INDEX_LOCAL_ID, INDEX_CLOUD_ID, INDEX_CLOUD_ORIGIN_ID,
                    INDEX_DLNA_ID, INDEX_DLNA_ORIGIN_ID };
            for (String index : indexes) {
                db.execSQL("DROP INDEX IF EXISTS " + index);
            }
        }
    }
}
