package com.galdador.c5video.utility;

import android.os.Handler;
import android.os.RemoteException;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.service.IDlnaService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Drives the DLNA service for one screen. A browse or search of a media server fills DBManager's table 0
 * page by page: prepareBrowse/prepareSearch ask for the count, the service answer comes back through the
 * screen as startBrowse (4007), each written page as continueBrowse (4008). The screen's handler gets 4000
 * after each page, 4011 when the listing is complete and 4009 when the service cannot be asked.
 * A preview browse walks containers and their sub-containers into table 1 and posts 4012 with the db ids
 * of the videos found. Containers without album art are queued and updated one at a time (4010).
 */
public class DLNAContainerBrowser {
    private static final String TAG = "DLNAContainerBrowser";
    private static final int PAGE = 100;
    private static final int MODE_NONE = 0;
    private static final int MODE_BROWSE = 1;
    private static final int MODE_SEARCH = 2;

    private final Handler mHandler;
    private final DBManager mDBManager;
    private IDlnaService mDlnaService;

    private int mMode = MODE_NONE;
    private String mDeviceId;
    private String mContainerId;
    private String mMediaType;
    private String mKeyword;
    private boolean mStarted;
    private int mFetched;

    private boolean mPreviewing;
    private String mPreviewDeviceId;
    private String mPreviewMediaType;
    private String mPreviewContainerId;
    private int mPreviewFetched;
    /** Preview pages asked for and not answered yet; answers for a stopped walk are skipped by it. */
    private int mPreviewPending;
    private final LinkedList<String> mPreviewQueue = new LinkedList<String>();
    private final HashSet<String> mPreviewSeen = new HashSet<String>();

    private String mUpdatingAlbumId;
    private final LinkedList<String> mAlbumQueue = new LinkedList<String>();
    private final HashSet<String> mAlbumTried = new HashSet<String>();

    public DLNAContainerBrowser(Handler handler, DBManager dbManager) {
        mHandler = handler;
        mDBManager = dbManager;
    }

    public void setDlnaService(IDlnaService service) {
        mDlnaService = service;
    }

    private IDlnaService service() throws RemoteException {
        if (mDlnaService == null) {
            throw new RemoteException("DLNA service not connected");
        }
        return mDlnaService;
    }

    public void searchDevice(boolean refresh) {
        try {
            service().searchDevices(refresh);
        } catch (RemoteException e) {
            L.w(TAG, "searchDevices: " + e);
        }
    }

    public void prepareBrowse(String deviceId, String containerId) {
        finish();
        mMode = MODE_BROWSE;
        mDeviceId = deviceId;
        mContainerId = containerId;
        try {
            service().prepareBrowse(deviceId, containerId);
        } catch (RemoteException e) {
            fail(e);
        }
    }

    public void prepareSearch(String deviceId, String mediaType, String keyword) {
        finish();
        mMode = MODE_SEARCH;
        mDeviceId = deviceId;
        mMediaType = mediaType;
        mKeyword = keyword;
        try {
            service().prepareSearch(deviceId, mediaType, keyword);
        } catch (RemoteException e) {
            fail(e);
        }
    }

    /**
     * The service answered a prepare call. Pages are then asked for until one comes back short, not up to
     * total: with several prepare calls in flight this answer may belong to an earlier one.
     */
    public void startBrowse(int total) {
        if (mMode == MODE_NONE || mStarted) {
            return;
        }
        L.d(TAG, "start browse, total " + total);
        mStarted = true;
        mFetched = 0;
        requestPage();
    }

    /** The service wrote count entries to table tableId. */
    public void continueBrowse(int count, int tableId) {
        if (tableId == 1) {
            continuePreview(count);
            return;
        }
        if (mMode == MODE_NONE || !mStarted) {
            return;
        }
        mFetched += Math.max(count, 0);
        mHandler.sendEmptyMessage(4000);
        if (count >= PAGE) {
            requestPage();
        } else {
            complete();
        }
    }

    private void requestPage() {
        try {
            if (mMode == MODE_SEARCH) {
                service().search(mDeviceId, mMediaType, mKeyword, mFetched, PAGE, 0);
            } else {
                service().browse(mDeviceId, mContainerId, mFetched, PAGE, 0);
            }
        } catch (RemoteException e) {
            fail(e);
        }
    }

    private void complete() {
        mMode = MODE_NONE;
        mHandler.sendEmptyMessage(4011);
        updateAlbum(false);
    }

