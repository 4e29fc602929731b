/*
 * Deletes videos or photos either through the cloud media service or from device storage. It takes
 * one of two inputs: a single DlnaVideo whose source the caller names, or a list of ImageDLItem
 * entries whose path is picked by the current sign-in state. When signed in, each public entry
 * point first asks the hosting VideoPlayer or MainActivity to check network and IOAC state. It
 * then starts a new thread that runs the matching private worker and posts the resulting string
 * resource id to mHandler. Cloud work takes its CcdiClient and cloud PC id from the hosting
 * activity, so with any other Activity type the cloud path ends in delete_cloud_error.
 */
package com.galdador.c5video.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5video.R;
import com.galdador.c5video.comm.DataManager;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes videos either through the cloud dataset service or from local storage and MediaStore.
 * The work runs on a worker thread, and the outcome goes to the supplied Handler as message
 * MSG_DELETE_VIDEO_COMPLETE with a string resource id in both arg1 and arg2.
 */
public class DeleteHandler {
    private final static String TAG = "DeleteHandler";
    /**
     * Hosting screen, used for context and the ContentResolver, and cast to VideoPlayer or
     * MainActivity for the network check, the CcdiClient and the cloud PC id.
     */
    private Activity mActivity;
    /**
     * Set only by the four-argument constructor; privateDeleteItems needs it to expand container
     * entries and returns R.string.error when it is null.
     */
    private DataManager mDataManager;
    /**
     * Receives MSG_DELETE_VIDEO_COMPLETE from the worker thread; when null, the delete still runs
     * but no result is posted.
     */
    private Handler mHandler;
    /**
     * Takes unpin requests for cloud items the server confirmed as deleted; when null, no unpin is
     * requested.
     */
    private PinManager mPinManager;

    public DeleteHandler(Activity activity, DataManager mgr, Handler handler, PinManager pinHelper) {
        mActivity = activity;
        mDataManager = mgr;
        mHandler = handler;
        mPinManager = pinHelper;
    }

    /**
     * Leaves mDataManager null, so deleteItems built this way handles plain items but returns
     * R.string.error as soon as the list holds a container.
     */
    public DeleteHandler(Activity activity, Handler handler, PinManager pinHelper) {
        mActivity = activity;
        mHandler = handler;
        mPinManager = pinHelper;
    }

    /**
     * Returns false for a null item or a failed network check, and in those cases no message is
     * posted. True only means the worker thread was started; the outcome arrives later through
     * mHandler. source must be VideoDefine.CONTENT_TYPE_CLOUD or CONTENT_TYPE_LOCAL for anything
     * to be deleted, and fromPhoto switches the cloud request and cache table to the photo kind.
     */
    public boolean deleteDlnaVideoItem(final DlnaVideo item, final int source
                                          , final boolean fromPhoto) {
        boolean result = false;

        if (item == null) {
            L.e(TAG, "deleted item is empty!");
            result = false;
        } else {
            // Doing check work if signed in
            if (Sys.isSignedInAcerCloud(mActivity)) {
                // Check network and IOAC state
                boolean deviceOnlineAndNotificationUpAndRunning = true;

                // An Activity that is neither VideoPlayer nor MainActivity skips the check, so the
                // flag stays true.
                if (mActivity instanceof VideoPlayer) {
                    deviceOnlineAndNotificationUpAndRunning
                            = ((VideoPlayer) mActivity).checkNetworkAndIOAC(
                                  -1, 3, null);
                } else if (mActivity instanceof MainActivity) {
                    deviceOnlineAndNotificationUpAndRunning
                            = ((MainActivity) mActivity).checkNetworkAndIOAC(
                                  -1, 3, null);
                }

                // This return happens before any thread starts, so no completion message is sent.
                if (!deviceOnlineAndNotificationUpAndRunning) {
                    return false;
                }
            }

            // Do the delete work in backend
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The blocking HTTP, file and ContentResolver work all runs here, on the new
                    // thread, not on the caller's thread.
                    int returnMsgId = privateDeleteDlnaVideoItem(item, source, fromPhoto);

                    if (mHandler != null) {
                        // arg1 and arg2 carry the same resource id, and obj is the original
                        // DlnaVideo, so the receiver can tell which item finished.
                        mHandler.sendMessage(mHandler.obtainMessage(
                                                 VideoDefine.MSG_DELETE_VIDEO_COMPLETE,
                                                 returnMsgId, returnMsgId, item));
                    }
                }
            };

