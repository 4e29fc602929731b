/*
 * Keeps a download queue in the cloud media table of the current PC and app type, reached through
 * the content resolver. One static daemon worker thread per process takes the next queued row,
 * streams it over HTTP into the download folder and writes the outcome back. Instances are light
 * views over shared static state. sLock guards the worker thread and the pause flag, and volatile
 * fields carry the current object id, progress and abort request between callers and the worker.
 * Constructing an instance, queuing, unpinning and resuming all call wakeWorker. Pinned albums are
 * a per-PC string set in a private preference file.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The pin (make available offline) queue of cloud videos. The queue is the status column of the cloud
 * media table: 33 on the cloud, 4 queued or paused, 2 downloading, 8 downloaded (local_copy_path),
 * 16 failed; download_order keeps the queue order. One worker thread per process downloads the
 * queued videos in order from the proxy agent into the download folder, broadcasting
 * com.galdador.mvp.action.DOWNLOAD_&lt;MEDIA&gt;_START / _PROGRESS / _COMPLETE.
 */
public class PinManager {
    private static final String TAG = "PinManager";

    public static final String EXTRA_ITEM_ID = "com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID";
    public static final String EXTRA_TRANSFERRED_SIZE = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE";
    public static final String EXTRA_TRANSFERRED_PERCENT = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT";
    public static final String EXTRA_DOWNLOAD_STATUS = "com.galdador.mvp.extra.DOWNLOAD_STATUS";
    public static final String EXTRA_RESULT = "com.galdador.mvp.extra.CLOUD_TRANS_RESULT";

    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_QUEUED = 4;
    private static final int STATUS_DONE = 8;
    private static final int STATUS_FAILED = 16;
    private static final int STATUS_ON_CLOUD = 33;
    private static final String[] MEDIA_NAMES = { "MUSIC", "VIDEO", "PHOTO" };
    private static final String PIN_PREFS = "com.galdador.cloudbaselib.pins";
    private static final String KEY_PINNED_ALBUMS = "pinned_albums_";

    /**
     * Monitor for sWorker and sPaused, and what the idle worker waits on; wakeWorker's notifyAll
     * ends that wait.
     */
    private static final Object sLock = new Object();
    private static Thread sWorker;
    /**
     * Application context from the most recent constructor; the worker reads it again at the top
     * of each loop.
     */
    private static volatile Context sContext;
    /**
     * Set by pauseAllDownload and cleared by resumeAllDownload. It lives in memory only, so after
     * a process restart only the user-paused preference keeps the queue stopped.
     */
    private static boolean sPaused = false;
    /**
     * object_id the worker is transferring, or null between jobs; abortIfRunning and
     * checkItemPinStatus compare against it.
     */
    private static volatile String sCurrentObjectId;
    /**
     * Polled by transfer on each read. The worker resets it before every job, so an abort raised
     * while idle has no effect.
     */
    private static volatile boolean sAbort = false;
    /**
     * Last percent broadcast for the current job; checkItemPinStatus copies it into the running
     * item.
     */
    private static volatile int sCurrentPercent = 0;

    private final Context mContext;
    /**
     * Held per instance only; the worker never reads or writes it.
     */
    private ImageDLItem mDownloadingItem;

    /**
     * Every construction wakes the worker, so even read-only use such as checkItemPinStatus can
     * start the thread.
     */
    public PinManager(Context context) {
        mContext = context.getApplicationContext();
        sContext = mContext;
        wakeWorker();
    }

    // ---- queue requests ----

    public void addItemPinRequest(ImageDLItem item) {
        addItemPinRequest(Collections.singletonList(item));
    }

