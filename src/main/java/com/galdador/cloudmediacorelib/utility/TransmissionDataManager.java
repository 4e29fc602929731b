/*
 * Loads the download queue from the current cloud PC's media table in two stages through the
 * ProgressLoadingHelper base. startFetchData posts a counting request (action 0). parseData
 * answers that request with the queue size and hands the same query to prepareProgress. parseData
 * treats any other action as a page and turns a window of the cursor into QueueItems for the
 * handler. The cloud PC id read at start is kept in a field and reused to build each item's
 * thumbnail URL.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Base64;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

/**
 * Loads the transfer queue for the queue screen. The download queue is what the pin manager keeps
 * in the cloud media table: the rows in status 2 (running), 4 (waiting/paused) or 16 (failed), in
 * download order. The handler gets 1 (arg1 key 6072, arg2 queue size) first, then 0 (arg1 6072,
 * arg2 offset, obj ArrayList of QueueItem) per page of 30 rows. The video app has no upload queue:
 * direction 2 reports an empty one.
 */
public class TransmissionDataManager extends ProgressLoadingHelper {
    private static final String TAG = "TransmissionDataManager";
    private static final int KEY_QUEUE = 6072;
    private static final int PAGE_SIZE = 30;
    private static final String[] PROJECTION = { "_id", "object_id", "title", "album_name", "duration_sec",
            "file_size", "local_copy_path", "collection_id_ref", "status" };

    private final Context mContext;
    private final CcdiClient mCcdiClient;
    private final Handler mHandler;
    private final int mAppType;
    /**
     * -1 means no cloud PC. The value is reread from the global preferences on every
     * startFetchData, and parseData formats the value from the last start into thumbnail URLs.
     */
    private long mCloudPCId = -1L;

    public TransmissionDataManager(Context context, CcdiClient ccdiClient, Handler handler, int appType) {
        super(true);
        mContext = context;
        mCcdiClient = ccdiClient;
        mHandler = handler;
        mAppType = appType;
    }

    public void startFetchData(int direction) {
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
        // Any direction other than 1, or a missing cloud PC id, ends here: the handler gets a size
        // of 0, no query is made and no page message follows.
        if (direction != 1 || mCloudPCId == -1L) {
            mHandler.sendMessage(mHandler.obtainMessage(1, KEY_QUEUE, 0));
            return;
        }
        FetchRequest request = new FetchRequest();
        request.uri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
        request.projection = PROJECTION;
        request.selection = "status = ? OR status = ? OR status = ?";
        request.selectArgs = new String[] { "2", "4", "16" };
        request.orderBy = "download_order";
        request.source = mAppType;
        request.key = KEY_QUEUE;
        // Action 0 marks the counting pass, which parseData answers with the queue size instead of
        // rows.
        request.action = 0;
        addSpecialRequest(request);
    }

    @Override
    public void parseData(Cursor cursor, FetchRequest request) {
        // A null cursor sends nothing, so for this request the handler gets neither a size nor a
        // page.
        if (cursor == null) {
            return;
        }
        if (request.action == 0) {
            int total = cursor.getCount();
            mHandler.sendMessage(mHandler.obtainMessage(1, KEY_QUEUE, total));
            // Hands the same query back with the page size of 30 so the rows arrive in pages
            // rather than all at once.
            prepareProgress(PAGE_SIZE, 130, total, request.uri, request.selection, request.projection,
                    request.selectArgs, request.orderBy, request.source, request.key);
            return;
        }
        ArrayList<QueueItem> list = new ArrayList<QueueItem>();
        // Sixteen hex digits, zero padded: an id of 255 gives 00000000000000ff.
        String hexId = String.format("%016x", mCloudPCId);
        // The port is read once per page, so every item in a page shares it.
        int port = getProxyPort();
        // If startPos is past the last row the loop is skipped, and an empty list is still sent
        // for that offset.
        if (cursor.moveToPosition(request.startPos)) {
            do {
                QueueItem item = new QueueItem();
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                item.albumName = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                // The column holds seconds and the item takes milliseconds, so 95 becomes 95000.
                item.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec")) * 1000L;
                item.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                item.parseDownloadSize();
                item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                if (item.objectId != null) {
                    item.thumbUrl = CloudMediaManager.getThumbUrl(hexId, port,
                            Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP), item.collectionId, "jpg");
                }
                item.thumbHash = item.objectId;
                item.source = 2;
                item.direction = 1;
                list.add(item);
            } while (list.size() < request.queryCount && !isThreadPaused() && cursor.moveToNext());
        }
        // arg2 echoes the start offset so the receiver can place the page in the queue.
        mHandler.sendMessage(mHandler.obtainMessage(0, KEY_QUEUE, request.startPos, list));
    }

    private int getProxyPort() {
        if (mCcdiClient != null) {
            try {
                return mCcdiClient.getProxyAgentPort();
            } catch (AcerCloudException e) {
                L.e(TAG, "getProxyAgentPort error: " + e);
            }
        }
        // Used when there is no client or when the port lookup throws; the error is only logged.
        return CloudMediaManager.DEFAULT_PROXY_PORT;
    }
}
