/*
 * Loads thumbnails on a fixed pool of daemon threads and hands each result to its ImageDLCallback.
 * Each download queues a task that first checks the generation counter, the callback's token and
 * the scroll bound, and skips the work if any says the row is stale. A task that goes ahead runs
 * load for the given source, decodes with a power-of-two sample size, then passes the bitmap
 * through shape for the crop type. finish and finalize raise the generation counter, so queued
 * tasks are skipped and tasks still loading recycle their bitmap instead of delivering it.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Size;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads thumbnails off the UI thread and hands them to an ImageDLCallback.
 * Sources of download(): 1 DLNA (http url), 2 cloud PC (http url on the local proxy), 3 file path,
 * 4 MediaStore image id, 5 MediaStore video id; any other source goes by the url's scheme
 * (http/https, content, file or a plain path).
 * Crop types: 0 scales to fit inside the thumbnail size, 1 crops the center to the size's
 * aspect, 2 stretches to the size.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";
    private static final int SCROLL_TO_END = 130;
    private static final int SCROLL_TO_START = 33;
    /**
     * Bound used by sampleSize when not in thumbnail mode or when a thumbnail side is not
     * positive; images are sampled down only while both sides stay at least this large.
     */
    private static final int MAX_SIDE = 1024;

    private final Context mContext;
    private final boolean mThumbnail;
    private final int mAppType;
    private final ThreadPoolExecutor mExecutor;
    private int mCropType;
    private int mThumbWidth;
    private int mThumbHeight;
    private CcdiClient mCcdiClient;
    /**
     * Raised by finish and finalize; each task captures it when queued and compares it before
     * loading and again before delivering. Volatile so loader threads see the increment.
     */
    private volatile int mGeneration;
    /**
     * A negative bound means no bound, so isOutOfBound skips nothing.
     */
    private volatile int mBoundPos = -1;
    private volatile int mBoundDirection;

    public ImageDownloader(Context context, boolean thumbnail, int appType) {
        this(context, thumbnail, appType, 0, 1);
    }

    /**
     * @param thumbnail scale the results to the thumbnail size
     * @param appType 0 music, 1 video, 2 photo
     * @param cropType the initial crop type
     * @param threadCount how many thumbnails load at once
     */
    public ImageDownloader(Context context, boolean thumbnail, int appType, int cropType, int threadCount) {
        // Keeps the application context when there is one, so queued tasks hold it rather than the
        // given context, such as an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mThumbnail = thumbnail;
        mAppType = appType;
        mCropType = cropType;
        // Default thumbnail side of 128 dp, e.g. 256 x 256 pixels at density 2.0, until
        // setThumbResolutionSize changes it.
        int size = (int) (128 * context.getResources().getDisplayMetrics().density);
        mThumbWidth = size;
        mThumbHeight = size;
        int threads = Math.max(1, threadCount);
        // Core and maximum size are equal and the queue is unbounded, so tasks run in queue order
        // and execute does not reject work while the pool runs.
        mExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, TAG);
                        // Daemon threads do not keep the process alive.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Lets even the core threads end after 30 idle seconds, so an idle downloader holds no
        // threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void setCcdiClient(CcdiClient client) {
        mCcdiClient = client;
    }

    public void setThumbCropType(int cropType) {
        mCropType = cropType;
    }

    public void setThumbResolutionSize(int width, int height) {
        mThumbWidth = width;
        mThumbHeight = height;
    }

    /**
     * Skips queued rows already scrolled past: with direction 130 (toward the end) the rows
     * before pos, with 33 (toward the start) the rows after pos.
     */
    public void setBoundPos(int pos, int direction) {
        mBoundPos = pos;
        mBoundDirection = direction;
    }

    /** Queues a thumbnail; the callback gets it on a loader thread. */
    public void download(final String url, final String objectId, final long dbId,
            final ImageDLCallback callback, final int source) {
        // After finalize the executor is shut down and execute would throw
        // RejectedExecutionException, so the request is dropped here.
        if (callback == null || mExecutor.isShutdown()) {
            return;
        }
        final int generation = mGeneration;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips all I/O when finish ran since queuing, when setToken has moved on, or when
                // the row was scrolled past.
                if (generation != mGeneration || callback.isExpired() || isOutOfBound(callback.mPos)) {
                    return;
                }
                // Background priority so decoding yields to the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Bitmap bitmap = null;
                try {
                    // Any exception or OutOfMemoryError is logged and leaves bitmap null;
                    // onImageLoaded then returns without sending a message.
                    bitmap = shape(load(url, dbId, source));
                } catch (Exception | OutOfMemoryError e) {
                    L.w(TAG, "load failed for " + (url != null ? url : objectId) + ": " + e);
                }
                // A finish during the load makes the finished bitmap unwanted, so it is recycled
                // instead of delivered.
                if (generation == mGeneration) {
                    callback.onImageLoaded(bitmap);
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        });
    }

    /** Drops every queued request; the ones loading now still finish. */
    public void finish() {
        mGeneration++;
        mExecutor.getQueue().clear();
    }

    /** Drops every request and stops the loader threads; the downloader takes no more work. */
    @Override
    public void finalize() {
        mGeneration++;
        mExecutor.shutdownNow();
    }

    private boolean isOutOfBound(int pos) {
        int bound = mBoundPos;
        // With bound 50 and direction 130, row 49 is skipped and row 50 loads; with direction 33,
        // row 51 is skipped. Any other direction skips nothing.
        if (bound < 0) {
            return false;
        }
        return (mBoundDirection == SCROLL_TO_END && pos < bound)
                || (mBoundDirection == SCROLL_TO_START && pos > bound);
    }

    private Bitmap load(String url, long dbId, int source) throws IOException {
        ContentResolver cr = mContext.getContentResolver();
        Bitmap bitmap = null;
        // Sources 4 and 5 need a positive MediaStore id: the MINI_KIND thumbnail is tried first,
        // then the file in the DATA column. If both give null, the url is tried next.
        if (source == 4 && dbId > 0) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, dbId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap == null) {
                bitmap = loadPath(queryData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dbId), false);
            }
        } else if (source == 5 && dbId > 0) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, dbId,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (bitmap == null) {
                bitmap = loadPath(queryData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dbId), true);
            }
        }
        if (bitmap != null || url == null || url.length() == 0) {
            return bitmap;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // For source 2 the url's port is rewritten to the proxy agent's current port; any
            // failure keeps the url as given.
            return loadHttp(source == 2 ? currentProxyUrl(url) : url);
        }
        if (url.startsWith(ContentResolver.SCHEME_CONTENT)) {
            return loadContent(cr, Uri.parse(url));
        }
        String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        return loadPath(path, source == 5 || mAppType == 1);
    }

    private String queryData(Uri table, long id) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(ContentUris.withAppendedId(table, id),
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            // A missing row gives null, as does a RuntimeException from the provider; the cursor
            // is closed in every case.
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private String currentProxyUrl(String url) {
        if (mCcdiClient == null) {
            return url;
        }
        try {
            return CloudMediaManager.replaceProxyAgentPort(url, mCcdiClient.getProxyAgentPort());
        } catch (AcerCloudException e) {
            L.w(TAG, "getProxyAgentPort error, keep " + url);
            return url;
        }
    }

    private Bitmap loadPath(String path, boolean videoFirst) {
        if (path == null || path.length() == 0) {
            return null;
        }
        Bitmap bitmap = null;
        // With videoFirst a video frame is tried before decoding as an image; otherwise the video
        // frame is the last resort.
        if (videoFirst) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        if (bitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // The bounds pass reads only the size; a file that cannot be decoded leaves the size
            // non-positive and gives null.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight);
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
        }
        if (bitmap == null && !videoFirst) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        return bitmap;
    }

    private Bitmap loadContent(ContentResolver cr, Uri uri) throws IOException {
        // From API 29 the provider is asked for a thumbnail of the current size; if that fails,
        // the whole stream is read and decoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return cr.loadThumbnail(uri, new Size(Math.max(1, mThumbWidth), Math.max(1, mThumbHeight)), null);
            } catch (IOException | RuntimeException e) {
                L.d(TAG, "no thumbnail from provider for " + uri);
            }
        }
        InputStream in = cr.openInputStream(uri);
        return in == null ? null : decode(readAll(in));
    }

    private Bitmap loadHttp(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read time out after 10 and 15 seconds; a non-200 response gives null,
            // and the connection is closed in every case.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                L.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            return decode(readAll(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // Data that is not a decodable image gives null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** The largest power of two that keeps the image at least the thumbnail size (or MAX_SIDE). */
    private int sampleSize(int width, int height) {
        int w = (mThumbnail && mThumbWidth > 0) ? mThumbWidth : MAX_SIDE;
        int h = (mThumbnail && mThumbHeight > 0) ? mThumbHeight : MAX_SIDE;
        int sample = 1;
        // E.g. 3000 x 2000 with 256 x 256 thumbnails: 2 gives 1500 x 1000, 4 gives 750 x 500, and
        // 8 would give height 250, below 256, so 4 is returned.
        while (width / (sample * 2) >= w && height / (sample * 2) >= h) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap shape(Bitmap src) {
        // Only thumbnail mode with a positive size shapes the bitmap; one already of the exact
        // size is returned as is.
        if (src == null || !mThumbnail || mThumbWidth <= 0 || mThumbHeight <= 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0 || (w == mThumbWidth && h == mThumbHeight)) {
            return src;
        }
        switch (mCropType) {
            case 1:
                // Crops the center to the target aspect and scales it; OPTIONS_RECYCLE_INPUT
                // recycles src when a new bitmap is made.
                return ThumbnailUtils.extractThumbnail(src, mThumbWidth, mThumbHeight,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            case 2:
                return replace(src, Bitmap.createScaledBitmap(src, mThumbWidth, mThumbHeight, true));
            default:
                // E.g. 750 x 500 into 256 x 256: scale is min(0.341, 0.512) = 0.341, giving 256 x
                // 171. Images already within the size are not enlarged.
                float scale = Math.min((float) mThumbWidth / w, (float) mThumbHeight / h);
                if (scale >= 1f) {
                    return src;
                }
                return replace(src, Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)),
                        Math.max(1, Math.round(h * scale)), true));
        }
    }

    private static Bitmap replace(Bitmap old, Bitmap scaled) {
        // createScaledBitmap can return the source itself when the size is unchanged, so the
        // source is recycled only when a new bitmap replaced it.
        if (scaled != old) {
            old.recycle();
        }
        return scaled;
    }
}
