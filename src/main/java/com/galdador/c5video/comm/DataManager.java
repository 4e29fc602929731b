/*
 * Turns content-provider rows for cloud and local videos into queue, list, play-to and DLNA item
 * objects, and drives a paged fetch of the download queue. startFetchData reads the cloud PC id
 * from global preferences and queues a count query. parseData receives each cursor with its
 * FetchRequest: for action 0 it sets up paging and posts a list-dummy message, and for action 2 it
 * parses one page into QueueItems and posts them to the handler. getCollectionItems calls
 * setupCloudParam to cache the cloud hex id and proxy port, and queryCloudVideo reads those cached
 * fields as they stand; the static parsers take both values as arguments.
 */
package com.galdador.c5video.comm;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Media;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5video.comm.FragItemObj.VideoListItem;
import com.galdador.c5video.service.PlayToItem;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.utility.Product;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.util.ArrayList;

/**
 * Holds the activity and the handler it reports to, plus the cloud PC id and proxy settings used
 * to build thumbnail and content URLs.
 */
public class DataManager extends ProgressLoadingHelper {
    private static final String TAG = "DataManager";
    /**
     * Receives the MSG_CREATE_LIST_DUMMY and MSG_UPDATE_LIST_CONTENT messages that parseData
     * posts.
     */
    private Handler mHandler = null;
    private MainActivity mActivity;
    /**
     * -1 means no cloud PC is known; startFetchData sets it from global preferences, and it feeds
     * the media table URI and the hex id in queue thumbnails.
     */
    private long mCloudPCId = -1;
    /**
     * Stays 0 until setupCloudParam reads it from the CCDI client; if that read throws, it keeps
     * its previous value.
     */
    private int mProxyAgentPort;
    /**
     * Null until setupCloudParam runs while signed in and a client exists; once non-null it stops
     * later calls from reading again, so both cloud values are cached once.
     */
    private String mCloudPCIdHex;

    public DataManager(MainActivity activity, Handler handler) {
        super(true);
        mActivity = activity;
        mHandler = handler;
        onCreate(activity);
    }

    /**
     * Returns false and queues nothing when the preference holds no cloud PC id (-1); otherwise it
     * queues the download-queue count query and returns true before any rows are read.
     */
    public boolean startFetchData() {
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
        boolean ret = false;
        if (mCloudPCId != -1) {
            addSpecialRequest(getDownloadQueueQueryRequest());
            ret = true;
        } else {
            L.e(TAG, "initial query fail!");
        }
        return ret;
    }

    /**
     * Builds an action-0 request tagged with key 6072, which parseData checks to set the page size
     * and to route action-2 cursors to parseDownloadQueueCursor; rows with status 16, 4 or 2 are
     * selected, ordered by download_order.
     */
    private FetchRequest getDownloadQueueQueryRequest() {
        FetchRequest request = new FetchRequest();
        request.uri = CloudMediaManager.getMediaTableUri(mActivity, mCloudPCId);
        request.action = 0;
        request.key = 6072;
        request.projection = VideoDefine.mProjection_new_item;
        request.selection = "status = 16 OR status = 4 OR status = 2";
        request.orderBy = "download_order";

        return request;
    }

    /**
     * Reads up to length rows from cursor position start into list, stopping early at the cursor's
     * end or when the thread is paused; it returns false, adding nothing, only when start is not a
     * valid position. For example, start 20 and length 10 on a 25-row cursor add rows 20 to 24.
     */
    private boolean parseDownloadQueueCursor(Cursor cursor, ArrayList<QueueItem> list, int start,
            int length) {
        if (!cursor.moveToPosition(start))
            return false;
        int proxyPort = mActivity.getProxyAgentPort();
        // Falls back to the default port when the activity reports -1.
        if (proxyPort == -1)
            proxyPort = CloudMediaManager.DEFAULT_PROXY_PORT;
        // Formats the cloud PC id as 16 lowercase, zero-padded hex digits, so id 255 becomes
        // 00000000000000ff.
        String hexId = String.format("%016x", mCloudPCId);
        int end = start + length;
        for (int i = start; i < end && !isThreadPaused(); ++i) {
            QueueItem item = new QueueItem();
            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            item.albumName =  cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
            // duration_sec holds seconds; multiplying by 1000 gives milliseconds, so 90 becomes
            // 90000.
            item.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec")) * 1000;
            item.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
            item.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
            item.parseDownloadSize();
            item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
            // The thumbnail URL is keyed on the object id, Base64-encoded without line breaks,
            // together with the collection id and the jpg type.
            item.thumbUrl = CloudMediaManager.getThumbUrl(hexId, proxyPort,
                    Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP),
                    item.collectionId, "jpg");
            item.thumbHash = item.objectId;
            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            item.source = VideoDefine.CONTENT_TYPE_CLOUD;
            list.add(item);
            // The cursor advances at the end of each pass, so the first row read is the one
            // moveToPosition selected.
            if (!cursor.moveToNext())
                break;
        }

