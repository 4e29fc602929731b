/*
 * Runs media queries on one daemon worker thread shared by all DataFetcher instances, so tasks
 * from every instance run in submission order. Each startTask wraps its work in a Task that
 * records mGeneration when it is created. submit skips a Task once stopTask has moved the
 * generation, and the tasks check it again before parsing or between queries. Parsing happens on
 * the worker thread. After each task that is still current, a parser that also implements
 * UpdateNotifier gets a status code. Cursor queries go through the ContentResolver when one was
 * given, else through the MediaProvider.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs media queries off the UI thread, one task after the other, and hands the results to the
 * parser on that thread. Source 1 is MediaStore, 2 the cloud media table, 4 the DLNA cache.
 * After a parse the parser, when it is also an UpdateNotifier, is told 200 + source when the parse
 * succeeded and 206 otherwise. stopTask drops every task not finished yet.
 */
public class DataFetcher {
    private static final String TAG = "DataFetcher";
    private static final String THUMBNAIL_URL = "thumbnailUrl";

    /**
     * Static, so one thread serves every instance, and a slow task of one fetcher delays all the
     * others.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    public interface DataParser {
        boolean parseData(ArrayList<HashMap<String, String>> list, int src);

        boolean parseData(ArrayList<HashMap<String, String>> list, int src, Object key);

        boolean parseData(DlnaContainer[] list, int src, int totalCount);

        boolean parseData(DlnaContainer[] list, int src, int totalCount, Object key);

        boolean parseCursor(ArrayList<Cursor> cursorList, int src, Object key);
    }

    public interface UpdateNotifier {
        void sendUpdateNotify(long action);
    }

    private final DataParser mParser;
    private final MediaProvider mMediaProvider;
    private final DBManager mDBManager;
    private final ContentResolver mResolver;
    /**
     * Incremented by stopTask; any Task created earlier then compares unequal and stops at its
     * next check.
     */
    private volatile int mGeneration;

    /** Row queries (startTask with a sort mode) through the media provider and the DLNA cache. */
    public DataFetcher(DataParser parser, MediaProvider mediaProvider, DBManager dbManager) {
        this(parser, mediaProvider, dbManager, null);
    }

    /** Cursor queries (startTask with a key) through the content resolver. */
    public DataFetcher(DataParser parser, MediaProvider mediaProvider, ContentResolver resolver) {
        this(parser, mediaProvider, null, resolver);
    }

    public DataFetcher(DataParser parser, MediaProvider mediaProvider, DBManager dbManager,
            ContentResolver resolver) {
        mParser = parser;
        mMediaProvider = mediaProvider;
        mDBManager = dbManager;
        mResolver = resolver;
    }

    /**
     * Source 4 reads the containers of the current DLNA listing with media type filter. Other
     * sources query uri and hand the rows as maps (plus "thumbnailUrl", the file path); sort 1
     * gives one row per bucket with "count_in_album" and the sum of its "_size".
     */
    public void startTask(final int src, final Uri uri, final String[] projection, final String selection,
            final int sort, long cloudPCId, final String filter, int limit) {
        submit(new Task() {
            @Override
            boolean execute() {
                // Source 4 reads the DLNA cache only and does not use uri, projection, selection
                // or sort.
                if (src == 4) {
                    if (mDBManager == null) {
                        return false;
                    }
                    // Reads the count first, then every container from position 0 to that count.
                    // If this throws a RuntimeException, submit reports failure with code 206.
                    int total = (int) mDBManager.getContainerCount(0);
                    DlnaContainer[] list = mDBManager.getContainerPropByPos(filter, 0, total, 0);
                    // When stopped during the read, the parser is not called, and submit's own
                    // re-check suppresses the notification too.
                    return isCurrent() && mParser.parseData(list, src, list.length);
                }
                // Only sort 1 groups the rows by bucket.
                ArrayList<HashMap<String, String>> rows = queryRows(uri, projection, selection, sort == 1);
                return isCurrent() && mParser.parseData(rows, src);
            }
        }, src);
    }

    public void startTask(int src, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String order, String filter, int limit, Object key) {
        // Wraps the single query in arrays of length one for the batch form.
        startTask(src, new Uri[] { uri }, new String[][] { projection }, new String[] { selection },
                new String[][] { selectionArgs }, new String[] { order }, filter, limit, new Object[] { key });
    }

