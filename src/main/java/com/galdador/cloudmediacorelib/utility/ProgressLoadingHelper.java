package com.galdador.cloudmediacorelib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.galdador.aop.debug.L;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads a query in pages. A subclass adds a request (action 0); its parseData gets the cursor of
 * the whole query, reads the row count and calls prepareProgress, which queues one page request
 * (action 2, startPos, queryCount rows) per page. Every request queries again and is handed to
 * parseData with its cursor, which is closed afterwards. Requests run one after the other on a
 * background thread (or on the caller's thread when constructed with false). onStop pauses the
 * loading (isThreadPaused) and drops the pages not loaded yet; onDestroy ends it.
 */
public abstract class ProgressLoadingHelper {
    private static final String TAG = "ProgressLoadingHelper";

    public static class FetchRequest {
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectArgs;
        public String orderBy;
        public int source;
        public Object key;
        public int action;
        public int startPos;
        public int queryCount;
    }

    private final boolean mBackground;
    private ContentResolver mResolver;
    private ExecutorService mExecutor;
    private volatile boolean mPaused;
    private volatile int mGeneration;

    public ProgressLoadingHelper(boolean background) {
        mBackground = background;
    }

    public abstract void parseData(Cursor cursor, FetchRequest request);

    public void onCreate(Context context) {
        mResolver = context.getContentResolver();
    }

    public void onStart() {
        mPaused = false;
    }

    public void onStop() {
        mPaused = true;
        mGeneration++;
    }

    public synchronized void onDestroy() {
        onStop();
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /** True while the loading is stopped: page parsers leave their loop. */
    public boolean isThreadPaused() {
        return mPaused;
    }

    /** Runs the request after those already queued. */
    public void addSpecialRequest(final FetchRequest request) {
        final int generation = mGeneration;
        Runnable job = new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mResolver == null) {
                    return;
                }
                Cursor c = null;
                try {
                    c = mResolver.query(request.uri, request.projection, request.selection, request.selectArgs,
                            request.orderBy);
                    parseData(c, request);
                } catch (RuntimeException e) {
                    L.e(TAG, "request " + request.key + " failed: " + e);
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        };
        if (!mBackground) {
            job.run();
            return;
        }
        synchronized (this) {
            if (mExecutor == null) {
                mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, TAG);
                        t.setDaemon(true);
                        return t;
                    }
                });
            }
            mExecutor.execute(job);
        }
    }

    /**
     * Queues the page requests of total rows, queryCount rows each, in the direction of
     * View.FOCUS_UP (33: last page first) or View.FOCUS_DOWN (any other value: first page first).
     */
    public void prepareProgress(int queryCount, int direction, int total, Uri uri, String selection,
            String[] projection, String[] selectArgs, String orderBy, int source, Object key) {
        if (queryCount <= 0) {
            queryCount = Math.max(total, 1);
        }
        int pages = (total + queryCount - 1) / queryCount;
        for (int i = 0; i < pages; i++) {
            FetchRequest r = new FetchRequest();
            r.uri = uri;
            r.selection = selection;
            r.projection = projection;
            r.selectArgs = selectArgs;
            r.orderBy = orderBy;
            r.source = source;
            r.key = key;
            r.action = 2;
            r.queryCount = queryCount;
            r.startPos = (direction == View.FOCUS_UP ? pages - 1 - i : i) * queryCount;
            addSpecialRequest(r);
        }
    }
}
