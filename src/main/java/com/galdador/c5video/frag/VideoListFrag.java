/*
 * Shows the video library as a list on phones or a grid on tablets, merged from media-store rows
 * and cloud media-table rows, and can switch to browsing containers on a DLNA server.
 * startDataFetcher hands a query to one of two DataFetcher objects, whose parse callbacks fill the
 * per-source lists; sendUpdateNotify then posts MSG_REFRESH_UI so refreshUI rebuilds mAdapterList.
 * mAdapterList is the one list that the adapter, click listeners, thumbnail downloads,
 * multi-select and pin calls index by position. mHandler carries browse steps, thumbnail loads,
 * delete, share and cloud-PC events back to the UI thread. onStart creates the downloader and
 * fetchers that onStop tears down.
 */
package com.galdador.c5video.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5video.R;
import com.galdador.c5video.adapter.VideoGridAdapter;
import com.galdador.c5video.adapter.VideoListAdapter;
import com.galdador.c5video.comm.DataManager;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.ui.component.QuickContextMenu;
import com.galdador.c5video.utility.AccountUtils;
import com.galdador.c5video.utility.ActionBarHandler;
import com.galdador.c5video.utility.DLNAContainerBrowser;
import com.galdador.c5video.utility.DeleteHandler;
import com.galdador.c5video.utility.FragAction;
import com.galdador.c5video.utility.InfoGenerator;
import com.galdador.c5video.utility.MediaStoreAccess;
import com.galdador.c5video.utility.PinHandler;
import com.galdador.c5video.utility.SearchCore;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;
import com.galdador.cloudmediacorelib.utility.DataFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class VideoListFrag extends Fragment implements FragUtils, DataFetcher.DataParser, DataFetcher.UpdateNotifier {
	private static final String TAG = "VideoListFrag";
	/**
	 * What-codes this class posts to mHandler itself; handleMessage also switches on codes
	 * declared elsewhere, such as ImageDLCallback.MSG_IMAGE_LOADED and
	 * VideoDefine.MSG_DELETE_VIDEO_COMPLETE, and on literal codes.
	 */
	private static final int MSG_REFRESH_UI = 0x01;
	private static final int MSG_START_IMAGEDOWNLOADER = 0x02;
	private static final int MSG_REMOVE_INDICATOR = 0x03;
	private static final int MSG_UPDATE_LIST_ITEM = 0x04;
	private static final int MSG_SHARE_SCAN_FINISH = 0x06;
	private static final int MSG_DISMISS_PROGRESS_DIALOG = 0x07;
	private static final int MSG_ERROR_HANDLER = 0x08;

	/**
	 * Row 0 of the DMS popup is the library entry; mOnDmsItemClickListener returns to the
	 * collections view when it is picked instead of browsing a device.
	 */
	private static final int SERVER_LIST_MY_LAB_POS = 0;

	/**
	 * A resource id used only as a View tag key: updateListItemView stores the row position under
	 * it on each status icon, and mCloudIconClickListener reads it back to find the row.
	 */
	private static final int TAG_ITEM_POS = R.id.action_button_back;

	/**
	 * arg1 value of MSG_ERROR_HANDLER that ShareVideoThread sends when more than 1000 local urls
	 * are selected.
	 */
	private static final int ERROR_SHARE_LIMITATION = 0;

	private MainActivity mActivity;
	private Dialog mProgressDialog;
	private PullToRefreshAttacher mPullToRefreshAttacher = null;

	private AbsListView mVideoListView;

	private ActionBarHandler mActionBarHandler = null;
	private BaseAdapter mListitemAdapter = null;
	private ImageDownloader mImageDownloader = null;
	/**
	 * Stamp set by loadDataToAdapter each time the adapter list is rebuilt and registered with
	 * ImageDLCallback.setToken; every callback made by triggerDownload carries the stamp that was
	 * current when it was created.
	 */
	private long mTimeToken;

	/**
	 * Sign-in state last seen; onResume compares it with a fresh check to notice a sign-in or
	 * sign-out made while the fragment was away.
	 */
	private boolean mHasAccount = false;
	/**
	 * Set true by every startDataFetcher call and false by sendUpdateNotify; the browse-done
	 * message runs the empty-content check only while it is false.
	 */
	private boolean mHasDlnaData = false;
	private PinManager mPinManager;
	private PinHandler mPinHandler;
	private DataManager mDataManager;
	private DeleteHandler mDeleteHandler;

	/**
	 * The single list the adapter shows; positions from clicks, messages, the scroll listener and
	 * pin calls all index into it, so its order must match what is on screen.
	 */
	private ImageArrayList<FragItemObj.VideoListItem> mAdapterList = null;
	/**
	 * mDataFetcher_old runs media-store queries and the DLNA fetch; mDataFetcher_new gets the
	 * content resolver and the view type as its filter, which parseCursor reads back as an
	 * Integer.
	 */
	private DataFetcher mDataFetcher_old = null;
	private DataFetcher mDataFetcher_new = null;
	private MediaProvider mMediaProvider = null;
	/**
	 * Each source list is filled by a parse callback for one content type (see getList_source);
	 * loadDataToAdapter copies them into the display lists and then into mAdapterList, local rows
	 * before cloud rows, ahead of sorting.
	 */
	private ArrayList<FragItemObj.VideoListItem> mLocalList_source = new ArrayList<FragItemObj.VideoListItem>();
	private ArrayList<FragItemObj.VideoListItem> mCloudList_source = new ArrayList<FragItemObj.VideoListItem>();
	private ArrayList<FragItemObj.VideoListItem> mLocalList_display = new ArrayList<FragItemObj.VideoListItem>();
	private ArrayList<FragItemObj.VideoListItem> mCloudList_display = new ArrayList<FragItemObj.VideoListItem>();
	private ArrayList<FragItemObj.VideoListItem> mDlnaList = new ArrayList<FragItemObj.VideoListItem>();
	/**
	 * Filled on the ShareVideoThread worker and read on the UI thread by the MSG_SHARE_SCAN_FINISH
	 * case.
	 */
	private ArrayList<Uri> mTempShareToUriList;

	// Popup menu
	private DLNAPopupWindow mDMSPopupWindow;

	// Scroll event, View.FOCUS_DOWN = forward, View.FOCUS_UP = back
	private int mScrollDirection = View.FOCUS_DOWN;
	/**
	 * First visible row at the last onScroll; comparing it with the new first row sets
	 * mScrollDirection.
	 */
	private int mLastVisibleItem = 0;

	// Current container
	private String mCurrentContainerId = null;
	/**
	 * Null means the top level of the library. Otherwise it is a cloud collection id or local
	 * bucket id in the library views, or the container being browsed in the DLNA view; parseCursor
	 * sets it to PHONE_CACHE_ALBUM_ID for the duration of its second cloud query.
	 */
	private String mCurrentContainerName = null;

	// Current view type, 3 = DLNA
	private int mCurrentViewType = VideoDefine.VIEW_TYPE_COLLECTIONS;

	/**
	 * Entry point of the last openVideoPlayer call; message 6001 replays openVideoPlayer with it.
	 */
	private int mEntryPoint = 1;
	/**
	 * Set when message 4011 arrives and cleared whenever a new DLNA browse starts; fetchData
	 * browses again while it is false.
	 */
	private boolean mDlnaBrowseDone = false;

	// Cloud PC
	private long mCloudPCId = -1L;
	/**
	 * Static so the last cloud state outlives this fragment instance; onResume and parseCursor
	 * refresh it, and rows are redrawn when it changes because updateListItemView picks the cloud
	 * icon from it.
	 */
	private static int mIoacState = 2;

	// Current DMS device
	private static String mCurrentUuid = null;
	/**
	 * Static, so the chosen DMS survives recreating the fragment; setActionBar shows the device
	 * title whenever the name is non-null. onDestroy clears the name but leaves mCurrentUuid.
	 */
	private static String mCurrentDmsName = null;

	// Quick Item Click
	private QuickActionPopupWindow mQPopupWindow;
	/**
	 * Runs DLNA share, save and cloud-send actions; cancelling the progress dialog cancels it.
	 */
	private DLNAContextMenuAct mDLNAContextMenuAct = null;
	private QuickContextMenu mContextMenu;
	/**
	 * Row captured by the long-press listener; confirmDelete deletes this row after the dialog is
	 * confirmed.
	 */
	private FragItemObj.VideoListItem mCurrentSelectedItem;

	// Confirm Delete Dialog
	private QuestionDialog mConfirmDeleteDialog;

	/**
	 * String resource id of the action startPreview was called for; message 4012 dispatches on it
	 * when the preview browse returns database ids, with mDetailTitle as the title of the details
	 * dialog.
	 */
	private int mPreviewAction;
	private String mDetailTitle;

	private Menu mMenu = null;

	/**
	 * Lets the delete case of onOptionsItemSelected tell its first pass from the re-entry caused
	 * by performIdentifierAction.
	 */
	private boolean mOpenedDeleteMenu = false;

	// isTablet
	private boolean mIsTablet = false;

	/**
	 * True when the chosen device reports type 1; passed on to DmsListFrag when a container is
	 * opened.
	 */
	private boolean mMSDevice;

	private IDlnaService mDlnaService;
	private DLNAContainerBrowser mDLNAContainerBrowser;

	private CcdiClient mCcdiClient;
	private DBManager mDBManager;
	/**
	 * Thread priority of the UI thread captured in onCreate; the scroll listener restores it when
	 * scrolling stops.
	 */
	private int mUIThreadPriority;

	private View mBannerView;
	private ActionBar mActionBar;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The cast means the fragment only works inside MainActivity. Multi-select is reset here,
	 * before any view exists, so a reattached fragment starts with no selection left over.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
		mActionBarHandler = mActivity.getActionBarHandler();
		mActionBar = mActivity.getSupportActionBar();

		// reset multi select flag
		if (mActionBarHandler != null) {
			mActionBarHandler.leaveMultiSelect(true);
		}

		mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
	}

	/**
	 * Builds the helpers that live for the whole fragment: the lists, the media provider, the grid
	 * or list adapter over mAdapterList, the DLNA browser, pin helpers and DataManager, several of
	 * them handed mHandler. getIntent runs first so container id and name from the arguments are
	 * in place before any fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		L.d(TAG);
		getIntent();

		mIsTablet = MainActivity.sIsTablet;
		mCcdiClient = mActivity.getCcdiClient();
		mAdapterList = new ImageArrayList<FragItemObj.VideoListItem>();
		mLocalList_source = new ArrayList<FragItemObj.VideoListItem>();
		mCloudList_source = new ArrayList<FragItemObj.VideoListItem>();
		mLocalList_display = new ArrayList<FragItemObj.VideoListItem>();
		mCloudList_display = new ArrayList<FragItemObj.VideoListItem>();
		mDlnaList = new ArrayList<FragItemObj.VideoListItem>();
		mTempShareToUriList = new ArrayList<Uri>();
		mMediaProvider = new MediaProvider(mCcdiClient, mActivity.getContentResolver());

		// The adapter kind must match the layout chosen in onCreateView: grid for tablets, list
		// otherwise.
		if (mIsTablet) {
			mListitemAdapter = new VideoGridAdapter(mActivity, this, mAdapterList);
		} else {
			mListitemAdapter = new VideoListAdapter(mActivity, this, mAdapterList);
		}

		mDBManager = new DBManager(mActivity.getApplicationContext());
		mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);

		mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
		mPinManager = new PinManager(mActivity);
		mPinHandler = new PinHandler(mActivity);
		mDataManager = new DataManager(mActivity, mHandler);
		mContextMenu = new QuickContextMenu(mActivity, mQuickItemClickListener);

		mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		// Initial sign-in state; onResume compares against it.
		mHasAccount = Sys.isSignedInAcerCloud(mActivity);
	}

	/**
	 * Only the collections and all-videos types are accepted; any other value, the DLNA type
	 * included, is ignored, as is a switch to the current type, so no refetch happens. Otherwise
	 * the cached lists and the open container are dropped and the library title restored before
	 * fetchData(true) queries afresh.
	 */
	public void changeViewType(int newViewType) {
		switch (newViewType) {
		case VideoDefine.VIEW_TYPE_COLLECTIONS:
		case VideoDefine.VIEW_TYPE_ALLVIDEOS:
			if (mCurrentViewType != newViewType) {
				mCurrentViewType = newViewType;

				clearCacheList();
				mCurrentContainerId = null;
				mCurrentContainerName = null;
				mActionBarHandler.setTitle(R.string.my_library);
				mActionBarHandler.setDrawerEnable(true);
				mActionBarHandler.setSpinnerEnable(false);
				fetchData(true);
			}
			break;
		}
	}

	/**
	 * Inflates the grid or list layout, wires the banner close button and creates the progress
	 * dialog; the broadcast receiver registered here is unregistered in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = null;

		if (mIsTablet) {
			view = inflater.inflate(R.layout.frag_video_grid, container, false);
		} else {
			view = inflater.inflate(R.layout.frag_video_list, container, false);
		}

		mBannerView = view.findViewById(R.id.banner);
		if (mBannerView != null) {
			mBannerView.findViewById(R.id.banner_btn_cancel).setVisibility(View.GONE);
			RelativeLayout closeButton = (RelativeLayout) mBannerView.findViewById(R.id.banner_btn_cancel_layout);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing stores the announcement stage current at that moment; message
						// 1011 shows the banner again only when a higher stage is stored.
						int userReadStage = PreferencesManager.getInt(mActivity,
								"key_termination_announce_stage", 0);
						PreferencesManager.putInt(mActivity, "key_user_already_closed_notice", userReadStage);
						mBannerView.setVisibility(View.GONE);
					}
				});
			} else {
				Log.d(TAG, "onCreateView# closeButton of banner view is null");
			}
		}

		// Cancelling the dialog stops a pending DLNA preview browse and context-menu action, so a
		// back press can abort those waits.
		mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (mDLNAContainerBrowser != null) {
					mDLNAContainerBrowser.stopPreview();
					mDLNAContainerBrowser.onPreviewFinish();
				}
				if (mDLNAContextMenuAct != null) {
					mDLNAContextMenuAct.cancel();
				}
			}
		});

		registerMyReceiver();
		return view;
	}

	/**
	 * The list view is found through the activity, so the fragment view must already be attached.
	 * Normal-mode click listeners are installed here; multi-select swaps them and
	 * leaveMultiSelectMode restores them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		if (mIsTablet) {
			mVideoListView = (GridView) mActivity.findViewById(R.id.album_grid_view);
			((GridView) mVideoListView).setAdapter(mListitemAdapter);
		} else {
			mVideoListView = (ListView) mActivity.findViewById(R.id.id_albumListView);
			((ListView) mVideoListView).setAdapter(mListitemAdapter);
		}

		mVideoListView.setOnItemClickListener(mGridItemClickListener);
		mVideoListView.setOnScrollListener(mListOnScrollListener);
		mVideoListView.setOnItemLongClickListener(mGridItemLongClickListener);

		addPullToRefreshView();
	}

	/**
	 * Creates the image downloader and both data fetchers fresh on each start because onStop
	 * finalizes the downloader and stops the fetchers. The cloud PC id comes back from
	 * attachFragInfo, which also gets mHandler.
	 */
	@Override
	public void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();

		if (mActionBarHandler != null) {
			mActionBarHandler.setOnTitleClickListener(mTitleClickListener);
			mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
			mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
		}

		mDataManager.onStart();
		mImageDownloader = new ImageDownloader(mActivity, true, 1, 0, 5);
		mImageDownloader.setCcdiClient(mCcdiClient);

		// The popup may survive from an earlier start and would otherwise keep the finalized
		// downloader.
		if (mDMSPopupWindow != null) {
			mDMSPopupWindow.setImageDownload(mImageDownloader);
		}
		mDeleteHandler = new DeleteHandler(mActivity, mDataManager, mHandler, mPinManager);

		mDataFetcher_old = new DataFetcher(this, mMediaProvider, mDBManager);
		mDataFetcher_new = new DataFetcher(this, mMediaProvider, mDBManager, mActivity.getContentResolver());
		mCloudPCId = attachFragInfo(mActivity, mHandler);
	}

	/**
	 * Leaving multi-select here means a paused screen never comes back with a stale selection.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelectMode();
		}

		super.onPause();
	}

	/**
	 * Notices sign-in or sign-out made elsewhere: if changed, drawer item 1 is clicked again, the
	 * view resets to top-level collections, caches are cleared and a DB sync starts on sign-in.
	 * Then the banner is set, a changed cloud PC clears cloud rows, fetchData(true) reloads, and
	 * rows are redrawn only if the cloud state changed.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		MainActivity.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

		// *** Check Acer Cloud ID *** //
		boolean hasAccount = Sys.isSignedInAcerCloud(mActivity);
		if (hasAccount != mHasAccount) {
			Log.i(TAG, "sign in/out in ap hasAccount = " + hasAccount + " mHasAccount = " + mHasAccount);
			ListView list = mActionBarHandler.getDrawerListView();
			if (list != null) {
				// reselect drawer item 1
				list.performItemClick(list.getAdapter().getView(1, null, null), 1, list
						.getAdapter().getItemId(1));
			}

			mCurrentViewType = VideoDefine.VIEW_TYPE_COLLECTIONS;
			mCurrentContainerId = null;
			mCurrentContainerName = null;
			clearCacheList();

			// A DB sync is started only for a sign-in; a sign-out just falls through to the reload
			// below.
			if (!mHasAccount && hasAccount) { // if(sign in) => Do DB sync
				Sys.startCloudMediaDbSync(mActivity);
			}
		}

		mHasAccount = hasAccount;
		// *** Check Acer Cloud ID *** //
		FragComponent.setTopFragment(this);

		setActionBar();

		if (!mHasAccount) {
			mActivity.showBanner(mBannerView, 1);
		} else {
			mActivity.hideBanner(mBannerView);
		}

		mImageDownloader.finish();

		// A different cloud PC makes the cached cloud rows stale, so they are dropped before the
		// reload.
		if (mActivity.checkCloudPcIdChange()) {
			Log.d(TAG, "onResume() Set mCloudList_source.clear()");

			// If new cloud pc, clear cloud data
			if (mCloudList_source != null) {
				mCloudList_source.clear();
			}

			mCloudPCId = mActivity.getCloudPCId();
		}

		fetchData(true);

		// The old state is kept so a change can be detected and the cloud icons redrawn.
		int ioacState = mIoacState;
		mIoacState = mActivity.getCloudState();
		if (ioacState != mIoacState) {
			mVideoListView.invalidateViews();
		}
	}

	/**
	 * Pending messages are removed first so no queued refresh or browse step runs against stopped
	 * fetchers. The synchronized(TAG) block matches the one in triggerDownload and
	 * MSG_IMAGE_LOADED, so the downloader is not nulled in the middle of a thumbnail request made
	 * under that lock.
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");

		synchronized (TAG) {
			removeAllHandlerMsg();

			mDataFetcher_old.stopTask();
			mDataFetcher_new.stopTask();

			mPinManager.clearDownloadingItem();

			if (mImageDownloader != null) {
				mImageDownloader.finalize();
				mImageDownloader = null;
			}
		}

		mDataManager.onStop();

		detachFragInfo(mActivity, mHandler);
		super.onStop();
	}

	/**
	 * mHandler is nulled inside the lock; handleMessage checks the field and drops anything that
	 * arrives afterwards. The lists are cleared and nulled, which parseData, loadDataToAdapter and
	 * finishDelete test for. The static DLNA search params are reset so a later screen does not
	 * inherit this device.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");

		mDataManager.onDestroy();

		synchronized (this) {
			mHandler = null;

			if (mMediaProvider != null) {
				mMediaProvider = null;
			}

			if (mLocalList_source != null) {
				mLocalList_source.clear();
				mLocalList_source = null;
			}
			if (mCloudList_source != null) {
				mCloudList_source.clear();
				mCloudList_source = null;
			}

			if (mLocalList_display != null) {
				mLocalList_display.clear();
				mLocalList_display = null;
			}
			if (mCloudList_display != null) {
				mCloudList_display.clear();
				mCloudList_display = null;
			}
			if (mDlnaList != null) {
				mDlnaList.clear();
				mDlnaList = null;
			}
			if (mAdapterList != null) {
				mAdapterList.clear();
				mAdapterList = null;
			}

			if (mDBManager != null) {
				mDBManager = null;
			}

			if (mDLNAContextMenuAct != null) {
				mDLNAContextMenuAct.finalize();
				mDLNAContextMenuAct = null;
			}

			if (mCurrentDmsName != null) {
				mCurrentDmsName = null;
			}

			DLNASearchParam.DEVICE_ID = null;
			DLNASearchParam.DEVICE_NAME = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		unregisterMyReceiver();
		super.onDestroyView();
	}

	/**
	 * Only RESULT_OK with extras counts, whatever the request code: the player reports one deleted
	 * url, which is wrapped as a one-item list and handed to finishDelete with the single-video
	 * success message, as DeleteHandler's completion would be.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data != null && data.getExtras() != null) {
				String deletedURL = data.getExtras().getString("com.galdador.c5video.extra.PLAYER_DELETEDURL");
				Log.d(TAG, "onActivityResult() deletedURL = " + deletedURL);

				ArrayList<FragItemObj.BaseListItem> deletedItemList = new ArrayList<FragItemObj.BaseListItem>();
				FragItemObj.BaseListItem deletedItem = new FragItemObj.BaseListItem();
				deletedItem.url = deletedURL;
				deletedItemList.add(deletedItem);
				finishDelete(deletedItemList, R.string.message_video_deleted_successful);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the fragment arguments rather than an Intent; without arguments both fields stay null,
	 * meaning the top level.
	 */
	private void getIntent() {
		Bundle extras = getArguments();
		if (extras != null) {
			mCurrentContainerId = extras.getString("com.galdador.c5video.extra.EXTRA_CONTAINER_ID");
			mCurrentContainerName = extras.getString("com.galdador.c5video.extra.EXTRA_CONTAINER_NAME");
			L.i(TAG, "container id: " + mCurrentContainerId + ", container name: " + mCurrentContainerName);
		}
	}

	/**
	 * With an account, forceRefreshUi true queries the local cloud table at once, while false
	 * starts a cloud DB sync (only when checkNoSyncModeAndShowDialog returns false) and just shows
	 * the loading indicator. Without an account the media store is queried. Example: signed in,
	 * collections, Refresh menu gives clearCacheList then fetchData(false), so a sync and spinner
	 * but no query.
	 */
	private void fetchData(boolean forceRefreshUi) {
		switch (mCurrentViewType) {
		case VideoDefine.VIEW_TYPE_COLLECTIONS:
			if (mHasAccount) {
				if (forceRefreshUi) {
					startDataFetcher(VideoDefine.CONTENT_TYPE_CLOUD, mCurrentViewType, mCurrentContainerId, null, 0);
				} else {
					if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)) {
						Sys.startCloudMediaDbSync(mActivity);

						if (mActionBarHandler != null) {
							mActionBarHandler.setLoadingVisible(true);
						}
					}
				}
			} else {
				// Here the container id, when set, is a media-store bucket id.
				startDataFetcher(VideoDefine.CONTENT_TYPE_LOCAL, mCurrentViewType, mCurrentContainerId, null, 0);
			}
			break;

		case VideoDefine.VIEW_TYPE_ALLVIDEOS:
			if (mHasAccount) {
				if (forceRefreshUi) {
					// All-videos ignores any open container and lists every item.
					startDataFetcher(VideoDefine.CONTENT_TYPE_CLOUD, mCurrentViewType, null, null, 0);
				} else {
					if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)) {
						Sys.startCloudMediaDbSync(mActivity);

						if (mActionBarHandler != null) {
							mActionBarHandler.setLoadingVisible(true);
						}
					}
				}
			} else {
				startDataFetcher(VideoDefine.CONTENT_TYPE_LOCAL, mCurrentViewType, null, null, 0);
			}
			break;

		case VideoDefine.VIEW_TYPE_DLNA:
			Log.d(TAG, "Reload dlna data");
			// DLNA browses again from the device's root container ("0" or "15") only when the list
			// is empty or the last browse has not finished. Otherwise the cached list is shown with
			// action 204.
			if (mDlnaList.isEmpty() || !mDlnaBrowseDone) {
				if (mCurrentUuid != null) {
					mDLNAContainerBrowser.prepareBrowse(mCurrentUuid, mCurrentContainerId);
				}
			} else {
				sendRefreshAlbumListMsg(MSG_REFRESH_UI, 204L);
			}
			break;
		}
	}

	/**
	 * The option menu is only rebuilt outside multi-select, so the selection actions set by
	 * updateActionFunctions are kept while selecting.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mActionBarHandler != null && !mActionBarHandler.isMultiSelect()) {
			mActionBarHandler.prepareOptionMenu(mCurrentViewType);
			updateDeleteStringResource();
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * mMenu is kept for onOptionsItemSelected and MainActivity.refreshMenu; nothing is built when
	 * there is no ActionBarHandler.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mActionBarHandler != null) {
			mMenu = menu;
			mActionBarHandler.setMenu(mMenu);
			mActionBarHandler.createActionMenu();
			updateActionFunctions();
			super.onCreateOptionsMenu(menu, inflater);

			if (mActivity != null && menu != null) {
				mActivity.setPlayToMenuItem(menu.findItem(VideoDefine.MENU_ITEM_PLAY_TO));
			}
			
			mPinManager.getQueueSize();
		}
	}

	/**
	 * Cases that return true consume the item; home, delete, download queue and unknown ids break
	 * out and also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mMenu.close();
		switch (item.getItemId()) {
		case android.R.id.home:
			mActivity.onBackPressed();
			break;

		case 0:
			enterMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_SIGN_IN:
			AccountUtils.login(mActivity, MainActivity.REQUEST_CODE_CCM_SIGN_IN, 0);
			return true;

		// Show and hide share one toggle. The DLNA list has no offline filter, so only the library
		// views are fetched again.
		case VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT:
		case VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT:
			MainActivity.sHideOnlineContent = !MainActivity.sHideOnlineContent;
			if (mCurrentViewType != VideoDefine.VIEW_TYPE_DLNA) { // Not DLNA
				fetchData(true);
			}
			return true;

		case VideoDefine.MENU_ITEM_SETTINGS:
			Intent addAlbumIntent = new Intent();
			addAlbumIntent.setClass(mActivity, SettingsDashboardActivity.class);
			mActivity.startActivityForResult(addAlbumIntent, MainActivity.REQUEST_CODE_SETTINGS_ACTIVITY);
			return true;

		case VideoDefine.MENU_ITEM_REFRESH:
			// A DLNA refresh hides the list, drops every cached row and restarts the browse at the
			// current container; refreshUI makes the list visible again.
			if (mCurrentViewType == VideoDefine.VIEW_TYPE_DLNA) {
				mVideoListView.setVisibility(View.INVISIBLE);
				mAdapterList.clear();
				mDlnaList.clear();
				mDlnaBrowseDone = false;
				mDLNAContainerBrowser.finish();
				mDLNAContainerBrowser.prepareBrowse(mCurrentUuid, mCurrentContainerId);
				mActionBarHandler.setLoadingVisible(true);
			} else {
				// Library refresh goes through fetchData(false), which syncs the cloud DB rather
				// than querying the cached table.
				clearCacheList();
				fetchData(false);
			}
			return true;

		case VideoDefine.MENU_ITEM_SHARE:
			// Library rows can be shared directly; DLNA rows first need a preview browse, whose
			// ids come back in message 4012.
			if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
				prepareShareTo();
			} else {
				preparePreview(R.string.quick_item_share);
			}
			leaveMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_CONFIRM_DELETE:
			prepareDelete();
			leaveMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_DETAILS:
			FragItemObj.VideoListItem selectedItem = (FragItemObj.VideoListItem) mActionBarHandler.getFirstSelectedItem();
			if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
				showDetailDialog(selectedItem);
			} else {
				String[] cntId = new String[1];
				cntId[0] = selectedItem.objectId;
				startPreview(R.string.menu_view_details, cntId);
				mDetailTitle = selectedItem.title;
			}
			leaveMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_SLIDESHOW:
			// Stays true unless openVideoPlayer returns false, for example when the selected cloud
			// video must download first, so the selection is kept.
			boolean leaveMultiSelect = true;

			if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
				leaveMultiSelect = openVideoPlayer(0, mActionBarHandler.getFirstSelectedItem().source, 0);
			} else {
				preparePreview(R.string.quick_item_play);
			}

			if (leaveMultiSelect) {
				leaveMultiSelectMode();
			}

			return true;

		case VideoDefine.MENU_ITEM_SAVE_FROM:
			preparePreview(R.string.quick_item_save);
			return true;

		case VideoDefine.MENU_ITEM_DELETE:
			// Before API 14 the first tap opens the delete submenu by performing its own item,
			// which re-enters this case; the flag makes that second pass reset itself instead of
			// repeating.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !mOpenedDeleteMenu) { // only for API level < 14
				mOpenedDeleteMenu = true;
				SubMenu subMenu = mMenu.findItem(VideoDefine.MENU_ITEM_DELETE).getSubMenu();
				mMenu.performIdentifierAction(subMenu.getItem().getItemId(), 0);
			} else {
				mOpenedDeleteMenu = false;
			}
			break;

		case VideoDefine.MENU_ITEM_DOWNLOAD:
			mPinHandler.pinItems(mCurrentContainerId, mAdapterList, true);
			mVideoListView.invalidateViews();
			leaveMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_REMOVE_CACHE:
			ArrayList<FragItemObj.BaseListItem> selectedItems = mActionBarHandler.getSelectedItems();
			// The count from pinItems decides the cleanup: when at least one item changed and
			// online content is hidden, each selected item is removed by objectId from
			// mCloudList_source and refreshUI(201) rebuilds the list without it. Example: 3
			// selected, 2 matched in the cloud list, so those 2 rows vanish.
			int accessCount = mPinHandler.pinItems(mCurrentContainerId, mAdapterList, false);

			if (accessCount > 0 && mCloudList_source != null && MainActivity.sHideOnlineContent) {
				for (FragItemObj.BaseListItem selItem : selectedItems) {
					if (selItem != null) {
						int listSize = mCloudList_source.size();
						for (int i = 0; i < listSize; i++) {
							FragItemObj.VideoListItem cacheItem = mCloudList_source.get(i);
							if (cacheItem != null && cacheItem.objectId != null
									&& cacheItem.objectId.equals(selItem.objectId)) {
								mCloudList_source.remove(i);
								break;
							}
						}
					}
				}

				refreshUI(201L);
			}

			mVideoListView.invalidateViews();
			leaveMultiSelectMode();
			return true;

		case VideoDefine.MENU_ITEM_SELECT_ITEM:
			// Unlike enterMultiSelectMode, this path keeps the current rows and does not queue a
			// rebuild.
			mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect();
			updateActionFunctions();
			mVideoListView.setOnItemClickListener(mGridMultiSelectClickListener);
			mVideoListView.setOnItemLongClickListener(null);
			updateActionFunctions();
			notifyAdapterChange();

			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.clearRefreshableViews();
			}
			return true;

		case VideoDefine.MENU_ITEM_SEARCH:
			// With no search screen open one is launched; otherwise onBackPressed is used instead
			// of opening a second one.
			SearchCore.sClearCache = true;
			if (MainActivity.sSearchCount == 0) {
				mActivity.launchSearchFrag(null);
			} else {
				mActivity.onBackPressed();
			}
			return true;

		case VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE:
			mActivity.enterTransmissionActivity();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * False when there is no ActionBarHandler, which makes checkAndPinVideo refuse to pin.
	 */
	private boolean checkFreeSpace() {
		if (mActionBarHandler == null) {
			return false;
		} else {
			return mActionBarHandler.checkSDFreeSpaceEnough();
		}
	}

	/**
	 * True as soon as one row is checked but not pinned; checked != pinned with checked true is
	 * the same test as checked && !pinned.
	 */
	private boolean isIncludeNeedToPinItems(){
		boolean result = false;
		int size = mAdapterList.size();
		
		for(int i = 0 ; i < size; i++){
			FragItemObj.VideoListItem item = mAdapterList.get(i);
			if(item != null){
				if(item.checked != item.pinned && item.checked){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Signed-in users get the all-devices delete label, others the this-device label.
	 */
	private void updateDeleteStringResource() {
		if (mHasAccount) {
			mActionBarHandler.setDeleteStringResource(R.string.menu_delete_from_all_devices);
		} else {
			mActionBarHandler.setDeleteStringResource(R.string.menu_delete_from_this_device);
		}
	}

	/**
	 * Shows the progress dialog, leaves multi-select and records the action; the browse answer
	 * arrives as message 4012, which runs the action recorded here and dismisses the dialog.
	 */
	private void startPreview(int previewAction, String[] cntId) {
		if (mProgressDialog != null && mProgressDialog.isShowing() == false) {
			mProgressDialog.show();
		}

		if (mActionBarHandler.isMultiSelect()) {
			leaveMultiSelectMode();
		}

		mPreviewAction = previewAction;
		mDLNAContainerBrowser.preparePreviewBrowse(mCurrentUuid, cntId, "MediaType_Video");
	}

	/**
	 * Public for the adapters; false while there is no ActionBarHandler.
	 */
	public boolean isMultiSelect() {
		if (mActionBarHandler == null) {
			return false;
		} else {
			return mActionBarHandler.isMultiSelect();
		}
	}

	/**
	 * Shared by the long-press context menu and the select-all popup. Outside multi-select the row
	 * comes from the context menu's stored position, not the callback argument. Library rows are
	 * acted on directly; DLNA rows go through startPreview so the action runs when message 4012
	 * returns.
	 */
	private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		// Quick item call back
		@Override
		public void onClick(View view, int id, int position) {

			mContextMenu.dismiss();

			if (mQPopupWindow != null) {
				mQPopupWindow.dismiss();
			}

			if (mActionBarHandler != null) {
				if (!mActionBarHandler.isMultiSelect()) {
					position = mContextMenu.getPosition();
				}
			} else {
				return;
			}

			if (mAdapterList == null || mAdapterList.size() <= 0) {
				return;
			}

			// The row is also looked up for select-all and deselect-all, so an empty list stops
			// those too.
			FragItemObj.VideoListItem item = mAdapterList.get(position);
			
			if (item == null) {
				Log.w(TAG, "mQuickItemClickListener : VideoAlbumListItem is null, position = " + position);
				return;
			}

			switch (id) {
			case R.string.menu_view_details:
				if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
					showDetailDialog(item);
				} else {
					String[] ids = new String[1];
					ids[0] = item.objectId;
					startPreview(R.string.menu_view_details, ids);
					mDetailTitle = item.title;
				}
				break;

			case R.string.quick_item_play:
				if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
					openVideoPlayer(position, item.source, 2);
				} else {
					String[] ids = new String[1];
					ids[0] = item.objectId;
					startPreview(R.string.quick_item_play, ids);
				}
				break;

			case R.string.quick_item_save:
				String[] ids = new String[1];
				ids[0] = item.objectId;
				startPreview(R.string.quick_item_save, ids);
				break;

			case R.string.quick_item_share:

				if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
					// Signed in: each video uses its local copy path when status is 8, else its
					// cloud url. Example: a collection of 3 where 2 have status 8 gives
					// successCount 2, isOffline false, so the network check below runs before
					// sending.
					if (mHasAccount) {
						long fileSize = 0L;
						ArrayList<String> urlList = new ArrayList<String>();
						ArrayList<String> titleList = new ArrayList<String>();
						boolean isOffline = false;
						ArrayList<Boolean> isOfflineList = new ArrayList<Boolean>();
						FragItemObj.VideoListItem vitem;
						boolean replaceOfflinePath = false;
						int successCount = 0;

						if (item.isContainer) {
							ArrayList<String> collectionIds = new ArrayList<String>();
							collectionIds.add(item.collectionId);

							ArrayList<FragItemObj.VideoListItem> list = mDataManager.getCollectionItems(
									item.source, collectionIds);

							for (int i = 0; i < list.size(); i++) {
								vitem = list.get(i);
								replaceOfflinePath = vitem.status == 8;

								urlList.add(replaceOfflinePath ? vitem.localCopyPath : vitem.url);
								titleList.add(vitem.title);
								isOfflineList.add(replaceOfflinePath);
								fileSize += vitem.size;

								if (replaceOfflinePath == true) {
									successCount++;
								}
							}

							// A collection counts as offline only when every member has status 8;
							// an empty collection gives 0 == 0 and counts as offline.
							isOffline = successCount == list.size();
						} else {
							replaceOfflinePath = item.status == 8;

							String path = replaceOfflinePath ? item.localCopyPath : item.url;
							String title = item.videoFile;
							isOffline = replaceOfflinePath;

							urlList.add(path);
							titleList.add(title);
							isOfflineList.add(replaceOfflinePath);
							fileSize += item.size;
						}

						// When every file is local no network is needed, so the check is skipped.
						if (isOffline) {
							mDLNAContextMenuAct.startCloudSend(urlList.toArray(new String[urlList.size()]),
									titleList.toArray(new String[titleList.size()]),
									mDataManager.toPrimitiveArray(isOfflineList), fileSize,
									1);
						} 
						else {
							// for the file is not downloaded, check network before sending
							if (mActivity.checkNetworkAndIOAC(position,
									6, null)) {

								mDLNAContextMenuAct.startCloudSend(urlList.toArray(new String[urlList.size()]),
										titleList.toArray(new String[titleList.size()]),
										mDataManager.toPrimitiveArray(isOfflineList), fileSize,
										1);
							}
						}
					} else {
						// Phone share 
						MediaScannerConnection.scanFile(mActivity, new String[] { item.url }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										Intent i = new Intent(Intent.ACTION_SEND);
										i.setType("video/*");
										i.putExtra(Intent.EXTRA_STREAM, uri);
										i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										mActivity.startActivity(Intent.createChooser(
												i,
												mActivity.getString(R.string.menu_text_share)));
									}
								});
					}
				} else {
					String[] shareIds = new String[1];
					shareIds[0] = item.objectId;
					startPreview(R.string.quick_item_share, shareIds);
				}
				break;

			case R.string.menu_delete_from_all_devices:
			case R.string.menu_delete_from_this_device:
				if (mActivity != null) {
					// Confirming calls confirmDelete, which deletes mCurrentSelectedItem set by
					// the long press.
					mActivity.showDeleteDialog(mActivity, mConfirmDeleteDialog, mConfirmDeleteListener,
							mCancelListener);
				}
				break;

			case R.string.menu_download:
			case R.string.menu_remove_cache:
				// The flag is true for remove-cache, and pinSingleItem gets !item.pinned, so the
				// call toggles the pin. Example: a pinned row from remove-cache passes false; a
				// positive count with online content hidden drops that row from the cloud list.
				boolean isPin = id == R.string.menu_remove_cache;
				
				int accessCount =
						mPinHandler.pinSingleItem(mCurrentContainerId, mAdapterList, item,
								position, !item.pinned);
				// Drop the removed item from the cloud list when online content is hidden
				if(accessCount >= 0 && isPin && accessCount > 0){
					// Removing the cache while online content is hidden drops the item from the
					// cloud rows, as in the MENU_ITEM_REMOVE_CACHE case.
					if(item != null && MainActivity.sHideOnlineContent && mCloudList_source != null){
						int listSize = mCloudList_source.size();
						for (int i = 0; i < listSize; i++) {
							FragItemObj.VideoListItem cacheItem = mCloudList_source.get(i);
							if (cacheItem != null && cacheItem.objectId != null
									&& cacheItem.objectId.equals(item.objectId)) {
								mCloudList_source.remove(i);
								break;
							}
						}

						refreshUI(201L);
					}
				}
				
				mVideoListView.invalidateViews();
				break;

			// The popup ids equal their string ids, so select-all and deselect-all land here and
			// refresh the menu and checkboxes.
			case R.string.select_all:
				mActionBarHandler.selectAll();
				updateActionFunctions();
				notifyAdapterChange();
				break;

			case R.string.deselect_all:
				mActionBarHandler.deselectAll();
				updateActionFunctions();
				notifyAdapterChange();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Returns false in multi-select so a long press is not consumed; otherwise the row is
	 * remembered for confirmDelete and the context menu is shown at it.
	 */
	private final AdapterView.OnItemLongClickListener mGridItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long arg3) {
			if (mActionBarHandler.isMultiSelect()) {
				return false;
			}

			mCurrentSelectedItem = mAdapterList.get(pos);
			mContextMenu.show(view, pos, mCurrentSelectedItem);
			return true;
		}
	};

	/**
	 * onScroll tracks direction and frees bitmaps outside the visible window once the first row
	 * has moved more than a page from the last cleanup. Example: 10 rows visible, last cleanup at
	 * 0, first row moves to 11, and 11 > 10 triggers a cleanup there. While moving, the UI thread
	 * runs at display priority; at idle the saved priority returns and nearby thumbnails are
	 * requested.
	 */
	private final AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
		private int mLastCleanPos = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

			if (mLastVisibleItem != firstVisibleItem) {
				mScrollDirection = (mLastVisibleItem < firstVisibleItem) ? View.FOCUS_DOWN : View.FOCUS_UP;

				// Only clear out bound after scroll more than one page
				if ((Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount)) {

					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
				}
			}

			mLastVisibleItem = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				ensureDLVisibleItem(view);
				android.os.Process.setThreadPriority(mUIThreadPriority);
			} else {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			}
		}

		// Requests thumbnails for the visible rows plus rows on the side the list is moving
		// toward, about 150 rows in all. Example: rows 40 to 49 visible in 500, temp = (150 - 9) /
		// 2 = 70; scrolling down requests 40 to 119, scrolling up requests 49 down to 0.
		private void ensureDLVisibleItem(AbsListView view) {
			if (mAdapterList != null && !mAdapterList.isEmpty() && mImageDownloader != null) {
				mImageDownloader.finish();
				final int MAX_COUNT = 150;

				int front = view.getFirstVisiblePosition();
				int rear = view.getLastVisiblePosition();
				int lastPos = mAdapterList.size() - 1;
				int temp = (MAX_COUNT - (rear - front)) / 2;

				if (mScrollDirection == View.FOCUS_DOWN) {
					front = front < 0 ? 0 : front;
					rear = (rear + temp) > lastPos ? lastPos : rear + temp;

					for (int i = front; i <= rear; i++) {
						triggerDownload(i);
					}
				} else {
					rear = rear >= lastPos ? lastPos : rear;
					front = front - temp < 0 ? 0 : front - temp;
					for (int i = rear; i >= front; i--) {
						triggerDownload(i);
					}
				}
			}
		}
	};

	/**
	 * In the library views a container opens in place (lists cleared, refetched, title set) and a
	 * video plays the whole list from the tapped row with entry point 1. In the DLNA view any row
	 * opens DmsListFrag with the container, device id, device name and device type.
	 */
	public AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			FragItemObj.VideoListItem item = mAdapterList.get(pos);

			if (item != null) {

				if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
					if (!mActionBarHandler.isMultiSelect()) {

						if (item.isContainer) {
							mCurrentContainerId = item.collectionId;
							mCurrentContainerName = item.album;
							clearCacheList();
							fetchData(true);
							mActionBarHandler.setTitle(item.album);
							checkIsEnteringContainerToDisableDrawer();
							mActionBarHandler.setSpinnerEnable(false);
						} else {
							openVideoPlayer(pos, item.source, 1);
						}
					}
				} else {
					Bundle args = new Bundle();
					Fragment frag = new DmsListFrag();
					args.putString("intent_sel_container_id", item.objectId);
					args.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentUuid);
					args.putString("intent_album_name", mCurrentDmsName);
					args.putBoolean("com.galdador.c5video.extra.IS_MS_DEVICE", mMSDevice);
					frag.setArguments(args);

					FragComponent.switchFragment(R.id.details, mActivity
							.getSupportFragmentManager(), frag, true);
				}
			}
		}
	};

	/**
	 * The row comes from the tag set in updateListItemView; tapping the cloud icon passes true to
	 * pinSingleItem and the wait or progress icons pass false.
	 */
	private final View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(TAG_ITEM_POS);
			FragItemObj.VideoListItem item = mAdapterList.get(position);
			mPinHandler.pinSingleItem(mCurrentContainerId, mCloudList_display, item, position, v.getId() == R.id.image_item_cloud);
			mVideoListView.invalidateViews();
		}
	};

	private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDMSPopupWindow.isShowing() == false) {
				mDMSPopupWindow.show(v);
			}
		}
	};

	private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			leaveMultiSelectMode();
		}
	};

	/**
	 * Builds a new popup on each tap, offering deselect-all when everything is selected and
	 * select-all otherwise; the item id equals the string id so mQuickItemClickListener can switch
	 * on it.
	 */
	private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mQPopupWindow = new QuickActionPopupWindow(v);
			mQPopupWindow.setAnimStyle(6);

			if (mActionBarHandler.isSelectAll()) {
				mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all,
						R.string.deselect_all));
			} else {
				mQPopupWindow.addActionItem(createActionItem(R.string.select_all,
						R.string.select_all));
			}

			mQPopupWindow.show();
		}
	};

	/**
	 * Enter with non-empty text opens SearchResultFrag with the keyword; returning false leaves
	 * the key event to other handlers.
	 */
	private final View.OnKeyListener mSearchBarKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				String key = mActionBarHandler.mSearchBar.getText().toString();
				if (key != null && key.length() > 0) {
					Bundle b = new Bundle();
					b.putString("com.galdador.c5video.extra.KEY_WORD_FOR_SEARCH", key);
					Fragment frag = new SearchResultFrag();
					frag.setArguments(b);
					FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), frag, true);
				}
			}
			return false;
		}
	};

	/**
	 * The id becomes the popup item's id, which mQuickItemClickListener receives as its id
	 * argument.
	 */
	private QuickActionItem createActionItem(int id, int resId) {
		QuickActionItem quickItem = new QuickActionItem();
		CharSequence text = mActivity.getText(resId);
		quickItem.setTitle(text.toString());
		quickItem.setId(id);
		quickItem.setOnClickListener(mQuickItemClickListener);
		return quickItem;
	}

	/**
	 * Shows at most one status icon per cloud row whose status is not 8: the progress icon for 2,
	 * the cloud icon for 33, the waiting icon otherwise. Local rows and rows at status 8 hide all
	 * three. In multi-select the icons are disabled and lose their listener so a tap goes to the
	 * row instead.
	 */
	public void updateListItemView(View view, int position) {
		FragItemObj.VideoListItem item = mAdapterList.get(position);

		if (item == null) {
			Log.e(TAG, "item == null");
			return;
		}

		ImageView imageCloud = (ImageView) view.findViewById(R.id.image_item_cloud);
		ImageView imageDownloading = (ImageView) view.findViewById(R.id.image_item_progressing);
		ImageView imageWaiting = (ImageView) view.findViewById(R.id.image_item_wait);
		int cloudVisibility = View.GONE;
		int downloadVisibility = View.GONE;
		int waitVisibility = View.GONE;

		if (item.source == VideoDefine.CONTENT_TYPE_CLOUD && item.status != 8) {
			// cloud item that is not downloaded yet
			if (item.status == 2) { // downloading
				downloadVisibility = View.VISIBLE;
			} else if (item.status == 33) { // on cloud
				cloudVisibility = View.VISIBLE;
			} else { // waiting to download
				waitVisibility = View.VISIBLE;
			}
		}

		if (imageCloud != null) {
			if (mActionBarHandler.isMultiSelect()) {
				imageCloud.setOnClickListener(null);
				imageCloud.setEnabled(false);
			} else {
				imageCloud.setOnClickListener(mCloudIconClickListener);
				imageCloud.setEnabled(true);
			}

			// The icon depends on mIoacState, which is why rows are invalidated when that state
			// changes.
			imageCloud.setImageResource(Sys.getCloudImgRes(mIsTablet, true, mIoacState));
			imageCloud.setTag(TAG_ITEM_POS, position);
			imageCloud.setVisibility(cloudVisibility);
		}

		if (imageWaiting != null) {
			if (mActionBarHandler.isMultiSelect()) {
				imageWaiting.setOnClickListener(null);
				imageWaiting.setEnabled(false);
			} else {
				imageWaiting.setOnClickListener(mCloudIconClickListener);
				imageWaiting.setEnabled(true);
			}

			imageWaiting.setVisibility(waitVisibility);
			imageWaiting.setTag(TAG_ITEM_POS, position);
		}

		if (imageDownloading != null) {
			if (mActionBarHandler.isMultiSelect()) {
				imageDownloading.setOnClickListener(null);
				imageDownloading.setEnabled(false);
			} else {
				imageDownloading.setOnClickListener(mCloudIconClickListener);
				imageDownloading.setEnabled(true);
			}

			// The progress image is only chosen for a downloading row; otherwise the view is
			// hidden anyway.
			if (downloadVisibility == View.VISIBLE) {
				imageDownloading.setImageResource(Sys.getProgressResource(item.percentage,
						true, item.direction));
			}

			imageDownloading.setVisibility(downloadVisibility);
			imageDownloading.setTag(TAG_ITEM_POS, position);
		}
	}

	/**
	 * Returns false when the downloader is gone (after onStop) or pos is past the list end; the
	 * TAG lock is the one onStop holds while finalizing the downloader.
	 */
	public boolean triggerDownload(int pos) {
		int size = 0;
		boolean result = false;

		synchronized (TAG) {

			if (mAdapterList != null) {
				size = mAdapterList.size();
			}

			if (mImageDownloader != null && pos < size) {
				FragItemObj.VideoListItem item = mAdapterList.get(pos);
				if (item != null) {
					triggerDownload(item, pos);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Only rows without a live bitmap are requested. Cloud rows pass their objectId and local rows
	 * their objectId parsed as a long, so a local objectId must be numeric; the callback carries
	 * the current mTimeToken.
	 */
	private void triggerDownload(FragItemObj.VideoListItem item, int pos) {
		if (item != null && (item.bitmap == null || item.bitmap.isRecycled())) {
			ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
			mImageDownloader.download(item.thumbUrl,
									  item.source == VideoDefine.CONTENT_TYPE_CLOUD ? item.objectId : null,
									  item.source == VideoDefine.CONTENT_TYPE_LOCAL ? Long.parseLong(item.objectId) : 0L,
									  callback,
									  VideoUtils.transferImageDownloadSource(item.source));
		}
	}

	/**
	 * Builds the query for one source and view type and starts the matching fetcher; results come
	 * back asynchronously through a parse callback and then sendUpdateNotify. A cloud request with
	 * mCloudPCId -1 runs no query and refreshes from what is cached.
	 */
	private void startDataFetcher(int src, int viewtype, String containerId, String filter, int limit) {
		Log.d(TAG, "startDataFetcher() src = " + src + " , viewType = " + viewtype +
				" , albumId = " + containerId); 

		Uri uri;
		String selection = null;
		String[] projection;

		mHasDlnaData = true;

		if (mDataFetcher_old == null || mDataFetcher_new == null) {
			Log.e(TAG, "startDataFetcher() error mDataFetcher is null");
			return;
		}

		if (src == VideoDefine.CONTENT_TYPE_CLOUD) {
			L.e(TAG, "mCloudPCId:" + mCloudPCId);
			if (mCloudPCId == -1L) {
				Log.e(TAG, "startDataFetcher error : mCloudPCId = Config.CLOUD_INVALID_MEDIA_SERVER_ID");
				refreshUI(201L);
				return;
			}
			uri = CloudMediaManager.getMediaTableUri(mActivity, mCloudPCId);
		} else {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}

		if (viewtype == VideoDefine.VIEW_TYPE_COLLECTIONS) {
			if (src == VideoDefine.CONTENT_TYPE_CLOUD) { // Get cloud data
				String order;
				// The top level passes a whole grouped query as the selection: rows are grouped by
				// collection_id_ref with summed duration and size, a row count and pinned_count of
				// rows whose status is not 33, and the PHONE_CACHE_ALBUM_ID album is excluded.
				// Example: a collection of 5 rows, 2 at status 33, gives total_size 5 and
				// pinned_count 3.
				if (containerId == null) {
					projection = VideoDefine.mProjection_new_album;
					if (MainActivity.sHideOnlineContent) {
						selection = String
								.format(Locale.getDefault(),
										"select object_id, collection_id_ref, title, album_name, file_format, date_time_updated, status, sum(duration_sec) as duration_sec, count(object_id) as total_size, sum(file_size) as file_size, sum(case when status <> 33 then 1 else 0 end) as pinned_count from (select object_id, collection_id_ref, title, album_name, file_format, date_time_updated, status, duration_sec, file_size from video_%d where %s and status = 8 and is_deleted = 0 order by title desc) group by collection_id_ref order by album_name",
										Long.valueOf(mCloudPCId),
										"album_name <> 'f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752'");
					} else {
						selection = String
								.format(Locale.getDefault(),
										"select object_id, collection_id_ref, title, album_name, file_format, date_time_updated, status, sum(duration_sec) as duration_sec, count(object_id) as total_size, sum(file_size) as file_size, sum(case when status <> 33 then 1 else 0 end) as pinned_count from (select object_id, collection_id_ref, title, album_name, file_format, date_time_updated, status, duration_sec, file_size from video_%d where %s and is_deleted = 0 order by title desc) group by collection_id_ref order by album_name",
										Long.valueOf(mCloudPCId),
										"album_name <> 'f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752'");
					}

					order = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
				} else {
					projection = VideoDefine.mProjection_new_item;
					order = "title";

					// escape quotes so the id stays inside the SQL literal
					String escapedId = containerId.replace("'", "''");
					if (MainActivity.sHideOnlineContent) {
						selection = "collection_id_ref = '" + escapedId + "' AND status = 8";
					} else {
						selection = "collection_id_ref = '" + escapedId + "'";
					}
				}

				mDataFetcher_new.startTask(src, uri, projection, selection, null, order,
						filter, limit, Integer.valueOf(viewtype));
			}

			// Local top level skips the camera bucket, the extra camera buckets reported by the
			// activity and rows without a file path.
			if (src == VideoDefine.CONTENT_TYPE_LOCAL) {
				int sort;
				if (containerId == null) {
					projection = VideoDefine.mProjection_old;
					sort = 1;
					selection = "bucket_id <> '" + VideoDefine.CAMERA_BUCKET_ID + "' AND bucket_id NOT IN ("
							+ mActivity.getExtCameraBucketIds() + ") AND _data IS NOT NULL AND _data <> ''";
				} else {
					projection = VideoDefine.mProjection_old;
					sort = 0;
					selection = "bucket_id = '" + containerId.replace("'", "''")
							+ "' AND _data IS NOT NULL AND _data <> ''";
				}

				mDataFetcher_old.startTask(src, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
						selection, sort, mCloudPCId, filter, limit);
			}
		} else if (viewtype == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
			if (src == VideoDefine.CONTENT_TYPE_CLOUD) { // Get cloud data
				projection = VideoDefine.mProjection_new_item;
				
				// With online content shown the selection stays null, so every cloud row is
				// listed.
				if(MainActivity.sHideOnlineContent){
					selection = "status = 8";
				}

				mDataFetcher_new.startTask(src, uri, projection, selection, null, null, filter, limit,
						Integer.valueOf(viewtype));
			}

			if (src == VideoDefine.CONTENT_TYPE_LOCAL) {
				projection = VideoDefine.mProjection_old;
				selection = "bucket_id <> '" + VideoDefine.CAMERA_BUCKET_ID + "' AND bucket_id NOT IN ("
						+ mActivity.getExtCameraBucketIds() + ") AND _data IS NOT NULL AND _data <> ''";

				mDataFetcher_old.startTask(src, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
						selection, 0, mCloudPCId, filter,
						limit);
			}
		} else if (viewtype == VideoDefine.VIEW_TYPE_DLNA) {
			projection = VideoDefine.mProjection_old;

			mDataFetcher_old.startTask(src, uri, projection, null, 0, mCloudPCId, filter, limit);
		}
		
		// The loading indicator is turned on for every path that started a task; refreshUI turns
		// it off again in the library views.
		mActionBarHandler.setLoadingVisible(true);
	}

	/**
	 * A new time token is registered and queued downloads finished before the rebuild, because
	 * queued requests carry positions in the old list. Actions 201, 202 and 203 rebuild from the
	 * source lists, 204 from the DLNA list, and any other action only re-sorts; the list is sorted
	 * and the empty-content text updated in every case.
	 */
	private void loadDataToAdapter(Long action) {
		if (mImageDownloader == null || mLocalList_source == null || mLocalList_display == null
				|| mCloudList_source == null || mCloudList_display == null) {
			Log.e(TAG, "loadDataToAdapter() fail:Some arraylist is null.");
			return;
		}

		synchronized (mImageDownloader) {
			mTimeToken = System.currentTimeMillis();
			ImageDLCallback.setToken(mTimeToken);
			mImageDownloader.finish();
		}

		if (action == 201L || action == 203L || action == 202L) {
			Log.d(TAG, "loadDataToAdapter() content changed! Refresh the list.");
			Log.d(TAG, "mLocalList_source = " + mLocalList_source.size());
			Log.d(TAG, "mLocalList_display = " + mLocalList_display.size());
			Log.d(TAG, "mCloudList_source = " + mCloudList_source.size());
			Log.d(TAG, "mCloudList_display = " + mCloudList_display.size());
			Log.d(TAG, "mVideoAlbumListItems = " + mAdapterList.size());

			mLocalList_display.clear();
			mLocalList_display.addAll(mLocalList_source);

			mCloudList_display.clear();
			mCloudList_display.addAll(mCloudList_source);

			mAdapterList.clear();
			mAdapterList.addAll(mLocalList_display);
			mAdapterList.addAll(mCloudList_display);


		} else if (action == 204L) {
			mAdapterList.clear();
			mAdapterList.addAll(mDlnaList);
		}

		Collections.sort(mAdapterList, new FragItemObj.ItemComparator());
		checkContentIsEmpty();
	}

	/**
	 * mAdapterList and mDlnaList are not touched, so the screen keeps its old rows until the next
	 * refresh.
	 */
	private void clearCacheList() {
		if (mLocalList_source != null) {
			mLocalList_source.clear();
		}

		if (mLocalList_display != null) {
			mLocalList_display.clear();
		}

		if (mCloudList_source != null) {
			mCloudList_source.clear();
		}

		if (mCloudList_display != null) {
			mCloudList_display.clear();
		}
	}

	/**
	 * An empty list also runs the no-sync check, which may show its dialog.
	 */
	private void checkContentIsEmpty() {
		if (mAdapterList.size() == 0) {
			Sys.checkNoSyncModeAndShowDialog(mActivity, true);
			mActivity.setNoContentTxt(true, true);
		} else {
			mActivity.setNoContentTxt(false, false);
		}
	}

	/**
	 * Inside a container the drawer is disabled and the up arrow shown; at the top level only the
	 * drawer is re-enabled.
	 */
	private void checkIsEnteringContainerToDisableDrawer() {
		if (mCurrentContainerId != null) {
			mActionBarHandler.setDrawerEnable(false);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			mActionBarHandler.setDrawerEnable(true);
		}
	}

	/**
	 * Entry point 0 plays the multi-select selection, 1 the whole list from the tapped row, and 2
	 * one row. The return value tells the MENU_ITEM_SLIDESHOW case whether to leave multi-select.
	 */
	private boolean openVideoPlayer(int selectedPos, int source, final int entryPoint) {
		ArrayList<FragItemObj.VideoListItem> playlistItems = new ArrayList<FragItemObj.VideoListItem>();

		mEntryPoint = entryPoint;
		switch (mEntryPoint) {
		case 0:
			ArrayList<FragItemObj.BaseListItem> selectedItems = mActionBarHandler.getSelectedItems();

			for (FragItemObj.BaseListItem item : selectedItems) {
				playlistItems.add((FragItemObj.VideoListItem) item);
			}
			break;

		case 1:
			playlistItems.addAll(mAdapterList);
			break;

		case 2:
			if (selectedPos < mAdapterList.size()) {
				playlistItems.add(mAdapterList.get(selectedPos));
			}
			break;

		default: 
			return false;
		}

		boolean result = true;

		// The list is never null here, so only a negative position returns false.
		if (playlistItems == null || selectedPos < 0) {
			return false;
		}

		// Containers are replaced by their videos, which follow the plain videos. For entry point
		// 1 the position moves back by the number of containers. Example: [colA, colB, v1, v2]
		// with v2 tapped at 3 gives 3 - 2 = 1, and videoItems[1] is v2.
		if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
			ArrayList<String> containerList = new ArrayList<String>();
			ArrayList<FragItemObj.VideoListItem> videoItems = new ArrayList<FragItemObj.VideoListItem>();

			for (FragItemObj.VideoListItem item : playlistItems) {
				if (item.isContainer) {
					containerList.add(item.collectionId);
				} else {
					videoItems.add(item);
				}
			}

			if (containerList.size() > 0) {
				videoItems.addAll(mDataManager.getCollectionItems(source, containerList));
			}

			playlistItems.clear();
			playlistItems.addAll(videoItems);

			if (mEntryPoint == 1) {
				selectedPos -= containerList.size();
			}
		}

		// When playing to the cloud PC renderer the download checks below are skipped.
		boolean isInCloudPCRender = mActivity.isInCloudPCRender();
		if(!isInCloudPCRender && mEntryPoint == 2)
		{
			// Single play of a cloud row: any unpinned item starts a download of the tapped row;
			// if every item is unpinned nothing plays and false is returned, otherwise playback
			// starts at 0.
			if(source == VideoDefine.CONTENT_TYPE_CLOUD)
			{
				int unPinCount = 0;
				int listSize = playlistItems.size();

				for(int i = 0; i < listSize; i++)	{
					FragItemObj.VideoListItem item = playlistItems.get(i);
					if(item.pinned == false){
						unPinCount++;
					}
				}

				if(unPinCount > 0 && mPinHandler != null){
					mPinHandler.pinSingleItem(mAdapterList.get(selectedPos).collectionId, mAdapterList, mAdapterList.get(selectedPos), selectedPos, true);
					mVideoListView.invalidateViews();
				}

				if(unPinCount == playlistItems.size()){
					return false;
				}

				selectedPos = 0;
			}
		}
		else if(!isInCloudPCRender && mEntryPoint == 1){
			if(playlistItems.size() <= selectedPos){
				return false;
			}

			FragItemObj.VideoListItem vitem = playlistItems.get(selectedPos);

			if(source == VideoDefine.CONTENT_TYPE_CLOUD){
				if(vitem.pinned == false){ // not downloaded yet
					return checkAndPinVideo(selectedPos, vitem);
				}
				else{ // marked as pinned -> check download status
					if(vitem.status != 8){
						Toast.makeText(mActivity, R.string.cloud_item_downloading, Toast.LENGTH_SHORT).show();
						return false;
					}
					else{ // Local file missing -> download again
						File file = new File(vitem.localCopyPath);
						if(!file.exists()){
							vitem.pinned = false;
							return checkAndPinVideo(selectedPos, vitem);
						}
					}
				}
			}
		}

		// Only entry point 1 starts partway into the list; the others start at 0.
		VideoUtils.openPlayer(playlistItems, mActivity, mEntryPoint == 1 ? selectedPos : 0, source, mEntryPoint, isInCloudPCRender);
		return result;
	}

	/**
	 * For an unpinned item free space and network are checked first, and either failure returns
	 * false with nothing pinned. True is returned after pinning, and openVideoPlayer passes it on,
	 * so the caller treats the row as handled; null gives false.
	 */
	private boolean checkAndPinVideo(int position, FragItemObj.VideoListItem item){
		boolean result = true;
		if (item == null){
			result = false;
		}
		else{
			if (item.pinned == false) {
				// Reset download icon
				if(mActionBarHandler != null){
					mActionBarHandler.resetPinViews();
				}

				if (checkFreeSpace() == false) {
					Toast.makeText(mActivity, R.string.message_no_enough_space,
							Toast.LENGTH_LONG).show();

					return false;
				}

				if (!mActivity.checkNetworkAndIOAC(position,
						2, null)) {
					return false;
				}
			}

			mPinHandler.pinSingleItem(mCurrentContainerId, mAdapterList, item, position, true);
			mVideoListView.invalidateViews();
		}
		return result;
	}

	/**
	 * Opens the player for the DMS in mCurrentUuid; it is called from message 4012 after a play
	 * preview in the DLNA view.
	 */
	private void openDlnaVideoPlayer() {
		Intent intent = new Intent();
		intent.setClass(mActivity, VideoPlayer.class);
		Bundle extras = new Bundle();
		extras.putBoolean("com.galdador.android.clearfi.extra.SELECT_MODE", true);
		extras.putBoolean("com.galdador.c5video.extra.FROM_INSIDE_APP", true);
		extras.putInt("com.galdador.android.clearfi.extra.DB_TBL_ID", 1);
		extras.putInt("com.galdador.android.clearfi.extra.ITEM_POS", 0);
		extras.putInt("com.galdador.c5video.extra.PLAYER_SOURCE", 4);
		extras.putString("com.galdador.android.clearfi.extra.DMS_UUID", mCurrentUuid);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	
	private View.OnClickListener mConfirmDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmDelete();
		}
	};
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mConfirmDeleteDialog != null) {
				mConfirmDeleteDialog.dismiss();
			}
		}
	};

	/**
	 * Needs a row with a url. A container is expanded to its videos first; the progress dialog
	 * shows only when DeleteHandler reports that deletion started, and completion arrives as
	 * MSG_DELETE_VIDEO_COMPLETE for finishDelete.
	 */
	private void confirmDelete() {
		if (mCurrentSelectedItem != null && mCurrentSelectedItem.url != null) {
			ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
			if (mCurrentSelectedItem.isContainer) {
				ArrayList<String> buckidList = new ArrayList<String>();
				buckidList.add(mCurrentSelectedItem.collectionId);
				list.addAll(mDataManager.getCollectionItems(mCurrentSelectedItem.source, buckidList));
			} else {
				list.add(mCurrentSelectedItem);
			}

			if(mDeleteHandler.deleteItems(list)){
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Containers show their video count and videos their album and file name; the size line is
	 * left null when the size is not positive.
	 */
	private void showDetailDialog(FragItemObj.VideoListItem item) {
		DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();

		if (item.isContainer) {
			info.type = 9;
			info.filename = item.title;
			info.videoCount = item.count;
			info.fileSize = item.size > 0 ? Sys.getSizeString(mActivity, item.size) : null;
		} else {
			info.type = 1;
			info.filename = item.title;
			info.album = item.album;
			info.title = item.videoFile;
			info.fileSize = item.size > 0 ? Sys.getSizeString(mActivity, item.size) : null;
		}

		DetailDialogBuilder detailDialog = new DetailDialogBuilder(mActivity);
		detailDialog.setInfo(info);
		detailDialog.show();
	}

	/**
	 * Row 0 returns to the top-level library and clears the static device params. Any other row
	 * starts a DLNA browse from container "0" for devices reporting type 2 and "15" otherwise, and
	 * records the device in the fields and static search params used by search.
	 */
	private final DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {

		@Override
		public void onClick(View view, DlnaDevice device, int position) {
			if (mActivity.getNoContentTxtStatus() == View.VISIBLE) {
				mActivity.setNoContentTxt(false, false);
			}

			// The list stays hidden until refreshUI makes it visible with the new rows.
			mVideoListView.setVisibility(View.INVISIBLE);
			mAdapterList.clear();

			if (position == SERVER_LIST_MY_LAB_POS) {
				mActionBarHandler.setTitle(R.string.my_library);
				mCurrentViewType = VideoDefine.VIEW_TYPE_COLLECTIONS;

				mCurrentUuid = null;
				mCurrentDmsName = null;
				DLNASearchParam.DEVICE_ID = null;
				DLNASearchParam.DEVICE_NAME = null;
				clearCacheList();
				mCurrentContainerId = null;
				mCurrentContainerName = null;
				fetchData(true);

			} else {
				mActionBarHandler.setTitle(device.getDeviceName());
				mDlnaList.clear();
				mDLNAContainerBrowser.finish();

				boolean otherDevice = (device.isAcerDevice() == 2) ? true : false;
				mMSDevice = (device.isAcerDevice() == 1) ? true : false;

				if (otherDevice) {
					mCurrentContainerId = "0";
				} else {
					mCurrentContainerId = "15";
				}

				mDLNAContainerBrowser.prepareBrowse(device.getUuid(), mCurrentContainerId);

				mCurrentViewType = VideoDefine.VIEW_TYPE_DLNA;
				mDlnaBrowseDone = false;
				mCurrentUuid = device.getUuid();
				mCurrentDmsName = device.getDeviceName();
				DLNASearchParam.DEVICE_ID = mCurrentUuid;
				DLNASearchParam.DEVICE_NAME = mCurrentDmsName;
				DLNASearchParam.MS_DEVICE = device.isAcerDevice() == 1 ? true : false;

				mActionBarHandler.setLoadingVisible(true);
			}
		}
	};

	/**
	 * Public so other code can show a prepared details dialog; message 4012 uses it for DLNA
	 * details.
	 */
	public void setDetailDialog(DetailDialogBuilder.DetailDialogInfo info) {
		DetailDialogBuilder detailDialog = new DetailDialogBuilder(mActivity);
		detailDialog.setInfo(info);
		detailDialog.show();
	}

	/**
	 * Toggles the row's checked flag, adjusts the selected count and the pin size total by the
	 * row's size, and swaps the checkbox drawable on the row view directly instead of notifying
	 * the adapter.
	 */
	private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			ArrayList<FragItemObj.VideoListItem> list = mAdapterList;

			if (list != null) {
				FragItemObj.VideoListItem item = list.get(pos);
				if (item != null) {

					item.checked = !item.checked;

					if (item.checked) {
						mActionBarHandler.incPinSize(item.size);
						mActionBarHandler.incSelectedCount();
					} else {
						mActionBarHandler.decPinSize(item.size);
						mActionBarHandler.decSelectedCount();
					}

					final ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
					if (mIsTablet) {
						FragItemObj.changeCheckBoxRes(imgCheckBox, item.checked);
					} else {
						FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
					}

					updateActionFunctions();
				}
			}
		}
	};

	private void notifyAdapterChange() {
		if (mAdapterList != null && mListitemAdapter != null) {
			mListitemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * An empty selection does nothing. Every container is expanded using the first selected item's
	 * source.
	 */
	private void prepareDelete() {
		ArrayList<FragItemObj.BaseListItem> selectedList = mActionBarHandler
				.getSelectedItems();

		if (selectedList == null || selectedList.size() == 0) {
			return;
		}

		FragItemObj.VideoListItem selectedItem;
		ArrayList<ImageDLItem> videoList = new ArrayList<ImageDLItem>();
		int src = selectedList.get(0).source;

		for (FragItemObj.BaseListItem slectedItem : selectedList) {
			selectedItem = (FragItemObj.VideoListItem)slectedItem;
			if (selectedItem.isContainer) {
				ArrayList<String> buckidList = new ArrayList<String>();
				buckidList.add(selectedItem.collectionId);
				videoList.addAll(mDataManager.getCollectionItems(src, buckidList));
			} else {
				videoList.add(selectedItem);
			}
		}

		if (mDeleteHandler.deleteItems(videoList)) {
			mProgressDialog.show();
		}
	}

	/**
	 * Removes each deleted url from the local source list, the local display list and the adapter
	 * list, scanning each from the end and removing at most one match per list; cloud lists are
	 * left alone. The plural message gets the deleted count. Afterwards the empty text is toggled,
	 * the adapter notified, a toast shown and the progress dialog dismissed.
	 */
	private void finishDelete(ArrayList<FragItemObj.BaseListItem> deletedItemList, int result) {

		// Only the two success messages remove rows; any other result just shows its message.
		boolean isDeleteSuccess = result == R.string.message_video_deleted_successful
				|| result == R.string.message_videos_deleted_successful;

		String message;
		if (result == R.string.message_videos_deleted_successful) {
			message = mActivity.getString(result, deletedItemList.size());
		} else {
			message = mActivity.getString(result);
		}

		if (deletedItemList != null && isDeleteSuccess) {
			FragItemObj.VideoListItem item;

			for (FragItemObj.BaseListItem deletedItem : deletedItemList) {
				int i;
				/* Delete from mLocalList_source */
				if (mLocalList_source != null) {
					i = mLocalList_source.size() - 1;
				} else {
					i = -1;
				}
				while (i > -1) {
					item = mLocalList_source.get(i);

					if (item.url != null && item.url.equals(deletedItem.url)) {
						mLocalList_source.remove(i);
						break;
					}

					i--;
				}

				/* Delete from mLocalList_display */
				if (mLocalList_display != null) {
					i = mLocalList_display.size() - 1;
				} else {
					i = -1;
				}
				while (i > -1) {
					item = mLocalList_display.get(i);

					if (item.url != null && item.url.equals(deletedItem.url)) {
						mLocalList_display.remove(i);
						break;
					}

					i--;
				}

				if (mAdapterList != null) {
					i = mAdapterList.size() - 1;
				} else {
					i = -1;
				}

				while (i > -1) {
					item = mAdapterList.get(i);

					if (item.url != null && item.url.equals(deletedItem.url)) {
						mAdapterList.remove(i);
						break;
					}

					i--;
				}
			}
		}

		// The empty-content text only changes when its state differs, so repeated deletes do not
		// redraw it.
		if (mAdapterList != null && mAdapterList.size() == 0) {
			if (mActivity.getNoContentTxtStatus() == View.GONE) {
				mActivity.setNoContentTxt(true, true);
			}
		} else {
			if (mActivity.getNoContentTxtStatus() == View.VISIBLE) {
				mActivity.setNoContentTxt(false, false);
			}
		}

		notifyAdapterChange();
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		dismissProgressDialog();
	}

	/**
	 * Collects the object ids of the selected rows and starts one preview browse for all of them;
	 * an empty selection does nothing.
	 */
	private void preparePreview(int action) {
		ArrayList<FragItemObj.BaseListItem> list = mActionBarHandler.getSelectedItems();

		if (list == null || list.size() == 0) {
			return;
		}

		mProgressDialog.show();

		int leng = list.size();
		String[] ids = new String[leng];

		for (int i = 0; i < leng; i++) {
			ids[i] = list.get(i).objectId;
		}

		startPreview(action, ids);
	}

	/**
	 * Containers are replaced by their videos, fetched with the first item's source. Signed in,
	 * each entry uses the local copy path when status is 8 and the network check runs only if some
	 * entry is not local. Not signed in, ShareVideoThread resolves content uris away from the UI
	 * thread.
	 */
	private void prepareShareTo() {
		ArrayList<FragItemObj.BaseListItem> list = mActionBarHandler.getSelectedItems();
		ArrayList<FragItemObj.BaseListItem> processList = new ArrayList<FragItemObj.BaseListItem>();
		ArrayList<String> containerList = new ArrayList<String>();

		if (list == null || list.size() == 0) {
			return;
		}

		int size = list.size();
		int source = list.get(0).source;
		FragItemObj.VideoListItem item;
		boolean pinSuccess[];
		String urls[];
		String titles[];
		long fileSize = 0;

	
		urls = new String[size];
		titles = new String[size];
		pinSuccess = new boolean[size];
		
		// pick out collections 
		for (int j = 0; j < size; j++) {
			item = (FragItemObj.VideoListItem) list.get(j);
			if (item.isContainer) {
				containerList.add(item.collectionId);
			} else {
				processList.add(item);
			}
		}
		
		if (containerList.size()  > 0) {
			processList.addAll(mDataManager.getCollectionItems(source, containerList));
		}

		if (mHasAccount) {
			boolean hasUnpinItem = false;
			for (int i = 0; i < size; i++) {
				item = (FragItemObj.VideoListItem) processList.get(i);

				titles[i] = item.videoFile;
				pinSuccess[i] = (item.status == 8);
				urls[i] = pinSuccess[i] ? item.localCopyPath : item.url;
				fileSize += item.size;

				if (pinSuccess[i] == false) {
					hasUnpinItem = true;
				}
			}

			if (hasUnpinItem) {
				if (mActivity.checkNetworkAndIOAC(0, 6, null)) {
					mDLNAContextMenuAct.startCloudSend(urls, titles, pinSuccess, fileSize,
							1);
				}
			} else {
				mDLNAContextMenuAct.startCloudSend(urls, titles, pinSuccess, fileSize,
						1);
			}
		} else {
			mProgressDialog.show();
			new ShareVideoThread(processList).start();
		}
	}

	/**
	 * Reports back only through mHandler: a dismiss when no local url is selected or the lookup
	 * fails, an error plus dismiss above 1000 urls, and MSG_SHARE_SCAN_FINISH on success. Only
	 * local-source items give urls; example: 3 cloud and 2 local items give 2 urls.
	 */
	private class ShareVideoThread extends Thread {
		private final ArrayList<FragItemObj.BaseListItem> mList;

		public ShareVideoThread(ArrayList<FragItemObj.BaseListItem> list) {
			mList = list;
		}

		@Override
		public void run() {
			List<String> urlList = new ArrayList<String>();

			for (FragItemObj.BaseListItem item : mList) {
				switch (item.source) {
				case VideoDefine.CONTENT_TYPE_LOCAL:
					urlList.add(item.url);
					break;
				}
			}

			if (urlList.size() <= 0) {
				Log.w(TAG, "selecting items are not available.");
				mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
				return;
			}

			if (urlList.size() > 1000) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR_HANDLER, ERROR_SHARE_LIMITATION, 0));
				mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
				return;
			}

			mTempShareToUriList.clear();
			boolean result = MediaStoreAccess.getUrisFromUrlsViaMediaStore(mActivity, urlList, mTempShareToUriList);

			if (result == false) {
				mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
			} else {
				mHandler.sendEmptyMessage(MSG_SHARE_SCAN_FINISH);
			}
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Source 4 maps to mDlnaList; an unknown source gives null, which the parse callbacks treat as
	 * an error.
	 */
	private ArrayList<FragItemObj.VideoListItem> getList_source(int source) {
		switch (source) {
		case VideoDefine.CONTENT_TYPE_LOCAL:
			return mLocalList_source;
		case VideoDefine.CONTENT_TYPE_CLOUD:
			return mCloudList_source;
		case 4:
			return mDlnaList;
		}
		return null;
	}

	// ******************************* MESSAGE HANDLER
	// ********************************//
	private Handler mHandler = new Handler() {
		// A Handler built without a Looper uses the creating thread's looper, here the main
		// thread, so work from fetchers, the DLNA browser, downloads and worker threads reaches
		// the UI through this method.
		@Override
		public void handleMessage(Message msg) {

			// onDestroy nulls the field, so messages delivered after that are dropped here.
			if (mHandler == null) {
				Log.e(TAG, "handleMessage() was cancelled because mHandler = null."
								+ "The fragment might be closed.");
				return;
			}

			switch (msg.what) {
			case MSG_ERROR_HANDLER:
				switch (msg.arg1) {
				case ERROR_SHARE_LIMITATION:
					Toast.makeText(mActivity, R.string.message_share_limitation, Toast.LENGTH_LONG).show();
					break;
				}
				break;

			// Starts the DLNA fetch through mDataFetcher_old with source 4 and "MediaType_Video"
			// as filter.
			case 4000:
				startDataFetcher(4, mCurrentViewType, null, "MediaType_Video", 0);
				break;

			case MSG_START_IMAGEDOWNLOADER: {
				FragItemObj.VideoListItem item = (FragItemObj.VideoListItem) msg.obj;
				int pos = msg.arg1;

				triggerDownload(item, pos);
				break;
			}

			// Marks the browse finished and hides the spinner; the empty check runs only if
			// sendUpdateNotify was called since the last startDataFetcher.
			case 4011:
				mDlnaBrowseDone = true;
				mActionBarHandler.setLoadingVisible(false);
				
				if (!mHasDlnaData) {
					checkContentIsEmpty();
				}
				break;

			case MSG_REMOVE_INDICATOR:
				mActionBarHandler.setLoadingVisible(false);
				break;

			// One uri is sent with ACTION_SEND, several with ACTION_SEND_MULTIPLE; read permission
			// is granted to the receiving app.
			case MSG_SHARE_SCAN_FINISH: {
				Intent intent;

				if (mTempShareToUriList.size() == 1) {
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, mTempShareToUriList.get(0));
				} else {
					intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_STREAM, mTempShareToUriList);
				}

				intent.setType("video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(Intent.createChooser(intent,
						mActivity.getString(R.string.menu_text_share)));

				leaveMultiSelectMode();
				dismissProgressDialog();
				break;
			}

			case MSG_DISMISS_PROGRESS_DIALOG:
				dismissProgressDialog();
				break;

			// The child index is the position minus the first visible position; rows off screen
			// have no child view and are skipped.
			case MSG_UPDATE_LIST_ITEM: {
				int position = msg.arg1;

				if (position >= 0 && position < mAdapterList.size()) {
					if (mAdapterList.get(position) != null) {
						View view = mVideoListView.getChildAt(position	- mVideoListView.getFirstVisiblePosition());

						if (view != null) {
							updateListItemView(view, position);
						}
					}
				}

				break;
			}

			// msg.obj carries the refresh action as a Long set by sendRefreshAlbumListMsg.
			case MSG_REFRESH_UI:
				synchronized (this) {
					long action = (Long) msg.obj;
					refreshUI(action);
				}
				break;

			case VideoDefine.MSG_DELETE_VIDEO_COMPLETE: {
				ArrayList<FragItemObj.BaseListItem> deletedItemList = (ArrayList<FragItemObj.BaseListItem>) msg.obj;
				finishDelete(deletedItemList, msg.arg1);
				break;
			}

			// Re-reads the sign-in state, drops cloud rows, leaves multi-select and clears the
			// stored cloud-PC date before reloading.
			case VideoDefine.MSG_REMOVE_ACCOUNT: // remove account
				Log.d(TAG, "frag MSG_REMOVE_ACCOUNT");
				mHasAccount = Sys.isSignedInAcerCloud(mActivity);
				if (mCloudList_source != null) {
					mCloudList_source.clear();
				}

				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelectMode();
				}

				PreferencesManager.putLong(mActivity, "key_user_has_cloud_pc_date", 0l);
				fetchData(true);
				break;

			// Shown only when the stored announcement stage is above the stage the user last
			// closed, then the stored date is reset to 0.
			case 1011: {
				long hasPCtime = PreferencesManager.getLong(mActivity, "key_user_has_cloud_pc_date", 0L);
				int userAlreadyClose = PreferencesManager.getInt(mActivity, "key_user_already_closed_notice", 0);
				int serverStage = PreferencesManager.getInt(mActivity, "key_termination_announce_stage", 0);

				// show the announcement banner once a week has passed since the stored date
				if (serverStage > userAlreadyClose && System.currentTimeMillis() - 604800000L > hasPCtime) {
					PreferencesManager.putLong(mActivity, "key_user_has_cloud_pc_date", 0L);
					mActivity.showBanner(mBannerView, 2);
				}
				break;
			}
				
			case 16537:
				mActivity.showBanner(mBannerView, 1);
				break;

			// Hides the spinner and re-reads the cloud PC id from global preferences; arg1 of 1
			// outside the DLNA view also reloads.
			case 6102: {
				int type = msg.arg1;
				mActionBarHandler.setLoadingVisible(false);
				mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
				
				if(mCurrentViewType != VideoDefine.VIEW_TYPE_DLNA && type ==1){
					fetchData(true);
				}
				break;
			}

			case 3002:
				mVideoListView.invalidateViews();
				break;

			// Only rows on screen are updated, and only when the bitmap is still alive. At the top
			// of the list row 0 is drawn through the list's first child; other rows use the
			// ImageView stored on the item.
			case ImageDLCallback.MSG_IMAGE_LOADED:
				synchronized (TAG) {
					FragItemObj.VideoListItem item = (FragItemObj.VideoListItem) msg.obj;
					int pos = msg.arg1;

					if (pos >= mAdapterList.size()) {
						break;
					}

					Bitmap bitmap = item.bitmap;

					if (bitmap == null || bitmap.isRecycled()) {
						break;
					}

					int min = mVideoListView.getFirstVisiblePosition();
					int max = mVideoListView.getLastVisiblePosition();

					// Only update visible items
					if (pos >= min && pos <= max) {
						if (pos >= mAdapterList.size()
								|| mAdapterList.get(pos).imageThumbnail == null) {
							break;
						}

						if (pos == 0 && mVideoListView.getFirstVisiblePosition() == 0) {
							View v = mVideoListView.getChildAt(pos);
							if (v != null) {
								ImageView image = (ImageView) v.findViewById(R.id.id_video_thumb);
								image.setImageBitmap(bitmap);
							}
						} else {
							item.imageThumbnail.setImageBitmap(bitmap);
						}
					}
				}
				break;

			case 3001:
				notifyAdapterChange();
				break;

			// A cloud state change redraws every visible row so the cloud icons follow it.
			case 6200:
				mIoacState = mActivity.getCloudState();
				mVideoListView.invalidateViews();
				break;

			// A different cloud PC id drops cloud rows, leaves multi-select outside the DLNA view,
			// and syncs (DLNA) or reloads (library). If the banner is visible with text other than
			// the transactions message, the first time this happens is stored; updateBanner then
			// decides the banner.
			case 6300: {
				Log.d(TAG, "frag MSG_PSN_CREATED msg.obj = " + msg.obj);
				long content = (Long) msg.obj;

				if (mCloudPCId != content) {
					mCloudPCId = content;

					if (mCloudList_source != null) {
						mCloudList_source.clear();
					}

					if (mActionBarHandler.isMultiSelect()
							&& mCurrentViewType != VideoDefine.VIEW_TYPE_DLNA) {
						leaveMultiSelectMode();
					}

					if (mCurrentViewType == VideoDefine.VIEW_TYPE_DLNA) {
						Sys.startCloudMediaDbSync(mActivity);
					} else {
						fetchData(false);
					}

				}

				if (mBannerView.getVisibility() == View.VISIBLE) {
					String str = mActivity.getString(R.string.important_message_transactions);
					TextView noticView = (TextView) mBannerView.findViewById(R.id.banner_text);
					CharSequence cs = noticView.getText();
					String s = cs.toString();

					if (s.compareTo(str) == 0) {
						break;
					}

					long time = PreferencesManager.getLong(mActivity, "key_user_has_cloud_pc_date", 0L);

					if (time == 0 && !mActivity.isFinishing()) {
						PreferencesManager.putLong(mActivity, "key_user_has_cloud_pc_date", System.currentTimeMillis());
					}
				}
				
				updateBanner();
				break;
			}

			// Long.MAX_VALUE is the value updateBanner treats as no cloud PC; cloud rows go, the
			// list rebuilds and the stored date resets.
			case 6301:
				Log.d(TAG, "frag MSG_PSN_DELETED msg.obj = " + msg.obj);
				// No cloud PC case
				mCloudPCId = Long.MAX_VALUE;

				if (mCloudList_source != null) {
					mCloudList_source.clear();
				}

				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelectMode();
				}

				refreshUI(201L);
				PreferencesManager.putLong(mActivity, "key_user_has_cloud_pc_date", 0L);
				updateBanner();
				break;

			case 6701:
				fetchData(true);
				break;
				
			// Browse steps posted back to the UI thread: 4007 starts a browse and 4008 continues
			// it with both arguments.
			case 4007:
				mDLNAContainerBrowser.startBrowse(msg.arg1);
				break;

			case 4008:
				mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
				break;

			// A failed browse hides the spinner and dialog, updates the empty text and shows a
			// toast.
			case 4009:
				if (mActionBarHandler != null) {
					mActionBarHandler.setLoadingVisible(false);
				}
				
				dismissProgressDialog();
				checkContentIsEmpty();
				Toast.makeText(mActivity, R.string.fail_browse, Toast.LENGTH_LONG).show();
				break;

			// When arg1 is non-zero the updated container's thumbnail is filled in, then the next
			// queued update is asked for.
			case 4010: {
				String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
				if (msg.arg1 != 0) {
					updateItemThumb(containerId);
				}
				mDLNAContainerBrowser.updateAlbum(true);

				break;
			}

			// The Long ids are copied to a long array and the recorded preview action runs on
			// them; dismissDialog is always true, so the dialog is dismissed after every branch.
			case 4012: {
				ArrayList<Long> tempIdList = ((ArrayList<Long>) msg.obj);
				
				if (tempIdList != null) {
					int leng = tempIdList.size();
					long[] ids = new long[leng];
					boolean dismissDialog = true;

					int i = 0;
					for (long id : tempIdList) {
						ids[i++] = id;
					}

					if (mPreviewAction == R.string.quick_item_share) {
						if (mDLNAContextMenuAct.startDLNAShareTo(ids, 1, mDBManager) == false) {
							Toast.makeText(mActivity, R.string.fail_share_to, Toast.LENGTH_SHORT).show();
						}
						
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					} else if (mPreviewAction == R.string.menu_view_details) {
						DetailDialogBuilder.DetailDialogInfo info = InfoGenerator.getDetailInfo(ids, mDBManager, mDetailTitle);
						if (info != null) {
							setDetailDialog(info);
						}
					} else if (mPreviewAction == R.string.quick_item_save) {
						if (mDLNAContextMenuAct.startDLNASaveFrom(ids, 1, mDBManager) == false) {
							Toast.makeText(mActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
						}
						
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					} else if (mPreviewAction == R.string.quick_item_play) {
						if (mCurrentViewType == VideoDefine.VIEW_TYPE_DLNA) {
							openDlnaVideoPlayer();
						}
					}
					
					if (dismissDialog) {
						dismissProgressDialog();
					}
				}

				break;
			}

			// Replays openVideoPlayer with the stored entry point when arg2 is a valid position;
			// play mode 3 also deletes the selection.
			case 6001: {
				int playMode = msg.arg1;
				int pos = msg.arg2;

				if (pos >= 0) {
					openVideoPlayer(pos, VideoDefine.CONTENT_TYPE_CLOUD, mEntryPoint);
				}

				if (playMode == 3) {
					prepareDelete();
				}

				if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
					leaveMultiSelectMode();
				}
				break;
			}

			case 4005:
				mDLNAContainerBrowser.searchDevice(false);
				break;

			// Binds the DLNA client to the browser and puts the device search at the front of the
			// queue so it runs next.
			case 4006:
				mDlnaService = mActivity.getDlnaClient();
				mDLNAContainerBrowser.setDlnaService(mDlnaService);
				mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(4005));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Messages with codes not listed here stay in the queue.
	 */
	private void removeAllHandlerMsg() {
		if (mHandler != null) {
			mHandler.removeMessages(3001);
			mHandler.removeMessages(3002);
			mHandler.removeMessages(ImageDLCallback.MSG_IMAGE_LOADED);
			mHandler.removeMessages(MSG_START_IMAGEDOWNLOADER);
			mHandler.removeMessages(MSG_REFRESH_UI);
			mHandler.removeMessages(MSG_REMOVE_INDICATOR);
			mHandler.removeMessages(4006);
			mHandler.removeMessages(4004);
			mHandler.removeMessages(4005);
			mHandler.removeMessages(4007);
			mHandler.removeMessages(4009);
			mHandler.removeMessages(4008);
			mHandler.removeMessages(4000);
			mHandler.removeMessages(4010);
			mHandler.removeMessages(MSG_UPDATE_LIST_ITEM);
			mHandler.removeMessages(6001);
			mHandler.removeMessages(6101);
			mHandler.removeMessages(6102);
		}
	}

	/**
	 * This overload is not used for results and always reports failure.
	 */
	@Override
	public boolean parseData(ArrayList<HashMap<String, String>> arrayList, int src, Object filter) {
		return false;
	}

	/**
	 * Fills the source list for src from media-store rows under the fragment lock; returns false
	 * without touching lists when the target list, input or downloader is missing. At the
	 * collections top level each row becomes a container titled by its bucket with count_in_album
	 * as its count; duration is divided by VideoDefine.MS_UNIT.
	 */
	@Override
	public boolean parseData(ArrayList<HashMap<String, String>> arrayList, int src) {
		boolean result = false;

		ArrayList<FragItemObj.VideoListItem> targetlist = getList_source(src);

		synchronized (this) {

			if (arrayList == null || targetlist == null || mImageDownloader == null) {
				Log.e(TAG, "parseData() error, src = " + src);
				return false;
			}

			// The target list is replaced rather than merged, so it holds exactly the latest
			// query.
			targetlist.clear();

			for (HashMap<String, String> hm : arrayList) {
				FragItemObj.VideoListItem item = new FragItemObj.VideoListItem();

				item.objectId = preventNullString(hm.get("_id"));
				item.videoFile = preventNullString(hm.get("_display_name"));
				item.thumbUrl = hm.get("thumbnailUrl");
				item.url = hm.get("_data");
				item.thumbHash = item.objectId;
				item.source = src;
				item.album = preventNullString(hm.get("bucket_display_name"));
				item.collectionId = preventNullString(hm.get("bucket_id"));

				boolean isContainer = false;

				if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS && mCurrentContainerId == null) {
					isContainer = true;
				}

				if (isContainer) { // create container from bucket display name
					item.title = preventNullString(hm.get("bucket_display_name"));
					item.count = Integer
							.parseInt(hm.get("count_in_album"));
				} else {
					item.title = preventNullString(hm.get("title"));
				}

				item.mimeType = hm.get("mime_type");
				item.dateTaken = hm.get("datetaken");
				item.isContainer = isContainer;

				// Get size
				String temp_size = hm.get("_size");
				if (temp_size != null) {
					item.size = Long.parseLong(temp_size);
				}

				String temp_duration = hm.get("duration");
				long duration = 0;
				if (temp_duration != null) {
					duration = Long.parseLong(temp_duration) / VideoDefine.MS_UNIT;
				}
				item.duration = duration;
				item.setDurationText(mActivity);

				targetlist.add(item);
			}

			// Cloud rows depend on the cloud state, so it is refreshed together with them.
			if (src == VideoDefine.CONTENT_TYPE_CLOUD) {
				mIoacState = mActivity.getCloudState();
			}

			result = true;
			return result;
		}
	}
	
	private String preventNullString(String string) {
		return string == null ? "" : string;
	}

	/**
	 * Action 202 is ignored outside the library views. Otherwise the list is rebuilt, pin status
	 * loaded when signed in, the adapter notified, the selection recounted and the menus
	 * refreshed; the spinner is hidden only in library views, and the list made visible.
	 */
	private void refreshUI(long action) {

		if (action == 202L && mCurrentViewType != VideoDefine.VIEW_TYPE_COLLECTIONS && mCurrentViewType != VideoDefine.VIEW_TYPE_ALLVIDEOS) {
			return;
		}

		// Downloading-item tracking is cleared because the rebuilt rows are new objects.
		if (mPinManager != null) {
			mPinManager.clearDownloadingItem();
		}

		loadDataToAdapter(action);

		if (mHasAccount) {
			mPinHandler.loadPinStatus(mAdapterList, true, true, mCurrentViewType);
		}

		notifyAdapterChange();

		if (mActionBarHandler.mItemList != null) {
			mActionBarHandler.computeSelectedCount();
		}
		
		updateDeleteStringResource();
		updateActionFunctions();
		
		if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentViewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
			mActionBarHandler.setLoadingVisible(false);
		}

		mVideoListView.setVisibility(View.VISIBLE);
	}

	// Set title, drawer and DMS popup of the action bar
	private void setActionBar() {
		if (mActionBarHandler != null) {

			// turn off multi select mode(the value of checkbox)
			mActionBarHandler.leaveMultiSelect(true);

			if (mCurrentDmsName != null) {
				mActionBarHandler.setTitle(mCurrentDmsName);
				mActionBarHandler.setDrawerEnable(false);
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBarHandler.setSpinnerEnable(false);
			} else {
				if (mCurrentContainerId == null) {
					mActionBarHandler.setTitle(R.string.my_library);
					mActionBarHandler.setDrawerEnable(true);
					mActionBarHandler.setSpinnerEnable(false);
				} else {
					mActionBarHandler.setTitle(mCurrentContainerName);
					mActionBarHandler.setDrawerEnable(false);
					mActionBar.setHomeButtonEnabled(true);
					mActionBar.setDisplayHomeAsUpEnabled(true);
					mActionBarHandler.setSpinnerEnable(false);
				}
			}
			// Whichever branch ran, the title spinner ends enabled.
			mActionBarHandler.setSpinnerEnable(true);

			// The DMS popup is made once, on the first call where the title view exists.
			if (mDMSPopupWindow == null) {
				View spinnerLayout = mActivity.findViewById(R.id.action_button_title);
				if (spinnerLayout != null) {
					mDMSPopupWindow = new DLNAPopupWindow(spinnerLayout,
							mDBManager, R.string.my_library, R.drawable.ic_library, true,
							2);

					mDMSPopupWindow.setOnDeviceItemClickListener(mOnDmsItemClickListener);
					mDMSPopupWindow.setImageDownload(mImageDownloader);
				}
			}
		}
	}

	// Check if the selection contains pinned items or containers with pinned items
	private boolean isContainPlayableItems(ArrayList<FragItemObj.BaseListItem> list) {
		// Null rows are skipped; an empty selection gives false.
		boolean result = true;
		int size = list.size();
		FragItemObj.VideoListItem item;

		for (int i = 0; i < size; i++) {
			item = (FragItemObj.VideoListItem) list.get(i);

			if (item == null) {
				continue;
			}

			if (item.pinned) {
				return result;
			} else if (item.isContainer && item.pinCount > 0) {
				return result;
			}
		}

		result = false;

		return result;
	}

	// Check Select Contain containers
	private boolean isContainCollectionItems(ArrayList<FragItemObj.BaseListItem> list) {
		// Stops at the first container; null rows are skipped.
		boolean result = false;
		int size = list.size();
		FragItemObj.VideoListItem item;

		for (int i = 0; i < size; i++) {
			item = (FragItemObj.VideoListItem) list.get(i);

			if (item == null) {
				continue;
			}

			if (item.isContainer) {
				result = true;
				return result;
			}
		}

		return result;
	}

	/**
	 * Outside multi-select the default menu with search is shown. In multi-select the title shows
	 * the count and actions follow the type from getSelectedType: cloud shows slideshow when
	 * something is playable, share when there is no container, delete, download if any row is
	 * unpinned and remove-cache if any is pinned. A selection whose type is none leaves
	 * multi-select.
	 */
	private void updateActionFunctions() {
		if (mActionBarHandler == null) {
			return;
		}

		int selectedCount = mActionBarHandler.getSelectedCount();

		if (!mActionBarHandler.isMultiSelect()) {
			mActionBarHandler.resetFlag();
			mActionBarHandler.showSearch();
			mActionBarHandler.updateMenu();
		} else {
			// Update selected count
			mActionBarHandler.resetFlag();
			mActionBarHandler.setSelectedTitle(R.string.multi_select_title_item_selected, selectedCount);

			if (mActionBarHandler.isMakeAvailableOffline()) {
				mActionBarHandler.showOk();
			} else {
				int selectedType = getSelectedType();
				Log.i(TAG, "selectedType = " + selectedType);
				
				if (selectedCount == 1) {
					mActionBarHandler.showDetails();
				}

				if (selectedCount > 0) {
					if (selectedType == ActionBarHandler.SELECTED_TYPE_NONE) {
						leaveMultiSelectMode();
						return;
					} else if (selectedType == ActionBarHandler.SELECTED_TYPE_CLOUD) {
						ArrayList<FragItemObj.BaseListItem> selectItems = mActionBarHandler.getSelectedItems();
						boolean showDownload = false;
						boolean showRemoveCache = false;
						
						if (isContainPlayableItems(mActionBarHandler.getSelectedItems())) {
							mActionBarHandler.showSlideShow();
						}

						if (!isContainCollectionItems(mActionBarHandler.getSelectedItems())) {
							mActionBarHandler.showShare();
						}

						mActionBarHandler.showDelete();
						
						for(FragItemObj.BaseListItem item: selectItems){
							if(item != null){
								if(item.pinned == false){
									showDownload = true;
								}
								else{
									showRemoveCache = true;
								}
							}
						}

						if(showDownload)
							mActionBarHandler.showDownload();
												
						if(showRemoveCache)
							mActionBarHandler.showRemoveCache();
					} else if (selectedType == ActionBarHandler.SELECTED_TYPE_LOCAL) {
						mActionBarHandler.showSlideShow();
						
						if (!isContainCollectionItems(mActionBarHandler.getSelectedItems())) {
							mActionBarHandler.showShare();
						}
						
						mActionBarHandler.showDelete();
					} else if (selectedType == ActionBarHandler.SELECTED_TYPE_DLNA) {
						if (mHasAccount) {
							mActionBarHandler.showSaveFrom();
						}

						mActionBarHandler.showSlideShow();
					}
				}
			}

			mActionBarHandler.updateMenu();
		}
		
		mActivity.refreshMenu(this, mMenu);
	}

	/**
	 * The type is taken from the first row of mAdapterList, not from the selection; an empty list
	 * gives none.
	 */
	private int getSelectedType() {
		int result = ActionBarHandler.SELECTED_TYPE_NONE;
		int size = mAdapterList.size();

		if (size > 0) {
			int firstItemType = mAdapterList.get(0).source;
		
			if (firstItemType == 4) {
				result = ActionBarHandler.SELECTED_TYPE_DLNA;
			} else if (firstItemType == VideoDefine.CONTENT_TYPE_CLOUD) {
				result = ActionBarHandler.SELECTED_TYPE_CLOUD;
			} else if (firstItemType == VideoDefine.CONTENT_TYPE_LOCAL) {
				result = ActionBarHandler.SELECTED_TYPE_LOCAL;
			}
		}

		return result;
	}

	/**
	 * Results whose view type no longer matches the current one are dropped. Urls are built from
	 * the hex cloud PC id and the base64 object id, e.g. mCloudPCId 26 gives "000000000000001a".
	 * At the collections top level the first pass fills the album rows and queues a second query
	 * for PHONE_CACHE_ALBUM_ID items, whose rows are appended as plain videos before the id
	 * returns to null.
	 */
	@Override
	public boolean parseCursor(ArrayList<Cursor> cursorList, int source, Object filter) {
		int viewType = ((Integer) filter).intValue();

		Log.d(TAG, "parseCursor CursorList.size = " + cursorList.size() + " , src = " + source + " , viewType = " +
			viewType + " , mCurrentContainerId = " + mCurrentContainerId);

		if (viewType != mCurrentViewType ) {
			Log.e(TAG, "parseCursor() error , viewType(" 
					+ viewType + ") != mCurrentViewType(" + mCurrentViewType + ")");
			return false;
		}

		Cursor cursor;
		FragItemObj.VideoListItem item;
		ArrayList<FragItemObj.VideoListItem> targetList = getList_source(source);
		boolean isContainer;
		String PHONE_CACHE_ALBUM_ID = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
		int proxyAgentPort = mActivity.getProxyAgentPort();

		// -1 means the activity reports no proxy port, so the default port is used instead.
		if (proxyAgentPort == -1) {
			proxyAgentPort = CloudMediaManager.DEFAULT_PROXY_PORT;
		}

		String cloudPCIdHex = String.format("%016x", Long.valueOf(mCloudPCId));
		
		// The same string literal is held in the field during the second pass, so that pass
		// appends instead of clearing.
		if(mCurrentViewType != VideoDefine.VIEW_TYPE_COLLECTIONS || mCurrentContainerId != PHONE_CACHE_ALBUM_ID){
			targetList.clear();
		}

		int size = cursorList.size();
		for (int i = 0; i < size; i++) {
			cursor = cursorList.get(i);
			// Each cursor is closed in finally; an exception stops reading that cursor but keeps
			// the rows already added.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					do {
						
						item = new FragItemObj.VideoListItem();
						item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
						item.videoFile = cursor.getString((cursor.getColumnIndexOrThrow("title")));
						item.mimeType = Sys.preventNullString(cursor.getString((cursor.getColumnIndexOrThrow("file_format"))), "");
						item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
						item.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCIdHex, proxyAgentPort,
								Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP), item.collectionId, "jpg");
						item.url = CloudMediaManager.getContentUrl(cloudPCIdHex, proxyAgentPort,
								Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP), item.mimeType.toLowerCase());

						item.thumbHash = item.objectId;
						item.source = source;

						item.album = (cursor.getString(cursor.getColumnIndexOrThrow("album_name")));

						// The PHONE_CACHE_ALBUM_ID album is never made a container, so its videos
						// show as plain rows.
						if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS && mCurrentContainerId == null
								&& !item.album.equals(PHONE_CACHE_ALBUM_ID)) {
							isContainer = true;
						} else {
							isContainer = false;
						}

						if (isContainer) { // create container from album name
							item.title = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
							item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							item.updatePinned();
							item.pinCount = cursor.getInt(cursor.getColumnIndexOrThrow("pinned_count"));

							// With online content hidden a container counts its pinned rows
							// instead of all rows.
							if (MainActivity.sHideOnlineContent) {
								item.count = item.pinCount;
							} else {
								item.count = cursor.getInt(cursor.getColumnIndexOrThrow("total_size"));
							}

						} else {
							item.title = cursor.getString((cursor.getColumnIndexOrThrow("title")));
							// The file name is rebuilt from the title and file format, e.g. "clip"
							// and "mp4" give "clip.mp4".
							item.videoFile = item.title + "." + item.mimeType;
							item.status = cursor.getInt((cursor.getColumnIndexOrThrow("status")));
							item.updatePinned();
							item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							item.localCopyPath = Sys.preventNullString(cursor.getString(cursor
									.getColumnIndexOrThrow("local_copy_path")), "");
						}

						item.dateTaken = cursor.getString((cursor.getColumnIndexOrThrow("date_time_updated")));

						item.dateTaken = mActivity.getCloudFormattedDate(item.dateTaken);

						item.isContainer = isContainer;

						// Get size
						String temp_size = cursor.getString((cursor.getColumnIndexOrThrow("file_size")));
						if (temp_size != null) {
							item.size = Long.parseLong(temp_size);
						}

						item.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec"));
						item.setDurationText(mActivity);
						targetList.add(item);
					} while (cursor.moveToNext());
				} catch (Exception e) {
					Log.d(TAG, "parseCursor error: " + e.getMessage());
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}

		if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
			if (mCurrentContainerId == null) {
				// fetch the phone cache album items after the albums
				mCurrentContainerId = PHONE_CACHE_ALBUM_ID;
				Uri uri = CloudMediaManager.getMediaTableUri(mActivity, mCloudPCId);
				String[] projection = VideoDefine.mProjection_new_item;
				String selection;
				if (MainActivity.sHideOnlineContent) {
					selection = "album_name = 'f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752' AND status = 8";
				} else {
					selection = "album_name = 'f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752'";
				}

				mDataFetcher_new.startTask(source, uri, projection, selection, null, null, null, 0,
						Integer.valueOf(viewType));
			} else if (mCurrentContainerId == PHONE_CACHE_ALBUM_ID) {
				mCurrentContainerId = null;
			}
		}

		Log.d(TAG, "parseCursor complete targetList.size = " + targetList.size());
		return true;
	}

	/**
	 * Handles download start, progress and complete broadcasts for cloud items. Progress uses the
	 * item PinManager stored at start, or finds it by id in mAdapterList; an unchanged percentage
	 * returns early. A completed item not in the list triggers a reload when online content is
	 * hidden. The row is redrawn only when on screen and not in multi-select.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE")
					|| action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_START")
					|| action
							.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS")) {
				long downloadId = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1L);
				if (downloadId == -1 || mPinManager == null || mPinHandler == null) {
					return;
				}

				FragItemObj.BaseListItem item;
				int percentage = 0;

				if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS".equals(action)) {
					if (!mPinManager.isDownloadingItemAssigned()) {
						item = mPinHandler.getItemById(downloadId, mAdapterList);
						if (item == null) {
							Log.i(TAG, "item is null, downloadId: " + downloadId);
							return;
						}
					} else { // Last assigned item
						item = (FragItemObj.BaseListItem) mPinManager.getDownloadingItem();
					}

					percentage = intent.getIntExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", 0);
					if (item.percentage == percentage) {
						Log.i(TAG, "download progress do not need to update");
						return;
					}

					item.percentage = percentage;
				} else {
					item = mPinHandler.getItemById(downloadId, mAdapterList);
					if (item == null) {
						Log.i(TAG, "item is null, downloadId: " + downloadId);
						// Update the cloud video list when newly downloaded
						if (action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE")
								&& mCurrentViewType != VideoDefine.VIEW_TYPE_DLNA && MainActivity.sHideOnlineContent && mHasAccount) {
							// Inside a collection a worker thread checks whether the downloaded
							// video belongs to it, and only then posts 6701 to reload.
							if (mCurrentContainerId != null && mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
								new Thread() {
									@Override
									public void run() {
										FragItemObj.VideoListItem item = mDataManager.queryCloudVideo(downloadId);
										if (item != null && item.collectionId != null
												&& item.collectionId.equals(mCurrentContainerId)) {
											mHandler.sendEmptyMessage(6701);
										}
									}
								}.start();
							} else {
								fetchData(true);
							}

						}
						return;
					} else {
						if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_START".equals(action)) {
							item.percentage = 0;
							mPinManager.setDownloadingItem(item);
						} else if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE".equals(action)) {
							mPinManager.clearDownloadingItem();
						}
					}
				}

				// Runs for every handled item, after the start and complete cases have updated
				// PinManager's downloading item.
				mPinManager.checkItemPinStatus(item);

				int position = mPinHandler.getPositionByObjectId(item.objectId, mAdapterList);
				if (position >= 0) {
					if (mActionBarHandler.isMultiSelect()) { // no icon update in multi select mode
					} else { // Update the item only when it is on the screen
						if (position >= mVideoListView.getFirstVisiblePosition() && position <= mVideoListView.getLastVisiblePosition()) {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LIST_ITEM,
									position, 0));
						}
					}
				}
			}
		}
	};

	/**
	 * Listens for the three download actions; registered in onCreateView and unregistered in
	 * onDestroyView.
	 */
	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE");
		intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS");
		intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_START");

		mActivity.registerReceiver(mReceiver, intentFilter);
	}

	private void unregisterMyReceiver() {
		mActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Restores the normal click and long-press listeners and pull-to-refresh, and redraws rows so
	 * checkboxes and icons return to normal mode.
	 */
	private void leaveMultiSelectMode() {
		if (mActionBarHandler != null) {
			mActionBarHandler.leaveMultiSelect(true);

			checkIsEnteringContainerToDisableDrawer();
			updateActionFunctions();
			mVideoListView.setOnItemClickListener(mGridItemClickListener);
			mVideoListView.setOnItemLongClickListener(mGridItemLongClickListener);
			mVideoListView.invalidateViews();
			addPullToRefreshView();
		}
	}

	/**
	 * The click listener is swapped for checkbox toggling, long press is removed and
	 * pull-to-refresh detached while selecting.
	 */
	private void enterMultiSelectMode() {
		if (mActionBarHandler != null) {
			// The selection is cleared and the list rebuilt with 202 (204 in DLNA view) before
			// multi-select starts.
			mActionBarHandler.deselectAll();
			mAdapterList.clear();
			sendRefreshAlbumListMsg(MSG_REFRESH_UI, mCurrentViewType == VideoDefine.VIEW_TYPE_DLNA ? 204L : 202L);
			mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect();
			mVideoListView.setOnItemClickListener(mGridMultiSelectClickListener);
			mVideoListView.setOnItemLongClickListener(null);

			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.clearRefreshableViews();
			}
		}
	}

	/**
	 * Long.MAX_VALUE shows banner type 1; any other id hides the banner and posts message 1011 one
	 * second later to check for an announcement.
	 */
	private void updateBanner() {
		if (mCloudPCId == Long.MAX_VALUE && mBannerView != null) {
			mActivity.showBanner(mBannerView, 1);
		} else {
			mActivity.hideBanner(mBannerView);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(1011), 1000L);
		}
	}

	/**
	 * Pending messages with the same code are removed first, so only the latest action is handled.
	 * Example: 201 then 203 queued before the first runs leaves only 203.
	 */
	private void sendRefreshAlbumListMsg(int msgType, long request) {
		if (mHandler != null) {
			mHandler.removeMessages(msgType);

			mHandler.sendMessage(mHandler.obtainMessage(msgType, request));
		}
	}

	/**
	 * Returns true when the back key was used here: leaving multi-select, or returning from a
	 * collection to the library top level. While a search screen is counted it returns false and
	 * does nothing.
	 */
	public boolean onBackKey() {
		boolean result = false;

		if (MainActivity.sSearchCount > 0) {
			return result;
		}

		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelectMode();
			result = true;
		} else if (mCurrentViewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
			if (mCurrentContainerId != null) {
				mCurrentContainerId = null;
				mCurrentContainerName = null;
				clearCacheList();
				mActionBarHandler.setTitle(R.string.my_library);
				mActionBarHandler.setDrawerEnable(true);
				mActionBarHandler.setSpinnerEnable(false);

				fetchData(true);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Needs the list view from onActivityCreated; multi-select removes it and leaveMultiSelectMode
	 * adds it back.
	 */
	public void addPullToRefreshView() {
		if (mPullToRefreshAttacher != null && mActivity != null) {
			mPullToRefreshAttacher.addRefreshableView(mVideoListView,
					mActivity.mOnPullToRefreshListener);
		}
	}

	/**
	 * Finds the row whose objectId matches and that has no thumbnail url, then reads one container
	 * from the DB at that same index and copies its thumbnail url and child count; the bitmap is
	 * drawn if still alive, else requested.
	 */
	private void updateItemThumb(String containerId) {
		if (mDBManager == null || containerId == null) {
			return;
		}

		int pos = -1;
		FragItemObj.VideoListItem item = null;

		// Find the container that has no thumbnail yet
		int leng = mAdapterList.size();
		for (int i = 0; i < leng; i++) {
			item = mAdapterList.get(i);

			if (item == null) {
				continue;
			}

			if (item.objectId.equals(containerId)) {
				if (item.thumbUrl == null) {
					pos = i;
					break;
				}
			}
		}

		// If no row matched, pos stays -1 and the method returns.
		if (pos < 0 || item == null) {
			Log.e(TAG, "updateItemThumb fail! pos < 0 || item == null");
			return;
		}

		DlnaContainer[] dlnaVideos = mDBManager.getContainerPropByPos("MediaType_Video", pos, 1, 0);
		if (dlnaVideos == null) {
			Log.e(TAG, "updateItemThumb fail! dlnaAlbums == null");
			return;
		}

		item.thumbUrl = dlnaVideos[0].getAlbumUrl();
		item.thumbHash = item.objectId;
		item.count = (int) dlnaVideos[0].getChildCount();

		if (item.bitmap != null && !item.bitmap.isRecycled()) {
			item.imageThumbnail.setImageBitmap(item.bitmap);
		} else {
			triggerDownload(pos);
		}
	}

	/**
	 * This overload is not used for results and always reports failure.
	 */
	@Override
	public boolean parseData(DlnaContainer[] dlnaVideos, int src, int totalsize, Object filter) {
		return false;
	}

	/**
	 * Appends a page of containers to mDlnaList under the fragment lock, returning false once the
	 * list already holds totalsize entries. Containers without a thumbnail url are queued on the
	 * browser's update list.
	 */
	@Override
	public boolean parseData(DlnaContainer[] dlnaVideos, int src, int totalsize) {

		boolean result = false;

		synchronized (this) {

			if (dlnaVideos == null || mDlnaList == null) {
				Log.e(TAG, "parseData() error, src = " + src);
				return false;
			}

			if (mDlnaList.size() == totalsize) {
				return false;
			}

			// Parse data
			for (DlnaContainer video : dlnaVideos) {
				FragItemObj.VideoListItem item = new FragItemObj.VideoListItem();

				item.title = preventNullString(video.getTitle());

				item.thumbUrl = video.getAlbumUrl();
				// The hash of the thumbnail url keys the image cache; rows with no url get an
				// empty hash.
				item.thumbHash = item.thumbUrl != null ? Sys.md5(item.thumbUrl) : "";
				item.count = (int) video.getChildCount();
				item.objectId = video.getContainerId();
				item.source = src;
				item.isContainer = true;
				mDlnaList.add(item);

				if(item.thumbUrl == null || item.thumbUrl.length() <= 0){
					mDLNAContainerBrowser.addToUpdateQueue(item.objectId); 
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Action 206 only hides the loading indicator; any other action refreshes the list with that
	 * action. Posting through mHandler moves the work to the UI thread from whichever thread
	 * notifies.
	 */
	@Override
	public void sendUpdateNotify(long action) {
		mHasDlnaData = false;
		sendRefreshAlbumListMsg((action == 206L) 
				? MSG_REMOVE_INDICATOR : MSG_REFRESH_UI, action);
	}

	@Override
	public void sdcardStatusChanged(String status) {
		// An eject drops the list behind MainActivity's no-storage overlay; a finished scan reads it
		// again.
		if (Intent.ACTION_MEDIA_EJECT.equals(status)) {
			clearCacheList();
			if (mAdapterList != null) {
				// The adapter is notified directly so the old rows vanish before the overlay
				// appears.
				mAdapterList.clear();
				mListitemAdapter.notifyDataSetChanged();
			}
			mActivity.showNoSdcardWrapper();
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(status)) {
			mActivity.hideNoSdcardWrapper();
			fetchData(true);
		}
	}

	// *************************** ATTACH FRAG ACTION **************************//
	@Override
	public Long attachFragInfo(FragmentActivity activity, Handler handler) {
		// Delegates to FragAction; onStart stores the returned value as mCloudPCId.
		return FragAction.attachFragInfo(activity, handler);
	}

	/**
	 * Delegates to FragAction; onStop calls it after the downloader and fetchers are stopped.
	 */
	@Override
	public Long detachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.detachFragInfo(activity, handler);
	}
}
