/*
 * Shows the queue of cloud transfers for one direction, where direction 1 drives downloads through
 * a pin manager and direction 2 drives uploads through an upload manager. TransmissionDataManager
 * fetches queue data and posts it to mHandler, which first resizes mQueueItemList with null
 * placeholders and then fills ranges of it for QueueListAdapter. Broadcast receivers registered in
 * onStart and removed in onStop update progress and status on the listed items. mProcessPos tracks
 * the index of the item being worked on and is shared by the handler, both receivers and the
 * stop-one listener. Thumbnails load through an ImageDownloader that the scroll listener feeds
 * with positions around the visible rows.
 */
package com.galdador.cloudmediacorelib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.ui.QueueListAdapter;
import com.galdador.cloudmediacorelib.utility.TransmissionDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TransmissionFrag extends Fragment implements FragUtils {
    /**
     * Internal action names; getDownloadReceiverAction maps the three media-specific variants of
     * each incoming download action onto one of these so the receiver needs only one comparison
     * per event.
     */
    private static final String ACTION_DOWNLOAD_START = "com.galdador.mvplib.action.ACTION_DOWNLOAD_START";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.galdador.mvplib.action.ACTION_DOWNLOAD_PROGRESS";
    private static final String ACTION_DOWNLOAD_COMPLETE = "com.galdador.mvplib.action.ACTION_DOWNLOAD_COMPLETE";
    private static final String ACTION_DOWNLOAD_GET_PAUSED_BY_USER = "com.galdador.mvplib.action.ACTION_DOWNLOAD_GET_PAUSED_BY_USER";

    private final String TAG = "TransmissionFrag";
    /**
     * Thumbnail edge lengths in density-independent units; createImageDownloader multiplies them
     * by the screen density to get pixels.
     */
    private static final float DEFAULT_PHONE_PHOTO_ITEM_THUMB_SIZE = 148;
    private static final float MIN_PHONE_PHOTO_ITEM_THUMB_SIZE = 50;
    private static final float THUMB_MID_WIDTH_TABLET = 126;
    private static final float THUMB_MID_HEIGHT_TABLET = THUMB_MID_WIDTH_TABLET;
    private TransmissionFragActivity mActivity;
    private TransmissionDataManager mDataManager;

    private ArrayList<QueueItem> mQueueItemList;
    private QueueListAdapter mQueueListAdapter;
    private PinManager mPinManager;
    private UploadManager mUploadManager;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    private UploadBroadcastReceiver mUploadBroadcastReceiver;
    private ImageDownloader mImageDownloader;

    private ListView mListView;
    private View mView;

    private long mCloudPCId;
    private int mDirection;
    private int mAppType;
    private int mAlbumCoverResId;
    private int mAlbumFrameResId;

    /**
     * Scroll tracking shared by the scroll listener and ensureDLVisibleItem: the last
     * first-visible row and whether the list last moved toward its end (FOCUS_DOWN) or its start
     * (FOCUS_UP).
     */
    private int mLastVisibleItem;
    private int mScrollDirection;
    /**
     * Set each time a new ImageDownloader is created, and passed to every ImageDLCallback built in
     * mDownloadListener.
     */
    private long mTimeToken;
    /**
     * Thread priority saved in onCreate so the scroll listener can restore it after raising it
     * during scrolling; it is saved only when the scroll listener is installed.
     */
    private int mUIThreadPriority;
    /**
     * Index of the queue item treated as in progress; -1 means not yet known. onStart resets it,
     * the fetch handler sets it, and the receivers and stop-one listener move it.
     */
    private int mProcessPos;

    /**
     * Set in onDestroy so mHandler drops any message that arrives after the fragment's data has
     * been released.
     */
    private boolean mResreleased;
    /**
     * True after the pause/resume button has paused everything, meaning the next press resumes.
     * For uploads it is restored from and saved to shared preferences around receiver
     * registration.
     */
    private boolean mResumeAll;

    private boolean mHasAccount;
    private SharedPreferences mSharedPreferences;
    
    private boolean mIsMusicPhone;

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler topfraghandler) {
        // Registers the handler with the activity so it receives top-fragment messages, and
        // returns the activity's cloud PC id; -1 is returned when either argument is null.
        if ((null != activity) && (null != topfraghandler)) {
            ((TransmissionFragActivity) activity).setTopFragHandler(topfraghandler);
            return ((TransmissionFragActivity) activity).getCloudPCId();
        } else {
            Log.e(TAG, "attachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            return -1L;
        }
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler topfraghandler) {
        // Clears the handler registration; the return value is -1 whether or not the arguments
        // were null.
        if ((null != activity) && (null != topfraghandler)) {
            ((TransmissionFragActivity) activity).clearTopFragHandler(topfraghandler);
            return -1L;
        } else {
            Log.e(TAG, "detachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            return -1L;
        }
    }

    @Override
    public void sdcardStatusChanged(String path) {

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout and default drawables so rows match the new configuration.
        updateListItemUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The app type selects the drawables and thumbnail settings; it must be set here because
        // onCreate reads it before any view exists.
        mAppType = Sys.getAppType(activity.getPackageName());
        mActivity = (TransmissionFragActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResreleased = false;
        mDirection = getArguments().getInt("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION");
        // On a phone with app type 0 no thumbnail download listener or scroll listener is
        // installed, so the saved UI priority is never needed.
        mIsMusicPhone = Sys.isPhone(mActivity) && (mAppType == 0);
        if(!mIsMusicPhone){
        	mUIThreadPriority = Process.getThreadPriority(Process.myTid());
        }
        
        mQueueItemList = new ArrayList<QueueItem>();
        // The adapter shares mQueueItemList by reference, so the handler and receivers change the
        // list directly and only notify or invalidate afterwards.
        mQueueListAdapter = new QueueListAdapter(mActivity, mQueueItemList, mStopOneClickListener, mIsMusicPhone ? null : mDownloadListener);
        // The data manager reports back through mHandler; its onCreate/onStart/onStop/onDestroy
        // are forwarded from the matching fragment callbacks.
        mDataManager = new TransmissionDataManager(mActivity, mActivity.getCcdiClient(), mHandler, mAppType);
        mDataManager.onCreate(mActivity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
        // Only the manager for the current direction is created; the other stays null, and every
        // use checks both the direction and null.
        if (1 == mDirection) {
            mPinManager = new PinManager(mActivity);
        } else if(2 == mDirection) {
            mUploadManager = new UploadManager(mActivity);
            NetworkUtility network = new NetworkUtility(mActivity);
            // Uploads are resumed only when a network is connected; onResume resumes them again
            // without checking.
            if (network.isNetworkConnected()) {
                // network available, resume all uploadings
                mUploadManager.resumeAllUpload();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.main_transmission_frag, container, false);

        mListView = (ListView) mView.findViewById(R.id.id_transmission_content_listView);
        mListView.setAdapter(mQueueListAdapter);
        // The scroll listener is skipped under the same condition as the download listener, since
        // it only drives thumbnail loading.
        mListView.setOnScrollListener(mIsMusicPhone ? null : mListViewScrollListener);
        
        // Drawable ids must be chosen before updateListItemUI hands them to the adapter.
        setAlbumResId();
        updateListItemUI();

        if (null != mActivity) {
            // The activity owns the stop-all and pause/resume buttons, so the fragment supplies
            // their listeners once its view exists.
            mActivity.setStopAllBtnClickListener(mStopAllClickListener);
            mActivity.setResumeAllBtnClickListener(mPauseResumeAllClickListener);
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        mDataManager.onStart();
        // Attaching returns the current cloud PC id, which the handler's 6300 message later
        // compares against.
        mCloudPCId = attachFragInfo(mActivity, mHandler);
        FragComponent.setTopFragment(this);

        // Reset so the next fetched batch picks the in-progress position again.
        mProcessPos = -1;

        // onStop discards the downloader, so one is rebuilt here with a fresh time token.
        createImageDownloader();
        // Receivers are registered only when the activity reports no change of cloud PC id.
        if(!mActivity.checkCloudPcIdChange(mCloudPCId)){
        	registerTransmissionReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is fetched only when the sign-in state matches the value read in onCreate.
        if (!mActivity.isSignInStatusChanged(mHasAccount)) {
            startFetchData();
            if (1 == mDirection && mPinManager != null) {
                // The answer arrives as a GET_PAUSED_BY_USER broadcast, which sets mResumeAll and
                // may resume all downloads.
                mPinManager.getIsPausedByUser();
            }
            else if (2 == mDirection && mUploadManager != null) {
                // resume all uploadings
                mUploadManager.resumeAllUpload();
            }
            else
                Log.e(TAG, "mPinManager/mUploadManager is null");
            mActivity.setActionTitle(mDirection);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Teardown mirrors onStart: data manager, handler registration, receivers, then the image
        // downloader.
        mDataManager.onStop();
        detachFragInfo(mActivity, mHandler);
        unregisterTransmissionReceiver();

        if (mImageDownloader != null) {
            // Nulling the field lets createImageDownloader build a new one on the next onStart
            // instead of reusing this one.
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDataManager.onDestroy();
        mResreleased = true;
        // Pending handler messages for image loads, queue size and queue items are dropped so none
        // touch the cleared list.
        mHandler.removeMessages(ImageDLCallback.MSG_IMAGE_LOADED);
        mHandler.removeMessages(1);
        mHandler.removeMessages(0);

        mQueueItemList.clear();
        mDataManager = null;
        mQueueItemList = null;
    }

    private void startFetchData() {
        if (mDataManager != null) {
            mDataManager.startFetchData(mDirection);
        }
    }

    /**
     * Each direction registers at most one receiver; the null check keeps a second onStart from
     * registering twice.
     */
    private void registerTransmissionReceiver() {
        if (1 == mDirection) {
            if(mDownloadBroadcastReceiver == null){
                mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
                mActivity.registerReceiver(mDownloadBroadcastReceiver, Sys.getTransmissionIntentFilter(mDirection, mAppType));
            }
        } else if (2 == mDirection) {
            if(mUploadBroadcastReceiver == null){
                mUploadBroadcastReceiver = new UploadBroadcastReceiver();
                // The saved pause state for uploads is restored before any broadcast can read
                // mResumeAll.
                mResumeAll = mSharedPreferences.getBoolean("com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false);
                // The upload filter is built with app type 0 whatever mAppType is.
                mActivity.registerReceiver(mUploadBroadcastReceiver, Sys.getTransmissionIntentFilter(mDirection, 0));
            }
        }
    }

    private void unregisterTransmissionReceiver() {
        if (1 == mDirection) {
            if(mDownloadBroadcastReceiver != null){
                mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
                mDownloadBroadcastReceiver = null;
            }
        } else if (2 == mDirection) {
            if(mUploadBroadcastReceiver != null){
                // The pause state is saved before unregistering so the next registration restores
                // it.
                mSharedPreferences.edit().putBoolean("com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", mResumeAll).commit();
                mActivity.unregisterReceiver(mUploadBroadcastReceiver);
                mUploadBroadcastReceiver = null;
            }
        }
    }

    private void showNoQueueItemWrapper(int visibility) {
        mView.findViewById(R.id.no_queue_item_wrapper).setVisibility(visibility);
    }

    /**
     * Buttons are reset first, then shown only for a non-empty queue; pause/resume exists only for
     * downloads, with its icon taken from mResumeAll.
     */
    private void updateActionBarFunctions() {
        mActivity.resetActionButtons();
        if (mQueueItemList != null && mQueueItemList.size() > 0) {
            if (1 == mDirection) {
                mActivity.setPauseResumeBtnVisibility(View.VISIBLE);
                mActivity.updatePauseResumeIcon(mResumeAll);
            }
            mActivity.setStopAllBtnVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mPauseResumeAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Does nothing on an empty queue. When paused (mResumeAll true) it resumes all
        	// downloads; otherwise it pauses them and marks items with status 4, then flips the
        	// flag. For uploads only the flag and item statuses change.
        	if(mQueueItemList.size() > 0){
	            if (mResumeAll) {
	                if (1 == mDirection && mPinManager != null) {
	                    mPinManager.resumeAllDownload();
	                }
	            } else {
	                if (1 == mDirection && mPinManager != null) {
	                    mPinManager.pauseAllDownload(true);
	                }
	                // setAllQueueItemsStatus leaves items whose status is 2 unchanged.
	                setAllQueueItemsStatus(4);
	            }
	            mResumeAll = mResumeAll ? false : true;
	            mQueueListAdapter.setResumeAll(mResumeAll);
	            // Item objects were changed in place, so redrawing the visible rows is enough and
	            // no data-set notification is needed.
	            mListView.invalidateViews();
	
	            updateActionBarFunctions();
        	}
        }
    };

    private View.OnClickListener mStopAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Asks for confirmation first; only the right (yes) button cancels anything.
        	if(mQueueItemList.size() > 0){
	            QuestionDialog dialog = new QuestionDialog(mActivity);
	            if (1 == mDirection) {
	                dialog.setDialogTitle(R.string.cancel_downloading);
	                dialog.setDialogMessage(R.string.cancel_all_download);
	            } else {
	                dialog.setDialogTitle(R.string.cancel_uploading);
	                dialog.setDialogMessage(R.string.cancel_all_upload);
	            }
	            dialog.setDialogLeftBtnText(R.string.no);
	            dialog.setDialogRightBtnText(R.string.yes);
	            dialog.setRightBtnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Cancelling also clears the paused state so a later queue does not start
	                    // out paused.
	                    mResumeAll = false;
	                    mQueueListAdapter.setResumeAll(mResumeAll);
	                    if (1 == mDirection && mPinManager != null) {
	                        mPinManager.cancelAllDownload();
	                    } else if (2 == mDirection && mUploadManager != null) {
	                        mUploadManager.cancelAllUpload();
	                    } else
	                        Log.e(TAG, "mPinManager/mUploadManager is null");
	                    // The list is emptied locally right after the cancel request, without
	                    // waiting for a broadcast or a refetch.
	                    mQueueItemList.clear();
	                    mQueueListAdapter.notifyDataSetChanged();
	                    showNoQueueItemWrapper(View.VISIBLE);
	                    mActivity.setStopAllBtnVisibility(View.GONE);
	                    mActivity.setPauseResumeBtnVisibility(View.GONE);
	                }
	            });
	            dialog.show();
        	}
        }
    };
    
    private View.OnClickListener mStopOneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag holds its list position, which the adapter is expected to set on the
            // stop button.
            int position = (Integer) v.getTag();
            // Removing a row before mProcessPos shifts it down one to keep pointing at the same
            // item; e.g. with mProcessPos 3, removing position 1 makes it 2. Removing the row at
            // mProcessPos leaves the index, which then names the next item.
            if (position < mProcessPos)
                mProcessPos--;
            QueueItem item = mQueueItemList.get(position);
            if (1 == mDirection && mPinManager != null) {
                mPinManager.addItemUnpinRequest(item);
            } else if (2 == mDirection && mUploadManager != null) {
                mUploadManager.cancelUploadItem(item);
            } else
                Log.e(TAG, "mPinManager/mUploadManager is null");
            mQueueItemList.remove(position);
            // updateViews shows the empty wrapper if this was the last item and refreshes the
            // action bar buttons.
            updateViews();
        }
    };
    
    private final QueueListAdapter.onTriggerDownloadListener mDownloadListener = new QueueListAdapter.onTriggerDownloadListener() {
        @Override
        public boolean onTriggerDownload(int position) {
            // Positions past the list end and null placeholder entries (rows not yet filled by a
            // fetch) are skipped; it also does nothing when no downloader exists, as on a phone
            // with app type 0.
            if (null != mImageDownloader && position < mQueueItemList.size()) {
                QueueItem item = mQueueItemList.get(position);
                if (null != item) {
                	// The callback carries the position and current token and reports back to
                	// mHandler as MSG_IMAGE_LOADED.
                	ImageDLCallback callback = new ImageDLCallback(item, position, mTimeToken, mHandler) ;
                    mImageDownloader.download(item.thumbUrl, item.objectId, 0L, callback, 2);
                } 
            } 
            // Always returns false, whether or not a download was queued.
            return false;
        }
    };

    /**
     * Builds the thumbnail downloader only if none exists. Case 0 creates one on tablets only, at
     * 126 dp square with crop type 2; e.g. density 2.0 gives 252 x 252 pixels. Case 1 sets no
     * thumbnail size. Case 2 uses 50 dp on tablets and 148 dp on phones; e.g. a phone at density
     * 1.5 gives (int)(148 * 1.5) = 222 pixels. Other app types get no downloader.
     */
    private void createImageDownloader() {
    	boolean isTablet = Sys.isTablet(mActivity);
    	
    	switch (mAppType) {
		case 0:
			if(isTablet){
	            if (null == mImageDownloader) {
	                // A new token is made for each new downloader and also stored through
	                // ImageDLCallback.setToken.
	                mTimeToken = System.currentTimeMillis();
	                ImageDLCallback.setToken(mTimeToken);
	                mImageDownloader = new ImageDownloader(mActivity, true, 0, 1, 1);
	                mImageDownloader.setThumbResolutionSize((int) ((THUMB_MID_WIDTH_TABLET * Graphic.getDensity(mActivity))),
	                        (int) ((THUMB_MID_HEIGHT_TABLET * Graphic.getDensity(mActivity))));
	                mImageDownloader.setThumbCropType(2);
	            }
			}
			break;
		case 1:
			if(null == mImageDownloader){
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader = new ImageDownloader(mActivity, true, 1, 1, 5);
			}
			break;
		case 2:
			if(null == mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader = new ImageDownloader(mActivity, true, 2, 1, 1);
                int thumbnailLength = (int) ((isTablet ? MIN_PHONE_PHOTO_ITEM_THUMB_SIZE : DEFAULT_PHONE_PHOTO_ITEM_THUMB_SIZE) * Graphic.getDensity(mActivity));
                mImageDownloader.setThumbResolutionSize(thumbnailLength, thumbnailLength);
            }
			break;
		default:
			break;
		
		}
	}
    
    private final AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
        private int mLastCleanPos = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // While the list moves, the UI thread runs at display priority; once idle, thumbnails
            // around the visible rows are queued and the saved priority is restored.
            if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                ensureDLVisibleItem(view);
                Process.setThreadPriority(mUIThreadPriority);
            } else {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Does nothing on a null or empty list, and does nothing until the first visible row
            // changes.
            ArrayList<? extends ImageDLItem> dataSource = mQueueItemList;
            if (null != dataSource) {
                if (!dataSource.isEmpty()) {
                    if (mLastVisibleItem != firstVisibleItem) {
                        // FOCUS_DOWN: scrolling towards the list end, FOCUS_UP: towards the list start
                        mScrollDirection = mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN : View.FOCUS_UP;
                        // Bitmaps outside the visible window are released only after the view has
                        // moved more than a screenful from the last clean point; e.g. last clean
                        // 0, first visible 7, 6 visible rows: 7 > 6, so they are released and the
                        // clean point becomes 7.
                        if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                            mLastCleanPos = firstVisibleItem;
                            ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, dataSource);
                        }
                        if (null != mImageDownloader) {
                            // The bound is the first visible row when scrolling toward the end and
                            // one past the last visible row when scrolling toward the start, so it
                            // marks the edge the list is moving away from.
                            mImageDownloader.setBoundPos(mScrollDirection == View.FOCUS_DOWN ? firstVisibleItem : (firstVisibleItem + visibleItemCount),
                                    mScrollDirection);
                        }
                    }
                    mLastVisibleItem = firstVisibleItem;
                }
            }
        }
    };

    /**
     * Queues thumbnail downloads for the visible rows plus a margin in the direction of the last
     * scroll, after calling finish() on the downloader.
     */
    private void ensureDLVisibleItem(AbsListView view) {
        ArrayList<? extends ImageDLItem> data = mQueueItemList;
        if (null != data && !data.isEmpty() && null != mImageDownloader) {
            int front = view.getFirstVisiblePosition();
            int rear = data.size() - 1;

            // spread the remaining request quota around the visible range
            int quota = 150 - (view.getLastVisiblePosition() - front);
            // About 150 rows in total are covered, half the rest on the scroll side; e.g. rows 10
            // to 19 visible: quota = (150 - 9) / 2 = 70.
            quota /= 2;
            mImageDownloader.finish();
            // Toward the end: rows front up to min(last row, lastVisible + quota), e.g. 10 to 89.
            // Otherwise rows go from min(last row, lastVisible) down to max(0, front - quota),
            // e.g. 19 down to 0, so the nearest rows are queued first.
            if (View.FOCUS_DOWN == mScrollDirection) {
                front = front < 0 ? 0 : front;
                rear = (rear > (view.getLastVisiblePosition() + quota)) ? (view.getLastVisiblePosition() + quota) : rear;
                for (int i = front; i <= rear; i++) {
                    mDownloadListener.onTriggerDownload(i);
                }
            } else {
                rear = rear < view.getLastVisiblePosition() ? rear : view.getLastVisiblePosition();
                front = (front - quota) < 0 ? 0 : (front - quota);
                for (int i = rear; i >= front; i--) {
                	mDownloadListener.onTriggerDownload(i);
                }
            }
        }
    }

    /**
     * Needs mListView set; onCreateView sets it before its first call here.
     */
    private void updateListItemUI(){
    	if(mQueueListAdapter != null){
    		mQueueListAdapter.setLayoutRes();
    		mQueueListAdapter.setAlbumDefaultResId(mAlbumFrameResId, mAlbumCoverResId);
    	}
    	mListView.invalidateViews();
    }

    private void setAlbumResId() {
        // App type 0 on a phone uses the action bar drawable for both frame and cover; types 1 and
        // 2 have their own pair, and other types keep ids of 0.
        switch (mAppType) {
            case 0:
                mAlbumFrameResId = mIsMusicPhone ? R.drawable.actionbar : R.drawable.ic_download_queue_music_frame;
                mAlbumCoverResId = mIsMusicPhone ? R.drawable.actionbar : R.drawable.ic_download_queue_music_default;
                break;
            case 1:
                mAlbumFrameResId = R.drawable.ic_download_queue_video_frame;
                mAlbumCoverResId = R.drawable.ic_download_queue_video_default;
                break;
            case 2:
                mAlbumFrameResId = R.drawable.ic_download_queue_photo_frame;
                mAlbumCoverResId = R.drawable.ic_download_queue_photo_default;
                break;
            default:
                break;
        }
    }

    /**
     * Skips the redraw only when the changed range lies wholly before or wholly after the visible
     * rows; e.g. visible rows 10 to 20 with start 0 and length 5: 0 < 10 and 5 < 10, so nothing is
     * redrawn.
     */
    private void updateViews(int start, int length) {
        int fv = mListView.getFirstVisiblePosition();
        int lv = mListView.getLastVisiblePosition();
        // refresh only if the updated range touches the visible rows
        if (!((start < fv && (start + length) < fv) || (start > lv && (start + length) > lv))) {
            mListView.invalidateViews();
        }
    }

    /**
     * An empty queue also clears the paused state and shows the empty-queue wrapper; the wrapper
     * is not hidden here when items exist.
     */
    private void updateViews() {
        if (mQueueItemList.size() == 0) {
        	mResumeAll = false;
            mQueueListAdapter.setResumeAll(mResumeAll);
            showNoQueueItemWrapper(View.VISIBLE);
        }
        mQueueListAdapter.notifyDataSetChanged();
        updateActionBarFunctions();
    }

    /**
     * Null placeholders and items with status 2 keep their status.
     */
    private void setAllQueueItemsStatus(int status) {
        QueueItem item = null;
        Iterator<QueueItem> iter = mQueueItemList.iterator();
        while (iter.hasNext()) {
            item = iter.next();
            if (item != null && 2 != item.status) {
                item.status = status;
            }
        }
    }

    /**
     * Linear search by item id that moves mProcessPos to the match. Before searching, mProcessPos
     * is reset to 0 when unknown (-1) or past the end, so it stays in range even if no item
     * matches.
     */
    private QueueItem findQueueItem(long id) {
        QueueItem item = null;
        int size = mQueueItemList.size();
        if ((-1 == mProcessPos || mProcessPos >= size)) 
        	mProcessPos = 0;
        for (int i = 0; i < size; i++) {
        	item = mQueueItemList.get(i) ;
        	
            if ((null != item) && (id == item.id)) {
                mProcessPos = i;
                break;
            }
            // Cleared each time round so a miss returns null rather than the last item checked.
            item = null;
        }
        return item;
    }

    /**
     * Unrecognised actions come back unchanged, so the receiver's final branch logs them.
     */
    private String getDownloadReceiverAction(String act) {
        String action = act;

        if (act.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_PROGRESS") || act.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS") || act.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS")) {
            action = ACTION_DOWNLOAD_PROGRESS;
        } else if (act.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE") || act.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE") || act.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE")) {
            action = ACTION_DOWNLOAD_COMPLETE;
        } else if (act.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_START") || act.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_START") || act.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_START")) {
            action = ACTION_DOWNLOAD_START;
        } else if (act.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_GET_PAUSED_BY_USER") || act.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_GET_PAUSED_BY_USER") || act.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_GET_PAUSED_BY_USER")) {
            action = ACTION_DOWNLOAD_GET_PAUSED_BY_USER;
        }

        return action;
    }

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the list is null, so every late message is ignored.
            if (mResreleased)
                return;

            switch (msg.what) {
                // Queue size message: grows the list with null placeholders or trims it from the
                // end, releasing each removed bitmap; e.g. 3 items and new size 5 adds two nulls,
                // new size 1 removes the last two. Messages with any other key are ignored.
                case 1: {
                    // queue size changed
                    final int key = msg.arg1;
                    if (key == 6072) {
                        final int newSize = msg.arg2;
                        int diff = newSize - mQueueItemList.size();
                        if (diff != 0) {
                            if (diff > 0) {
                                for (int i = 0; i < diff; i++) {
                                    mQueueItemList.add(null);
                                }
                            } else {
                                QueueItem item = null;
                                for (int i = diff; i < 0; i++) {
                                    item = mQueueItemList.remove(mQueueItemList.size() - 1);
                                    ImageDLItem.cleanBitmap(item);
                                }
                            }
                        }
                        updateViews();
                    }
                }
                    break;
                // Queue items message: copies a batch into positions offset to offset + size - 1,
                // but only if the size message already made room; e.g. with 10 entries, offset 4
                // and 3 items fill positions 4 to 6, while with 6 entries the batch is dropped
                // since 6 < 7.
                case 0: {
                    // queue items fetched
                    final int key = msg.arg1;

                    if (key == 6072) {
                        final int offset = msg.arg2;
                        @SuppressWarnings("unchecked") final ArrayList<QueueItem> objs = (ArrayList<QueueItem>) msg.obj;
                        if (null != objs) {
                            final int objsSize = objs.size();
                            if (mQueueItemList.size() >= (objsSize + offset)) {
                                QueueItem newItem = null;
                                int pos = 0;
                                for (int i = 0; i < objsSize; i++) {
                                    pos = i + offset;
                                    newItem = objs.get(i);
                                    mQueueItemList.set(pos, newItem);
                                    // The first item with status 4 becomes the in-progress
                                    // position if none was known.
                                    if (-1 == mProcessPos && 4 == newItem.status) {
                                        mProcessPos = pos;
                                    }
                                }
                                // Only this batch's range is checked against the visible rows
                                // before redrawing.
                                updateViews(offset, objsSize);
                            }
                        }

                        // Falls back to the first row when no fetched item had status 4.
                        if (-1 == mProcessPos)
                            mProcessPos = 0;
                    }
                }
                    break;
                case ImageDLCallback.MSG_IMAGE_LOADED: {
                    // thumbnail ready
                    int position = msg.arg1;
                    QueueItem item = (QueueItem) msg.obj;
                    // The row may have scrolled away or been removed before the thumbnail arrived,
                    // so the bitmap is applied only to a row that is still visible and in range,
                    // and only if it is not recycled.
                    if (position >= mListView.getFirstVisiblePosition() && position <= mListView.getLastVisiblePosition() && position < mQueueItemList.size()) {
                        if (item.imageThumbnail != null && item.bitmap != null && !item.bitmap.isRecycled()) {
                            item.imageThumbnail.setImageBitmap(item.bitmap);
                        }
                    }
                }
                    break;
                case 6300: {
                    Long cloudPCID = (Long) msg.obj;
                    // The Long from the message is unboxed and compared numerically with the id
                    // read in onStart; any difference restarts the activity.
                    if (mCloudPCId != cloudPCID) {
                        mActivity.restartActivity();
                    }
                }
                    break;
                // Restarts the activity with no check beyond its presence.
                case 6301:
                	if(mActivity != null){
                		mActivity.restartActivity();
                	}
                	break;
                default:
                    break;
            }
        }
    };

    class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The item id defaults to -1 when the extra is missing, which findQueueItem then fails
            // to match.
            final long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1L);
            final String action = getDownloadReceiverAction(intent.getAction());

            Log.e(TAG, "DownloadBroadcastReceiver: Receive download action = " + action + ", id = " + id);
            if (action.equals(ACTION_DOWNLOAD_PROGRESS)) {
                if (mQueueItemList != null) {
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        item.downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0L);
                        // Status 2 also keeps this item out of setAllQueueItemsStatus when pausing
                        // everything.
                        item.status = 2;
                        mListView.invalidateViews();
                    } else {
                        Log.w(TAG, "item = " + item);
                    }
                } else {
                    Log.w(TAG, "mQueueItemList = " + mQueueItemList);
                }

            } else if (action.equals(ACTION_DOWNLOAD_COMPLETE)) {
                int status = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_STATUS", -1);
                Log.i(TAG, "DownloadBroadcastReceiver: status = " + status);
                if (mQueueItemList != null) {
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        // While paused, completion statuses are not written onto the item, so it
                        // keeps the status set by the pause.
                        if (!mResumeAll) {
                            item.status = status;
                        }

                        // Status 8 refetches the whole queue, 16 advances the in-progress position
                        // to the next row, and 4 only redraws.
                        if (status == 8) {
                            startFetchData();
                        } else if (status == 16) {
                            mProcessPos++;
                            mListView.invalidateViews();
                        } else if (status == 4) {
                            mListView.invalidateViews();
                        }
                    } else {
                        Log.w(TAG, "item = " + item);
                    }
                } else {
                    Log.w(TAG, "mQueueItemList = " + mQueueItemList);
                }

            } else if (action.equals(ACTION_DOWNLOAD_START)) {
                // nothing to do on start
            } else if (action.equals(ACTION_DOWNLOAD_GET_PAUSED_BY_USER)) {
                // Reply to the query made in onResume: if the user had not paused, all downloads
                // are resumed; either way the adapter, rows and action buttons follow the new
                // flag.
                boolean isPausedByUser = intent.getBooleanExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", false);
                if (!isPausedByUser) {
                    if (mPinManager != null) {
                        mPinManager.resumeAllDownload();
                    } else
                        Log.e(TAG, "mPinManager is null");
                    mResumeAll = false;
                } else {
                    mResumeAll = true;
                }

                mQueueListAdapter.setResumeAll(mResumeAll);
                mListView.invalidateViews();
                updateActionBarFunctions();

            } else {
                Log.w(TAG, "DownloadBroadcastReceiver: This is an invalid action...");
            }
        }
    }

    /**
     * Upload events; the action names are compared exactly, without the mapping used for
     * downloads.
     */
    class UploadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1L);
            final String action = intent.getAction();

            Log.e(TAG, "UploadBroadcastReceiver: Receive download action = " + action + ", id = " + id);
            if (action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS")) {
                if (mQueueItemList != null) {
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        item.downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0L);
                        item.status = 2;
                        mListView.invalidateViews();
                    }
                }
            } else if (action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE")) {
                boolean result = intent.getBooleanExtra("com.galdador.mvplib.EXTRA_UPLOAD_RESULT", false);
                // Completion carries no item lookup by id; it applies to the item at mProcessPos.
                // Success removes that item; failure gives it status 16 and moves mProcessPos to
                // the next row.
                if (mQueueItemList != null && mProcessPos >= 0 && mQueueItemList.size() > mProcessPos) {
                    QueueItem item = mQueueItemList.get(mProcessPos);
                    if (item != null) {
                        if (result) {
                            mQueueItemList.remove(item);
                            updateViews();
                        } else {
                            item.status = 16;
                            mProcessPos++;
                            mListView.invalidateViews();
                        }
                    }
                }
            } else if (action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START")) {
                // nothing to do on start
            } else {
                Log.e(TAG, "UploadBroadcastReceiver: This is an invalid action...");
            }
        }
    }
}