    public void addItemPinRequest(List<? extends ImageDLItem> items) {
        Uri uri = getTableUri(mContext, -1);
        if (uri == null || items == null) {
            return;
        }
        // New entries go after the current highest download_order: with a maximum of 5, the first
        // newly queued item gets 6 and the next gets 7.
        long order = nextOrder(uri);
        for (ImageDLItem item : items) {
            if (item == null || item.objectId == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("status", STATUS_QUEUED);
            values.put("download_order", order);
            // Only rows on the cloud or failed are queued; queued, running or downloaded rows are
            // left alone. The order number advances only for rows actually changed, so skipped
            // items leave no gap.
            if (mContext.getContentResolver().update(uri, values, "object_id = ? AND status IN (33, 16)",
                    new String[] { item.objectId }) > 0) {
                item.status = STATUS_QUEUED;
                order++;
            }
        }
        wakeWorker();
    }

    public void addItemUnpinRequest(ImageDLItem item) {
        addItemUnpinRequest(Collections.singletonList(item), -1);
    }

    public void addItemUnpinRequest(List<? extends ImageDLItem> items) {
        addItemUnpinRequest(items, -1);
    }

    /** mediaType: 0 music, 1 video, 2 photo, -1 the app's own. */
    public void addItemUnpinRequest(List<? extends ImageDLItem> items, int mediaType) {
        Uri uri = getTableUri(mContext, mediaType);
        if (uri == null || items == null) {
            return;
        }
        for (ImageDLItem item : items) {
            if (item == null || item.objectId == null) {
                continue;
            }
            // Item fields are reset even when no row matched the object id.
            unpinRow(uri, item.objectId);
            item.status = STATUS_ON_CLOUD;
            item.localCopyPath = "";
            item.percentage = 0;
        }
        wakeWorker();
    }

    private void unpinRow(Uri uri, String objectId) {
        String[] args = { objectId };
        String path = null;
        // The path must be read before the update below nulls it. Rows still on the cloud yield no
        // path.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "local_copy_path" },
                "object_id = ? AND status <> 33", args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("status", STATUS_ON_CLOUD);
        values.putNull("local_copy_path");
        values.put("download_order", 0);
        // Resets the row from any status, downloaded included; download_order 0 takes it out of
        // the ordering.
        mContext.getContentResolver().update(uri, values, "object_id = ?", args);
        // If the worker is on this object, transfer stops at its next read. download then deletes
        // the partial file and, finding the row no longer queued, sends no completion broadcast.
        abortIfRunning(objectId);
        // A failed delete is only logged, because the row is already reset to on the cloud.
        if (path != null && path.length() > 0 && !new File(path).delete()) {
            L.w(TAG, "cannot delete local copy " + path);
        }
    }

    public void pinCollection(String collectionId, int mediaType) {
        pinCollection(Collections.singletonList(collectionId), mediaType);
    }

    /** Pins every video of the collections and keeps the collections pinned. */
    public void pinCollection(List<String> collectionIds, int mediaType) {
        if (collectionIds == null || collectionIds.isEmpty()) {
            return;
        }
        // Videos are gathered per collection in download_order and queued in one batch, so they
        // keep that relative order in the queue.
        ArrayList<ImageDLItem> items = new ArrayList<ImageDLItem>();
        for (String collectionId : collectionIds) {
            setAlbumPinned(collectionId, true);
            items.addAll(queryCollection(collectionId, "status IN (33, 16)"));
        }
        addItemPinRequest(items);
    }

    public void unpinCollection(String collectionId, int mediaType) {
        unpinCollection(Collections.singletonList(collectionId), mediaType);
    }

    public void unpinCollection(List<String> collectionIds, int mediaType) {
        if (collectionIds == null || collectionIds.isEmpty()) {
            return;
        }
        ArrayList<ImageDLItem> items = new ArrayList<ImageDLItem>();
        for (String collectionId : collectionIds) {
            setAlbumPinned(collectionId, false);
            // Any status other than on the cloud is unpinned here, so downloaded copies are
            // deleted too.
            items.addAll(queryCollection(collectionId, "status <> 33"));
        }
        addItemUnpinRequest(items, -1);
    }

    private List<ImageDLItem> queryCollection(String collectionId, String statusClause) {
        ArrayList<ImageDLItem> items = new ArrayList<ImageDLItem>();
        Uri uri = getTableUri(mContext, -1);
        if (uri == null || collectionId == null) {
            return items;
        }
        // statusClause is spliced into the SQL, and both callers pass fixed literals. The items
        // returned carry only objectId and collectionId.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "object_id" },
                "collection_id_ref = ? AND " + statusClause, new String[] { collectionId }, "download_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageDLItem item = new ImageDLItem();
                item.objectId = cursor.getString(0);
                item.collectionId = collectionId;
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    public void addAlbumPinRequestById(String collectionId) {
        // Only flags the album; no videos are queued or unpinned.
        setAlbumPinned(collectionId, true);
    }

    public void addAlbumUnpinRequestById(String collectionId) {
        setAlbumPinned(collectionId, false);
    }

    public boolean getAlbumPinStatusById(String collectionId) {
        return collectionId != null && getPinnedAlbums().contains(collectionId);
    }

    /** Marks the collections pinned as a whole with status 8. */
    public void getAlbumPinStatus(List<? extends ImageDLItem> albums) {
        if (albums == null) {
            return;
        }
        Set<String> pinned = getPinnedAlbums();
        for (ImageDLItem album : albums) {
            // Albums not in the set keep their current status; nothing is reset.
            if (album != null && album.collectionId != null && pinned.contains(album.collectionId)) {
                album.status = STATUS_DONE;
            }
        }
    }

    private String getAlbumKey() {
        // Key is per cloud PC, so PC id 12 gives "pinned_albums_12" and each PC keeps its own
        // album set.
        return KEY_PINNED_ALBUMS + getCloudPCId(mContext);
    }

    private Set<String> getPinnedAlbums() {
        return mContext.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE)
                .getStringSet(getAlbumKey(), Collections.<String>emptySet());
    }

    private void setAlbumPinned(String collectionId, boolean pinned) {
        if (collectionId == null) {
            return;
        }
        // Copied because the set from getStringSet must not be modified. commit runs only when add
        // or remove reports a change.
        Set<String> albums = new HashSet<String>(getPinnedAlbums());
        if (pinned ? albums.add(collectionId) : albums.remove(collectionId)) {
            mContext.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE).edit()
                    .putStringSet(getAlbumKey(), albums).commit();
        }
    }