    private void fail(RemoteException e) {
        L.e(TAG, "browse failed: " + e);
        mMode = MODE_NONE;
        mHandler.sendEmptyMessage(4009);
    }

    /** Ends the running browse or search and empties the listing (table 0). */
    public void finish() {
        mMode = MODE_NONE;
        mStarted = false;
        synchronized (this) {
            mAlbumQueue.clear();
            mAlbumTried.clear();
        }
        mDBManager.clearContentTable(0);
    }

    public void preparePreviewBrowse(String deviceId, String containerId, String mediaType) {
        preparePreviewBrowse(deviceId, new String[] { containerId }, mediaType);
    }

    public void preparePreviewBrowse(String deviceId, String[] containerIds, String mediaType) {
        mDBManager.clearContentTable(1);
        onPreviewFinish();
        mPreviewDeviceId = deviceId;
        mPreviewMediaType = mediaType;
        for (String id : containerIds) {
            if (mPreviewSeen.add(id)) {
                mPreviewQueue.add(id);
            }
        }
        mPreviewing = true;
        browseNextPreviewContainer();
    }

    private void browseNextPreviewContainer() {
        mPreviewContainerId = mPreviewQueue.poll();
        mPreviewFetched = 0;
        if (mPreviewContainerId != null) {
            requestPreviewPage();
            return;
        }
        mPreviewing = false;
        DlnaVideo[] videos = mDBManager.getVideoByPos(0, (int) mDBManager.getVideoCount(1), 1);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (DlnaVideo v : videos) {
            ids.add(v.getDbId());
        }
        mHandler.obtainMessage(4012, ids).sendToTarget();
    }

    private void requestPreviewPage() {
        try {
            mPreviewPending++;
            service().browse(mPreviewDeviceId, mPreviewContainerId, mPreviewFetched, PAGE, 1);
        } catch (RemoteException e) {
            mPreviewPending--;
            stopPreview();
            fail(e);
        }
    }

    private void continuePreview(int count) {
        mPreviewPending = Math.max(0, mPreviewPending - 1);
        if (!mPreviewing || mPreviewPending > 0) {
            return;
        }
        mPreviewFetched += Math.max(count, 0);
        if (count >= PAGE) {
            requestPreviewPage();
            return;
        }
        for (DlnaContainer c : mDBManager.getContainerPropByPos(mPreviewMediaType, 0, Integer.MAX_VALUE, 1)) {
            if (mPreviewSeen.add(c.getContainerId())) {
                mPreviewQueue.add(c.getContainerId());
            }
        }
        browseNextPreviewContainer();
    }

    /** Stops the preview walk: no more pages are asked for and 4012 is not posted. */
    public void stopPreview() {
        mPreviewing = false;
    }

    /** Forgets the containers of the last preview walk. */
    public void onPreviewFinish() {
        mPreviewQueue.clear();
        mPreviewSeen.clear();
        mPreviewContainerId = null;
    }

    /** Queues a container of the listing whose album art is missing; each is asked for once per listing. */
    public synchronized void addToUpdateQueue(String containerId) {
        if (containerId != null && mAlbumTried.add(containerId)) {
            mAlbumQueue.add(containerId);
            updateAlbum(false);
        }
    }

    /** The container whose album art update was answered last (4010). */
    public synchronized String getUpdatedAlbumId() {
        return mUpdatingAlbumId;
    }

    /** Asks for the next queued album art; done is true when the previous update was answered. */
    public synchronized void updateAlbum(boolean done) {
        if (done) {
            mUpdatingAlbumId = null;
        }
        if (mUpdatingAlbumId != null || mDeviceId == null) {
            return;
        }
        mUpdatingAlbumId = mAlbumQueue.poll();
        if (mUpdatingAlbumId != null) {
            try {
                service().updateAlbumArt(mDeviceId, mUpdatingAlbumId);
            } catch (RemoteException e) {
                L.w(TAG, "updateAlbumArt: " + e);
                mUpdatingAlbumId = null;
                mAlbumQueue.clear();
            }
        }
    }

    /** Releases the browser: running work stops and the service is no longer used. */
    @Override
    public void finalize() {
        mMode = MODE_NONE;
        stopPreview();
        onPreviewFinish();
        synchronized (this) {
            mAlbumQueue.clear();
        }
        mDlnaService = null;
    }
}