        return true;
    }

    /**
     * Action 0 is the initial count query, which sets up paging and tells the UI the total. Action
     * 2 carries one page of the download queue. A null cursor, any other action, or any other key
     * under action 2 posts nothing.
     */
    @Override
    public void parseData(Cursor cursor, FetchRequest request) {
        if (request.action == 0) {
            if (cursor != null) {
                int total = cursor.getCount();
                L.e(TAG, "total count: " + total);
                // Only the download-queue request gets VideoDefine.QUERY_COUNT as its page size;
                // requests with other keys keep the queryCount they arrived with.
                if (request.key != null && (Integer)request.key == 6072)
                    request.queryCount = VideoDefine.QUERY_COUNT;
                // Passes the page size, View.FOCUS_DOWN as direction, the row total and every
                // query field of the request to the base helper.
                prepareProgress(request.queryCount, View.FOCUS_DOWN, total,
                        request.uri, request.selection, request.projection, request.selectArgs,
                        request.orderBy, request.source, request.key);
                // MSG_CREATE_LIST_DUMMY carries the request key in arg1 and the total row count in
                // arg2.
                Message msg = mHandler.obtainMessage(VideoDefine.MSG_CREATE_LIST_DUMMY, (Integer)request.key,
                        total, null);
                mHandler.sendMessage(msg);
            }
        } else if (request.action == 2) {
            // Only key 6072 pages are parsed; each page starts at request.startPos and holds up to
            // queryCount rows.
            if ((Integer)request.key == 6072) {
                if (cursor != null) {
                    // A fresh list is built for each page and sent as the message object, so the
                    // handler owns it once the message is sent.
                    ArrayList<QueueItem> tempList = new ArrayList<QueueItem>();
                    parseDownloadQueueCursor(cursor, tempList, request.startPos,
                            request.queryCount);
                    // MSG_UPDATE_LIST_CONTENT carries the action in arg1, the page start in arg2 and
                    // the parsed list as obj.
                    Message msg = mHandler.obtainMessage(VideoDefine.MSG_UPDATE_LIST_CONTENT,
                            request.action, request.startPos,
                            tempList);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Unboxes each element, in order, into a new array of the same size; a null element throws
     * NullPointerException on unboxing, and a null list throws at size().
     */
    public boolean[] toPrimitiveArray(final ArrayList<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    /**
     * Returns null when id is not positive, when no row has that _id, or when the query throws;
     * otherwise it parses the first matching row with the cached hex id and proxy port. The cursor
     * is closed in every case.
     */
    public VideoListItem queryCloudVideo(long id) {
        VideoListItem item = null;
        if (id > 0) {
            Cursor c = null;
            try {
                c = mActivity.getContentResolver().query(
                        mActivity.getCloudMediaUri(),
                        VideoDefine.mProjection_new_item,
                        "_id" + "=" + "'" + String.valueOf(id) + "'", null, null);

                if (c != null && c.moveToFirst()) {
                    item = parseCloudVideo(c, mCloudPCIdHex, mProxyAgentPort);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closing in finally also covers the early return from the catch block.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return item;
    }

    /**
     * CONTENT_TYPE_CLOUD reads cloud rows by collection_id_ref, CONTENT_TYPE_LOCAL reads MediaStore
     * videos by bucket id. A null or empty id list, a list of nulls only, or source 0, returns an
     * empty list.
     */
    public ArrayList<VideoListItem> getCollectionItems(int source,
            ArrayList<String> collectionIds) {
        ArrayList<VideoListItem> result = new ArrayList<VideoListItem>();
        if (collectionIds == null || collectionIds.size() <= 0 || source == 0)
            return result;
        String sel = "";
        ArrayList<String> selArgs = new ArrayList<String>();
        VideoListItem item;
        // Each non-null id adds one ? placeholder and one argument, which keeps the placeholders
        // and arguments in step; null ids are skipped.
        for (String bId : collectionIds) {
            if (bId != null) {
                sel += "?, ";
                selArgs.add(bId);
            }
        }
        if (sel.length() == 0)
            return result;
        // Drops the trailing comma and space, so ids a and b turn "?, ?, " into "?, ?".
        sel = sel.substring(0, sel.length() - 2);
        FetchRequest r = new FetchRequest();
        if (source == VideoDefine.CONTENT_TYPE_CLOUD) {
            r.uri = mActivity.getCloudMediaUri();
            r.projection = VideoDefine.mProjection_new_item;
            r.source = VideoDefine.CONTENT_TYPE_CLOUD;
            r.selection = "collection_id_ref" + " IN ( " + sel + " ) ";
            r.orderBy = "title";
        } else if (source == VideoDefine.CONTENT_TYPE_LOCAL) {
            r.uri = Media.EXTERNAL_CONTENT_URI;
            r.projection = VideoDefine.mProjection_local;
            r.source = VideoDefine.CONTENT_TYPE_LOCAL;
            // Local rows must have a non-empty file path as well as a matching bucket id.
            r.selection = Media.BUCKET_ID + " IN ( " + sel + " ) "
                    + " AND " + Media.DATA + " IS NOT NULL AND " + Media.DATA
                    + " <> ''";
            r.orderBy = Media.TITLE;
        }
        // Fills the cached hex id and port before any cloud rows are parsed; when the user is not
        // signed in, both values stay as they were.
        setupCloudParam();
        Cursor c = null;

        try {
            c = mActivity.getContentResolver().query(r.uri, r.projection,
                    r.selection, selArgs.toArray(new String[0]), r.orderBy);
            // Parses each row according to source; the parsers can return null, and that null is
            // added to the result as it is.
            if (c.moveToFirst()) {
                do {
                    if (source == VideoDefine.CONTENT_TYPE_CLOUD) {
                        item = parseCloudVideo(c, mCloudPCIdHex, mProxyAgentPort);
                    } else {
                        item = parseLocalVideo(c);
                    }
                    result.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any exception, including a row parse error, returns the rows collected before it.
            Log.i(TAG,"getCollectionItems(int source, ArrayList<String> collectionIds) exception : "+e.toString() );
            e.printStackTrace();
            return result;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Maps a MediaStore video row; SIZE and DURATION are read as strings and parsed only when
     * non-null, so missing values leave both at 0.
     */
    private VideoListItem parseLocalVideo(Cursor cursor) {
        if (cursor == null)
            return null;
        VideoListItem item;
        item = new VideoListItem();
        item.objectId = cursor.getString(cursor.getColumnIndexOrThrow(Media._ID));
        item.videoFile = cursor.getString(cursor
                .getColumnIndexOrThrow(Media.DISPLAY_NAME));
        item.thumbUrl = "";
        item.url = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
        item.thumbHash = item.objectId;
        item.source = VideoDefine.CONTENT_TYPE_LOCAL;
        item.album = cursor.getString(cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
        item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow(Media.BUCKET_ID));
        item.title = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));
        item.dateTaken = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
        item.isContainer = false;
        String val = cursor.getString(cursor.getColumnIndexOrThrow(Media.SIZE));
        if (val != null)
            item.size = Long.parseLong(val);
        val = cursor.getString(cursor.getColumnIndexOrThrow(Media.DURATION));
        long duration = 0;
        if (val != null) {
            // MediaStore duration is in milliseconds; dividing by 1000 truncates to whole seconds,
            // so 90500 becomes 90.
            duration = Long.parseLong(val) / 1000;
        }
        item.duration = duration;

        // Videos whose album equals the product's default camera album name are returned as null.
        if (item.source == VideoDefine.CONTENT_TYPE_LOCAL
                && Product.getDefaultCameraAlbumName().equals(item.album)) {
            item = null;
        }
        return item;
    }

    /**
     * Any exception while reading, such as a missing column, a null object id or a non-numeric
     * file_size, is logged and returns null.
     */
    private VideoListItem parseCloudVideo(Cursor cursor, String cloudPCHex, int proxyAgentPort) {
        if (cursor == null)
            return null;
        VideoListItem item;
        item = new VideoListItem();
        try {
            item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
            item.mimeType = Sys.preventNullString(cursor.getString(cursor
                    .getColumnIndexOrThrow("file_format")), "");
            item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
            item.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCHex, proxyAgentPort,
                    Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP),
                    item.collectionId, "jpg");
            item.url = CloudMediaManager.getContentUrl(cloudPCHex, proxyAgentPort,
                    Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP),
                    item.mimeType.toLowerCase());
            item.thumbHash = item.objectId;
            item.source = VideoDefine.CONTENT_TYPE_CLOUD;
            item.album = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
            item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // videoFile is the title with file_format as its extension, not lowercased, so title
            // clip and format MP4 give clip.MP4.
            item.videoFile = item.title + "." + item.mimeType;
            item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            // Must follow the status assignment, because pinned is derived from status.
            item.updatePinned();
            item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            item.localCopyPath = Sys.preventNullString(cursor.getString(cursor
                    .getColumnIndexOrThrow("local_copy_path")), "");
            item.dateTaken = cursor.getString(cursor
                    .getColumnIndexOrThrow("date_time_updated"));
            item.isContainer = false;
            String val = cursor.getString(cursor.getColumnIndexOrThrow("file_size"));
            if (val != null)
                item.size = Long.parseLong(val);
            // Keeps duration_sec in seconds, which setDurationText later multiplies by 1000.
            item.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec"));

        } catch (Exception e) {
            Log.e(TAG, "parseCursor error: " + e.getMessage());
            return null;
        }
        return item;
    }

    /**
     * Does nothing when the user is not signed in, when the hex id is already set, or when the
     * activity has no CCDI client. If the port read fails it is logged, but the hex id is still
     * set, so later calls do not read the port again.
     */
    private void setupCloudParam() {
        if (!Sys.isSignedInAcerCloud(mActivity)) {
            return;
        }
        if (mCloudPCIdHex == null && mActivity != null) {
            CcdiClient ccdiClient = mActivity.getCcdiClient();
            if (ccdiClient != null) {
                try {
                    mProxyAgentPort = ccdiClient.getProxyAgentPort();
                } catch (AcerCloudException e) {
                    L.e(TAG, "getProxyAgentPort error!");
                    e.printStackTrace();
                }
                // Takes the hex id from the activity's cloud PC id rather than from mCloudPCId,
                // formatted as 16 zero-padded hex digits.
                mCloudPCIdHex = String.format("%016x", mActivity.getCloudPCId());
            }
        }
    }

    /**
     * Builds a play-to item with media type 2 from a cloud row. With status 8 the URL is the local
     * copy path; otherwise it is a proxy content URL, which stays unset when file_format or
     * object_id is null.
     */
    public static PlayToItem parseCloudToPlayToItem(Cursor c, String cloudPCIdHex, int proxyAgentPort) {
        PlayToItem item = new PlayToItem();
        item.mObjectID = c.getString(c.getColumnIndexOrThrow("object_id"));
        item.mDbid = c.getLong(c.getColumnIndexOrThrow("_id"));
        item.mTitle = c.getString(c.getColumnIndexOrThrow("title"));
        item.mMediaType = 2;
        int status = c.getInt(c.getColumnIndexOrThrow("status"));
        String id = null;
        if (item.mObjectID != null)
            id = Base64.encodeToString(item.mObjectID.getBytes(), Base64.NO_WRAP);

        if (status == 8) {
            item.mUrl = c.getString(c.getColumnIndexOrThrow("local_copy_path"));
        } else {
            String fileFormat = c.getString(c.getColumnIndexOrThrow("file_format"));
            if (fileFormat != null && id != null) {
                item.mUrl = CloudMediaManager.getContentUrl(cloudPCIdHex, proxyAgentPort, id,
                        fileFormat.toLowerCase());
            }
        }
        String collectionId = c.getString(c.getColumnIndexOrThrow("collection_id_ref"));
        // Builds the thumbnail URL even when the object id is null, in which case the encoded id
        // passed is null.
        item.mThumbUrl = CloudMediaManager.getThumbUrl(cloudPCIdHex, proxyAgentPort, id,
                collectionId, "jpg");
        item.mMediaSource = VideoDefine.CONTENT_TYPE_CLOUD;
        return item;
    }

    /**
     * Uses the MediaStore _id as both the database id and the object id, and the file path as the
     * URL.
     */
    public static PlayToItem parseLocalPlayToItem(Cursor c) {
        PlayToItem item = new PlayToItem();
        item.mDbid = c.getLong(c.getColumnIndexOrThrow(Media._ID));
        item.mObjectID = String.valueOf(item.mDbid);
        item.mTitle = c.getString(c.getColumnIndexOrThrow(Media.DISPLAY_NAME));
        item.mUrl = c.getString(c.getColumnIndexOrThrow(Media.DATA));
        item.mMediaSource = VideoDefine.CONTENT_TYPE_LOCAL;
        return item;
    }
    
    /**
     * Unlike parseCloudVideo, the URL here is the local copy path and the pin status is the raw
     * status value; any read or parse error is logged and returns null.
     */
    public static DlnaVideo parseCloudToDlnaVideo(Cursor cursor, String cloudPCHex, int proxyAgentPort) {
        if (cursor == null)
            return null;
        DlnaVideo item = new DlnaVideo();
        try {
            item.setObjectId(cursor.getString(cursor.getColumnIndexOrThrow("object_id")));
            item.setFormat(Sys.preventNullString(cursor.getString(cursor
                    .getColumnIndexOrThrow("file_format")), ""));
            String collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
            item.setAlbumUrl(CloudMediaManager.getThumbUrl(cloudPCHex, proxyAgentPort,
                    Base64.encodeToString(item.getObjectId().getBytes(), Base64.NO_WRAP),
                    collectionId, "jpg"));
            item.setSource(VideoDefine.CONTENT_TYPE_CLOUD);
            item.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow("album_name")));
            item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            item.setPinStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            item.setDbId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            item.setUrl(Sys.preventNullString(cursor.getString(cursor
                    .getColumnIndexOrThrow("local_copy_path")), ""));
            item.setDateTaken(cursor.getString(cursor
                    .getColumnIndexOrThrow("date_time_updated")));
            String val = cursor.getString(cursor.getColumnIndexOrThrow("file_size"));
            if (val != null)
                item.setFileSize(Long.parseLong(val));
            item.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec")));

        } catch (Exception e) {
            Log.e(TAG, "parseCursor error: " + e.getMessage());
            return null;
        }
        return item;
    }
    
    /**
     * The format comes from the display name via VideoUtils.getFormatByName, and the duration
     * becomes whole seconds as in parseLocalVideo. Nothing is caught here, so a bad SIZE or
     * DURATION string throws NumberFormatException to the caller.
     */
    public static DlnaVideo parseLocalToDlnaVideo(Cursor cursor) {
        if (cursor == null)
            return null;
        DlnaVideo item = new DlnaVideo();
        long val = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
        item.setObjectId(String.valueOf(val));
        item.setDbId(val);
        item.setAlbumUrl("");
        item.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA)));
        item.setSource(VideoDefine.CONTENT_TYPE_LOCAL);
        item.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME)));
        item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE)));
        String format = VideoUtils.getFormatByName(cursor.getString(cursor
                .getColumnIndexOrThrow(Media.DISPLAY_NAME)));
        item.setFormat(format);
        item.setDateTaken(cursor.getString(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN)));
        String str = cursor.getString(cursor.getColumnIndexOrThrow(Media.SIZE));
        if (str != null)
            item.setFileSize(Long.parseLong(str));
        str = cursor.getString(cursor.getColumnIndexOrThrow(Media.DURATION));
        long duration = 0;
        if (str != null) {
            duration = Long.parseLong(str) / 1000;
        }
        item.setDuration(duration);
        return item;
    }
    
    /**
     * Writes the ids straight into an IN clause, separated by comma and space, so column _id with
     * [3, 7] gives "_id in (3, 7)" and an empty list gives "_id in ()".
     */
    public static String genWhereInLong(String columnName,
            ArrayList<Long> itemList) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName);
        sb.append(" in (");
        final int size = itemList.size();
        for (int i = 0; i < size; ++i) {
            sb.append(String.valueOf(itemList.get(i)));
            if (i != (size - 1))
                sb.append(", ");
        }
        sb.append(")");
        return sb.toString();
    }

}