    // ---- state of items ----

    public void checkItemPinStatus(ImageDLItem item) {
        if (item != null) {
            checkItemPinStatus(Collections.singletonList(item));
        }
    }

    /** Refreshes status, local copy and progress of the items from the queue. */
    public void checkItemPinStatus(List<? extends ImageDLItem> items) {
        Uri uri = getTableUri(mContext, -1);
        if (uri == null || items == null || items.isEmpty()) {
            return;
        }
        String selection = null;
        String[] args = null;
        // A single item is looked up by object_id. Two or more items read every row of the table
        // and are matched in memory.
        if (items.size() == 1) {
            ImageDLItem item = items.get(0);
            if (item == null || item.objectId == null) {
                return;
            }
            selection = "object_id = ?";
            args = new String[] { item.objectId };
        }
        // Maps object_id to {status, local_copy_path}; each id appears once because object_id is
        // UNIQUE.
        Map<String, Object[]> states = new HashMap<String, Object[]>();
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[] { "object_id", "status", "local_copy_path" }, selection, args, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                states.put(cursor.getString(0), new Object[] { cursor.getInt(1), cursor.getString(2) });
            }
        } finally {
            cursor.close();
        }
        // Read once so every comparison below uses the same snapshot, even if the worker moves to
        // another job.
        String current = sCurrentObjectId;
        for (ImageDLItem item : items) {
            Object[] state = item != null ? states.get(item.objectId) : null;
            if (state == null) {
                // Items without a row keep their old values.
                continue;
            }
            item.status = (Integer) state[0];
            item.localCopyPath = Sys.preventNullString((String) state[1], "");
            // Progress is filled in only for the item being transferred; other items keep their
            // percentage.
            if (item.status == STATUS_RUNNING && item.objectId.equals(current)) {
                item.percentage = sCurrentPercent;
            }
        }
    }

    public void setDownloadingItem(ImageDLItem item) {
        mDownloadingItem = item;
    }

    public ImageDLItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public boolean isDownloadingItemAssigned() {
        return mDownloadingItem != null;
    }

    public void clearDownloadingItem() {
        mDownloadingItem = null;
    }

    public int getQueueSize() {
        return Sys.getTransmissionCount(mContext, 1);
    }

    /** Returns whether the user paused the queue, and broadcasts it (DOWNLOAD_&lt;MEDIA&gt;_GET_PAUSED_BY_USER). */
    public boolean getIsPausedByUser() {
        boolean paused = Sys.isDownloadPausedByUser(mContext);
        Intent intent = newIntent(mContext, "_GET_PAUSED_BY_USER");
        intent.putExtra(EXTRA_RESULT, paused);
        mContext.sendBroadcast(intent);
        return paused;
    }

    // ---- whole queue ----

    /** Stops downloading; the running video goes back to the queue. byUser keeps it paused across restarts. */
    public void pauseAllDownload(boolean byUser) {
        synchronized (sLock) {
            // Set under sLock, which the worker holds while checking sPaused and picking a job, so
            // no new job starts after this block.
            sPaused = true;
            if (byUser) {
                setPausedByUser(true);
            }
        }
        Uri uri = getTableUri(mContext, -1);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", STATUS_QUEUED);
            // The running row goes back to status 4 before the abort below, so when resumed it
            // competes with queued rows by download_order.
            mContext.getContentResolver().update(uri, values, "status = 2", null);
        }
        // Set after the row is requeued. transfer returns false, download deletes the partial file
        // and clears local_copy_path, then finds status 4 and broadcasts completion with status 4.
        sAbort = true;
    }

    public void resumeAllDownload() {
        synchronized (sLock) {
            sPaused = false;
            // Clears the user-paused preference too, whoever paused the queue.
            setPausedByUser(false);
        }
        wakeWorker();
    }

    /** Empties the queue: queued, running and failed videos go back to the cloud. */
    public void cancelAllDownload() {
        Uri uri = getTableUri(mContext, -1);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", STATUS_ON_CLOUD);
            values.putNull("local_copy_path");
            values.put("download_order", 0);
            // Downloaded rows (8) keep their copies; only queued, running and failed rows go back
            // to the cloud.
            mContext.getContentResolver().update(uri, values, "status IN (2, 4, 16)", null);
        }
        // All pinned albums of the current PC are forgotten as well.
        mContext.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE).edit().remove(getAlbumKey()).commit();
        // The running transfer stops. download finds its row at 33, deletes the partial file and
        // sends no completion broadcast.
        sAbort = true;
        // Also clears sPaused and the user-paused flag, so a queue that was paused accepts and
        // runs new pins after a cancel.
        resumeAllDownload();
    }

    /** After the storage was removed: downloaded videos whose copy is gone and failed ones go back to the cloud. */
    public void removeUnsuccessfulData() {
        Uri uri = getTableUri(mContext, -1);
        if (uri == null) {
            return;
        }
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "_id", "local_copy_path" },
                "status = 8", null, null);
        ArrayList<String> gone = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // A null path counts as gone, the same as a missing file.
                if (path == null || !new File(path).exists()) {
                    gone.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("status", STATUS_ON_CLOUD);
        values.putNull("local_copy_path");
        values.put("download_order", 0);
        // Reset one _id at a time after the cursor is closed.
        for (String id : gone) {
            mContext.getContentResolver().update(uri, values, "_id = ?", new String[] { id });
        }
        // Failed rows are reset whether or not any file exists.
        mContext.getContentResolver().update(uri, values, "status = 16", null);
    }

    private void setPausedByUser(boolean paused) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(Sys.KEY_DOWNLOAD_PAUSED_BY_USER, paused).commit();
    }

    // ---- helpers ----

    private static long getCloudPCId(Context context) {
        return Sys.getCloudPCInfoInGlobalSP(context, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID, -1L);
    }

    private static Uri getTableUri(Context context, int mediaType) {
        // A negative mediaType means this app's own type, derived from its package name.
        int type = mediaType >= 0 ? mediaType : Sys.getAppType(context.getPackageName());
        return CloudMediaManager.getMediaTableUri(context, getCloudPCId(context), type);
    }

    private long nextOrder(Uri uri) {
        long order = 1;
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "max(download_order)" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // max() over a table with no values gives NULL, which getLong reads as 0, so the
                // first order is 1.
                order = cursor.getLong(0) + 1;
            }
            cursor.close();
        }
        return order;
    }

    private static Intent newIntent(Context context, String suffix) {
        int type = Sys.getAppType(context.getPackageName());
        // Media type 1 with suffix "_START" gives com.galdador.mvp.action.DOWNLOAD_VIDEO_START.
        // setPackage limits delivery to this app.
        Intent intent = new Intent("com.galdador.mvp.action.DOWNLOAD_" + MEDIA_NAMES[type] + suffix);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    private static void abortIfRunning(String objectId) {
        // Only the object the worker is on needs an abort; for a queued object, the reset row is
        // enough to keep it out.
        if (objectId.equals(sCurrentObjectId)) {
            sAbort = true;
        }
    }

    private static void wakeWorker() {
        synchronized (sLock) {
            // A thread is started only when none is alive, so each process has one worker;
            // notifyAll also wakes it from its wait.
            if (sWorker == null || !sWorker.isAlive()) {
                sWorker = new Thread(new Worker(), "PinManager");
                // Daemon, so the thread does not keep the VM running on its own.
                sWorker.setDaemon(true);
                sWorker.start();
            }
            sLock.notifyAll();
        }
    }

    /** Downloads the queued videos one after the other. */
    private static class Worker implements Runnable {
        /**
         * Refreshed from sContext at the top of each loop.
         */
        private Context mContext;

        @Override
        public void run() {
            while (true) {
                String[] job;
                Uri uri;
                synchronized (sLock) {
                    mContext = sContext;
                    uri = getTableUri(mContext, -1);
                    // The job is chosen under sLock so a pause cannot fall between the checks and
                    // claiming the job. With nothing to do, the thread waits until wakeWorker; an
                    // interrupt ends it, and the next wakeWorker starts a new one.
                    job = (sPaused || Sys.isDownloadPausedByUser(mContext) || uri == null) ? null : nextJob(uri);
                    if (job == null) {
                        try {
                            sLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    // job[1] is the object_id. Clearing sAbort here keeps an earlier abort from
                    // cancelling this job.
                    sCurrentObjectId = job[1];
                    sCurrentPercent = 0;
                    sAbort = false;
                }
                try {
                    download(uri, job);
                } catch (RuntimeException e) {
                    L.e(TAG, "download failed: " + e);
                } finally {
                    sCurrentObjectId = null;
                }
            }
        }

        /** _id, object_id, title, file_format of the next video to download, or null. */
        private String[] nextJob(Uri uri) {
            Cursor cursor = mContext.getContentResolver().query(uri,
                    new String[] { "_id", "object_id", "title", "file_format" }, "status IN (2, 4)", null,
                    "status = 2 DESC, download_order, _id");
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3) } : null;
            } finally {
                cursor.close();
            }
        }

        private void download(Uri uri, String[] job) {
            long id = Long.parseLong(job[0]);
            String[] idArg = { job[0] };
            // Extension is file_format lowercased, so "MKV" gives mkv; it falls back to mp4 when
            // file_format is null or empty.
            String ext = job[3] != null && job[3].length() > 0 ? job[3].toLowerCase(Locale.US) : "mp4";
            File dir = new File(Sys.getDownloadStorageLocation(mContext));
            dir.mkdirs();
            // The title names the file, falling back to object_id when the title is null.
            File dst = uniqueFile(dir, job[2] != null ? job[2] : job[1], ext);

            ContentValues values = new ContentValues();
            values.put("status", STATUS_RUNNING);
            values.put("local_copy_path", dst.getAbsolutePath());
            // Claims the row only while it is still queued or running. Zero rows means it was
            // unpinned or cancelled meanwhile, so the job is dropped before any network work.
            if (mContext.getContentResolver().update(uri, values, "_id = ? AND status IN (2, 4)", idArg) == 0) {
                return;
            }
            Intent start = newIntent(mContext, "_START");
            start.putExtra(EXTRA_ITEM_ID, id);
            mContext.sendBroadcast(start);

            long pcId = getCloudPCId(mContext);
            // The PC id becomes 16 lowercase hex digits, so 255 gives 00000000000000ff; the
            // object_id is sent Base64 encoded without line breaks.
            String url = CloudMediaManager.getContentUrl(String.format("%016x", pcId),
                    CloudMediaManager.getProxyAgentPort(mContext),
                    Base64.encodeToString(job[1].getBytes(), Base64.NO_WRAP), ext);
            int status;
            try {
                // false from transfer means aborted and is handled as a requeue; an IOException
                // means the download failed.
                status = transfer(url, dst, id) ? STATUS_DONE : STATUS_QUEUED;
            } catch (IOException e) {
                L.w(TAG, "download of " + job[1] + " failed: " + e.getMessage());
                status = STATUS_FAILED;
            }

            values.clear();
            if (status == STATUS_DONE) {
                values.put("status", STATUS_DONE);
                // Marks the row done only while it is still running. If it was unpinned or
                // requeued during the last read, the new file is deleted and nothing is broadcast.
                if (mContext.getContentResolver().update(uri, values, "_id = ? AND status = 2", idArg) == 0) {
                    dst.delete();
                    return;
                }
            } else {
                // The partial file is removed for both a failure and an abort.
                dst.delete();
                values.putNull("local_copy_path");
                if (status == STATUS_FAILED) {
                    values.put("status", STATUS_FAILED);
                    mContext.getContentResolver().update(uri, values, "_id = ? AND status = 2", idArg);
                } else {
                    // Abort path: clears the path unless the row is downloaded. Completion is
                    // broadcast only when the row is still queued, as after a pause, and not after
                    // an unpin or cancel.
                    mContext.getContentResolver().update(uri, values, "_id = ? AND status <> 8", idArg);
                    if (!isQueued(uri, idArg)) {
                        return;
                    }
                }
            }
            Intent complete = newIntent(mContext, "_COMPLETE");
            complete.putExtra(EXTRA_ITEM_ID, id);
            // Status is 8, 16 or 4, as decided above.
            complete.putExtra(EXTRA_DOWNLOAD_STATUS, status);
            mContext.sendBroadcast(complete);
        }

        private boolean isQueued(Uri uri, String[] idArg) {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "_id" },
                    "_id = ? AND status = 4", idArg, null);
            if (cursor == null) {
                return false;
            }
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /** Returns false when aborted. */
        private boolean transfer(String url, File dst, long id) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                // getContentLength gives -1 when the length is unknown, and percent then stays 0
                // for the whole transfer.
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Checked after each read and before the write, so an abort drops the
                        // chunk just read; the finally block still closes both streams.
                        if (sAbort) {
                            return false;
                        }
                        out.write(buf, 0, n);
                        done += n;
                        // 30 MB done of 120 MB gives 25. A broadcast goes out only when the whole
                        // percent changes.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != sCurrentPercent) {
                            sCurrentPercent = percent;
                            Intent progress = newIntent(mContext, "_PROGRESS");
                            progress.putExtra(EXTRA_ITEM_ID, id);
                            progress.putExtra(EXTRA_TRANSFERRED_SIZE, done);
                            progress.putExtra(EXTRA_TRANSFERRED_PERCENT, percent);
                            mContext.sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // An abort raised after the last read still makes this return false.
                return !sAbort;
            } finally {
                conn.disconnect();
            }
        }

        private static File uniqueFile(File dir, String title, String ext) {
            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe
            // become underscores, so "a/b:c" gives "a_b_c".
            String base = title.replaceAll("[\\\\/:*?\"<>|]", "_");
            File file = new File(dir, base + "." + ext);
            // Existing names get numbered suffixes: movie.mp4, then movie(1).mp4, then
            // movie(2).mp4.
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, base + "(" + i + ")." + ext);
            }
            return file;
        }
    }
}