            t.start();

            result = true;
        }

        return result;
    }

    /**
     * Returns null for any other Activity type, and the cloud workers turn that into
     * R.string.delete_cloud_error.
     */
    private CcdiClient getCcdiClient() {
        if (mActivity instanceof VideoPlayer) {
            return ((VideoPlayer) mActivity).getCcdiClient();
        } else if (mActivity instanceof MainActivity) {
            return ((MainActivity) mActivity).getCcdiClient();
        }

        return null;
    }

    /**
     * Falls back to -1 for any other Activity type; the value is sent as the pc id in delete
     * requests and is also used to look up the cache table.
     */
    private long getCloudPCId() {
        long cloudPCId = -1L;

        if (mActivity instanceof VideoPlayer) {
            cloudPCId = ((VideoPlayer) mActivity).getCloudPCId();
        } else if (mActivity instanceof MainActivity) {
            cloudPCId = ((MainActivity) mActivity).getCloudPCId();
        }

        return cloudPCId;
    }

    private void deleteVideoFromMediaStore(ContentResolver resolver, String path) {
        // The path is bound as a selection argument, so it is matched exactly against the DATA
        // column with no quoting of its characters.
        String selection = MediaStore.Video.Media.DATA + " = ?";
        String[] selectionArgs = {path};
        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Returns a string resource id. A value of 0 means no error so far and is replaced at the end
     * by a success message chosen from deleteCount. A source other than cloud or local deletes
     * nothing and ends with the plural success message, because deleteCount stays 0.
     */
    private int privateDeleteDlnaVideoItem(DlnaVideo item, int source, boolean fromPhoto) {
        int deleteCount = 0;
        int returnMsgId = 0;
        // Passed as the media type argument of each deleteMediaFile call.
        String deletedType = fromPhoto ? "photo" : "video";
        ArrayList<FragItemObj.VideoListItem> allList = new ArrayList<FragItemObj.VideoListItem>();

        // delete file(s)
        if (source == VideoDefine.CONTENT_TYPE_CLOUD) {
            // Remote delete
            boolean processOk = false;
            boolean hasError = false;
            ArrayList<String> deletedList = new ArrayList<String>();
            ArrayList<FragItemObj.VideoListItem> unpinList = new ArrayList<FragItemObj.VideoListItem>();
            CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();

            CcdiClient ccdClient = getCcdiClient();
            if (null == ccdClient) {
                Log.e(TAG, "ccdClient is null");
                return R.string.delete_cloud_error;
            }

            try {
                // Only a return value of 0 counts as success. An exception leaves processOk false,
                // so the delete loop is skipped and the empty deletedList later gives
                // delete_cloud_error.
                processOk = ccdClient.getLocalHttpInfo(localHttpInfo) == 0 ? true : false;
            } catch (AcerCloudException e) {
                L.e(TAG, "getLocalHttpInfo exception!");
                e.printStackTrace();
            }

            if (processOk && localHttpInfo.isValid()) {
                String pcid = String.valueOf(getCloudPCId());
                String appName = "/media_rf";
                String accountId
                    = String.valueOf(GlobalPreferencesManager.getLong(mActivity,
                                     "cloud_user_id", -32238L));
                DatasetAccessHttpClient httpClient
                    = new DatasetAccessHttpClient(localHttpInfo, accountId, appName);

                FragItemObj.VideoListItem vItem = new FragItemObj.VideoListItem();
                vItem.url = item.getUrl();
                vItem.objectId =  item.getObjectId();
                vItem.status = item.getPinStatus();
                vItem.id = item.getDbId();

                // allList holds exactly this one entry here, so the loop below runs once.
                allList.add(vItem);

                // remove on cloud
                boolean deleteOk = false;
                int total = allList.size();
                FragItemObj.VideoListItem videoItem = null;

                for (int i = 0; i < total; i++) {
                    videoItem = allList.get(i);

                    if (videoItem != null) {
                        // A false return marks the run as failed but does not stop the loop.
                        deleteOk = httpClient.deleteMediaFile(videoItem.objectId, pcid
                                                              , deletedType);

                        if (deleteOk) {
                            deletedList.add(videoItem.objectId);

                            // Entries whose pin status is 33 are deleted but not queued for unpin;
                            // all others are.
                            if (videoItem.status != 33) {
                                unpinList.add(videoItem);
                            }
                        } else {
                            hasError = true;
                        }
                    }
                }
            }

            deleteCount = deletedList.size();

            // Unpin the deleted items
            if ((unpinList.size() > 0) && (mPinManager != null)) {
                // The type argument is 2 for photos and 1 for videos, matching the table chosen
                // just below.
                mPinManager.addItemUnpinRequest(unpinList
                                                , fromPhoto ? 2 : 1);
            }

            // Remove items from local cache database
            Uri cacheUri = CloudMediaManager.getMediaTableUri(mActivity, getCloudPCId()
                                  , fromPhoto ? 2 : 1);

            // If nothing was confirmed or there is no cache table, the result is
            // delete_cloud_error, yet the cache removal below still runs with the same list and
            // URI.
            if ((deletedList.size() <= 0) || (null == cacheUri)) {
                returnMsgId = R.string.delete_cloud_error;
            }

            CloudMediaManager.deleteCloudDataByObjectIds(mActivity, deletedList, cacheUri);

            // A single failed server call also gives delete_cloud_error, even when other deletes
            // succeeded.
            if (hasError) {
                returnMsgId = R.string.delete_cloud_error;
            }
        } else if (source == VideoDefine.CONTENT_TYPE_LOCAL) {
            // Local delete
            deleteCount = 0;

            FragItemObj.VideoListItem vItem = new FragItemObj.VideoListItem();
            vItem.url = item.getUrl();
            vItem.objectId =  item.getObjectId();
            vItem.status = item.getPinStatus();

            allList.add(vItem);

            for (FragItemObj.BaseListItem videoItem : allList) {
                if ((videoItem != null) && (videoItem.url != null)) {
                    try {
                        File videoFile = new File(videoItem.url);

                        // Only a removed file is counted. One that stays is an error and keeps
                        // its MediaStore row.
                        if (videoFile.exists()) {
                            if (!videoFile.delete()) {
                                returnMsgId = R.string.error;
                                continue;
                            }
                            deleteCount++;
                        }

                        // Also runs when the file was already gone, so the MediaStore row for a
                        // missing file is removed without being counted.
                        deleteVideoFromMediaStore(mActivity.getContentResolver()
                                                  , videoItem.url);
                    } catch (Exception e) {
                        // An exception sets R.string.error; the loop then moves on to any further
                        // entries.
                        Log.e(TAG, "Delete fail in item = " + videoItem + ", item.url = "
                              + videoItem.url + ". msg = " + e.getMessage());
                        returnMsgId = R.string.error;
                        e.printStackTrace();
                    }
                }
            }
        }

        if (returnMsgId == 0) {
            // Example: one removed file gives the singular message, while zero (file already gone)
            // or two or more give the plural one.
            returnMsgId = (deleteCount == 1) ? R.string.message_video_deleted_successful
                          : R.string.message_videos_deleted_successful;
        }

        return returnMsgId;
    }

    /**
     * Returns false for a null or empty list and for a failed network check, and then no message
     * is posted; true only means the worker started. The same list object is read by the worker
     * thread and later sent back as obj, so it is shared with the caller until the completion
     * message arrives.
     */
    public boolean deleteItems(final ArrayList<ImageDLItem> list) {
        boolean result = false;

        if ((list != null) && (list.size() > 0)) {
            // Doing check work if signed in
            if (Sys.isSignedInAcerCloud(mActivity)) {
                // Check network and IOAC state
                boolean deviceOnlineAndNotificationUpAndRunning = true;

                if (mActivity instanceof VideoPlayer) {
                    deviceOnlineAndNotificationUpAndRunning
                        = ((VideoPlayer) mActivity).checkNetworkAndIOAC(
                              -1, 3, null);
                } else if (mActivity instanceof MainActivity) {
                    deviceOnlineAndNotificationUpAndRunning
                        = ((MainActivity) mActivity).checkNetworkAndIOAC(
                              -1, 3, null);
                }

                if (!deviceOnlineAndNotificationUpAndRunning) {
                    return false;
                }
            }

            // Do the delete work in backend
            Thread t = new Thread() {
                @Override
                public void run() {
                    int returnMsgId = privateDeleteItems(list);

                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(
                                                 VideoDefine.MSG_DELETE_VIDEO_COMPLETE,
                                                 returnMsgId, returnMsgId, list));
                    }
                }
            };

            t.start();

            result = true;
        } else {
            L.w(TAG, "deletedList is empty!");
        }

        return result;
    }

    /**
     * Splits entries into containers and plain items and expands containers into their member
     * items through mDataManager. It then deletes everything on the cloud when signed in, or from
     * storage otherwise. The resource id is built the same way as in privateDeleteDlnaVideoItem.
     */
    private int privateDeleteItems(ArrayList<ImageDLItem> list) {
        int deleteCount = 0;
        int returnMsgId = 0;
        // Sign-in state is read once and drives both the collection lookup and the choice of
        // branch, so the two agree within one run.
        boolean isCloud = Sys.isSignedInAcerCloud(mActivity);
        ArrayList<FragItemObj.VideoListItem> allList = new ArrayList<FragItemObj.VideoListItem>();
        ArrayList<String> fileList = new ArrayList<String>();

        if ((list != null) && (list.size() > 0)) {
            for (ImageDLItem i : list) {
                // Every entry must be a FragItemObj.VideoListItem; any other ImageDLItem makes
                // this cast throw on the worker thread.
                final FragItemObj.VideoListItem item = (FragItemObj.VideoListItem) i;

                // Containers are collected by collectionId and replaced below by their member
                // items; the container entry itself is not deleted.
                if (item.isContainer) {
                    fileList.add(item.collectionId);
                } else {
                    allList.add(item);
                }
            }

            int containerNum = fileList.size();

            if (containerNum > 0) {
                if (mDataManager == null) {
                    Log.i(TAG, "mDataManager is null");
                    // Returns before any deletion, so nothing in the list is removed.
                    return R.string.error;
                }

                // Uses the cloud source when signed in and the local one otherwise, the same
                // isCloud test that picks the branch below.
                ArrayList<FragItemObj.VideoListItem> items = mDataManager.getCollectionItems(
                                                     isCloud
                                                     ? VideoDefine.CONTENT_TYPE_CLOUD
                                                     : VideoDefine.CONTENT_TYPE_LOCAL
                                                     , fileList);
                // Member items are appended after the plain entries and then deleted in the same
                // way.
                allList.addAll(items);
            }

            // delete file(s)
            if (isCloud) {
                // Remote delete
                boolean processOk = false;
                boolean hasError = false;
                ArrayList<String> deletedList = new ArrayList<String>();
                ArrayList<FragItemObj.VideoListItem> unpinList = new ArrayList<FragItemObj.VideoListItem>();
                CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();

                CcdiClient ccdClient = getCcdiClient();
                if (null == ccdClient) {
                    Log.e(TAG, "ccdClient is null");
                    return R.string.delete_cloud_error;
                }

                try {
                    // Only 0 counts as success; an exception leaves processOk false and the delete
                    // loop is skipped.
                    processOk = ccdClient.getLocalHttpInfo(localHttpInfo) == 0 ? true : false;
                } catch (AcerCloudException e) {
                    L.e(TAG, "getLocalHttpInfo error!");
                    e.printStackTrace();
                }

                if (processOk && localHttpInfo.isValid()) {
                    String pcid = String.valueOf(getCloudPCId());
                    String accountId
                        = String.valueOf(GlobalPreferencesManager.getLong(mActivity
                                         , "cloud_user_id", -32238L));
                    DatasetAccessHttpClient httpClient = new DatasetAccessHttpClient(localHttpInfo
                                                                 , accountId, "/media_rf");

                    int total = allList.size();
                    FragItemObj.VideoListItem videoItem = null;

                    for (int i = 0; i < total; i++) {
                        videoItem = allList.get(i);

                        if (videoItem != null) {
                            // Sends "video" as the media type for every entry.
                            if (httpClient.deleteMediaFile(videoItem.objectId, pcid, "video")) {
                                deletedList.add(videoItem.objectId);

                                // Same rule as the single-item path: entries with status 33 are
                                // not queued for unpin.
                                if (videoItem.status != 33) {
                                    unpinList.add(videoItem);
                                }
                            } else {
                                hasError = true;
                            }
                        }
                    }
                }

                deleteCount = deletedList.size();

                // Unpin the deleted items
                if ((unpinList.size() > 0) && (mPinManager != null)) {
                    // Called without the media type argument that the single-item path passes.
                    mPinManager.addItemUnpinRequest(
                        unpinList);
                }

                // Remove items from local cache database
                Uri cacheUri = CloudMediaManager.getMediaTableUri(mActivity, getCloudPCId());

                // If nothing was deleted or there is no cache table, the result is
                // delete_cloud_error, yet the cache removal below still runs.
                if ((deletedList.size() <= 0) || (null == cacheUri)) {
                    returnMsgId = R.string.delete_cloud_error;
                }

                CloudMediaManager.deleteCloudDataByObjectIds(mActivity, deletedList, cacheUri);

                if (hasError) {
                    // A single failed server call replaces the result with
                    // R.string.psn_action_error, even when some deletes succeeded.
                    returnMsgId = R.string.psn_action_error;
                }
            } else {
                // Local delete
                deleteCount = 0;

                for (FragItemObj.BaseListItem videoItem : allList) {
                    if ((videoItem != null) && (videoItem.url != null)) {
                        try {
                            File videoFile = new File(videoItem.url);

                            // A file that cannot be removed is an error and keeps its row.
                            if (videoFile.exists()) {
                                if (!videoFile.delete()) {
                                    returnMsgId = R.string.error;
                                    continue;
                                }
                                deleteCount++;
                            }

                            // Also runs when the file was already missing, so its row is removed
                            // without being counted.
                            deleteVideoFromMediaStore(
                                mActivity.getContentResolver(), videoItem.url);
                        } catch (Exception e) {
                            Log.e(TAG, "Delete fail in item = " + videoItem + ", item.url = "
                                  + videoItem.url + ". msg = " + e.getMessage());
                            // Marks the whole run as an error but carries on with the next entry.
                            returnMsgId = R.string.error;
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (returnMsgId == 0) {
                // Example: three removed files give the plural message, and exactly one gives the
                // singular one.
                returnMsgId = (deleteCount == 1) ? R.string.message_video_deleted_successful
                              : R.string.message_videos_deleted_successful;
            }
        } else {
            Log.e(TAG, "list == null");
            // Not reached through deleteItems, which rejects null and empty lists before starting
            // the thread.
            returnMsgId = R.string.error;
        }

        return returnMsgId;
    }
}