    /** One query per uri; each cursor is handed to parseCursor with the key of the same index. */
    public void startTask(final int src, final Uri[] uris, final String[][] projections, final String[] selections,
            final String[][] selectionArgs, final String[] orders, String filter, int limit, final Object[] keys) {
        submit(new Task() {
            @Override
            boolean execute() {
                boolean ok = false;
                // A stop ends the batch between queries; cursors parsed earlier stay handled.
                for (int i = 0; i < uris.length && isCurrent(); i++) {
                    Cursor c = query(uris[i], projections[i], selections[i], selectionArgs[i], orders[i]);
                    ArrayList<Cursor> list = new ArrayList<Cursor>();
                    // A failed query becomes an empty MatrixCursor with the requested columns, so
                    // the parser sees zero rows instead of null.
                    list.add(c != null ? c : new MatrixCursor(
                            projections[i] != null ? projections[i] : new String[0]));
                    try {
                        // The batch counts as successful when any one of its parses returns true.
                        ok |= mParser.parseCursor(list, src, keys[i]);
                    } finally {
                        // The cursor is closed right after parsing, so the parser must not keep
                        // it.
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                return ok;
            }
        }, src);
    }

    public void stopTask() {
        mGeneration++;
    }

    private abstract class Task {
        /**
         * A field initializer runs at construction, so the recorded generation is that of the
         * startTask call, not of the moment the task runs.
         */
        final int mTaskGeneration = mGeneration;

        abstract boolean execute();

        boolean isCurrent() {
            return mTaskGeneration == mGeneration;
        }
    }

    private void submit(final Task task, final int src) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A task stopped before it starts neither runs nor notifies.
                if (!task.isCurrent()) {
                    return;
                }
                boolean ok = false;
                try {
                    ok = task.execute();
                } catch (RuntimeException e) {
                    L.e(TAG, "task of source " + src + " failed: " + e);
                }
                // e.g. source 2 succeeding sends 202; any failure sends 206 whatever the source.
                if (task.isCurrent() && mParser instanceof UpdateNotifier) {
                    ((UpdateNotifier) mParser).sendUpdateNotify(ok ? 200L + src : 206L);
                }
            }
        });
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            // The resolver wins when both are set; with neither, the result is null, which callers
            // handle as no rows.
            if (mResolver != null) {
                return mResolver.query(uri, projection, selection, args, order);
            }
            return mMediaProvider != null ? mMediaProvider.query(uri, projection, selection, args, order) : null;
        } catch (RuntimeException e) {
            L.e(TAG, "query " + uri + " failed: " + e);
            return null;
        }
    }

    private ArrayList<HashMap<String, String>> queryRows(Uri uri, String[] projection, String selection,
            boolean byBucket) {
        // projection must not be null here.
        ArrayList<String> cols = new ArrayList<String>(Arrays.asList(projection));
        // "thumbnailUrl" is not a real column, so it is removed before querying and filled from
        // "_data" for each row, null when "_data" is not selected.
        cols.remove(THUMBNAIL_URL);
        // Insertion order keeps buckets in the order their first row appeared.
        LinkedHashMap<String, HashMap<String, String>> buckets = new LinkedHashMap<String, HashMap<String, String>>();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor c = query(uri, cols.toArray(new String[cols.size()]), selection, null, null);
        if (c == null) {
            return rows;
        }
        try {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], c.getString(i));
                }
                row.put(THUMBNAIL_URL, row.get("_data"));
                if (!byBucket) {
                    rows.add(row);
                    continue;
                }
                // The first row of a bucket stands for the whole bucket; later rows only add to
                // its count and size. e.g. three rows in one bucket with sizes 100, 200 and 300
                // give one row with count_in_album "3" and _size "600".
                HashMap<String, String> bucket = buckets.get(row.get("bucket_id"));
                if (bucket == null) {
                    row.put("count_in_album", "1");
                    buckets.put(row.get("bucket_id"), row);
                } else {
                    bucket.put("count_in_album",
                            String.valueOf(Integer.parseInt(bucket.get("count_in_album")) + 1));
                    // When either size is null, that row's size is not added.
                    if (bucket.get("_size") != null && row.get("_size") != null) {
                        bucket.put("_size", String.valueOf(
                                Long.parseLong(bucket.get("_size")) + Long.parseLong(row.get("_size"))));
                    }
                }
            }
        } finally {
            c.close();
        }
        if (byBucket) {
            // Grouped results hold one row per bucket and replace the per-row list.
            rows.addAll(buckets.values());
        }
        return rows;
    }
}
