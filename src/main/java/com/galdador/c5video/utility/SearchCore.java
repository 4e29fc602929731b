/*
 * Runs the video search screen. It reads the search text, queries the local media store, the cloud
 * media table or a home-share device, turns the rows into list items and shows them with section
 * headers, thumbnails and download icons. Each text change goes through mSearchTextWatcher, which
 * clears old results. It then either starts two DataFetcher queries, one for collections and one
 * for videos, or posts a delayed message that starts a device search. Query results come back
 * through parseCursor, which posts MSG_UPDATE_LIST_CONTENT to mHandler. The handler copies them
 * into the static sCollectionList and sVideoList and rebuilds sAllResultList, the list behind
 * ListAdapter, which menu actions, download broadcasts and delete completions also work on.
 * setListView, setActionBarHandler and setSearchInputBar must run before the user types, because
 * the watcher uses the adapter, list view and action bar handler without null checks.
 */
package com.galdador.c5video.utility;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.c5video.comm.DataManager;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.comm.FragItemObj.BaseListItem;
import com.galdador.c5video.comm.FragItemObj.ItemComparator;
import com.galdador.c5video.comm.FragItemObj.VideoListItem;
import com.galdador.c5video.frag.VideoListFrag;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.ui.component.QuickContextMenu;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaSearchResult;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;
import com.galdador.cloudmediacorelib.utility.DataFetcher;
import com.galdador.cloudmediacorelib.utility.DataFetcher.DataParser;
import com.galdador.cloudmediacorelib.utility.DataFetcher.UpdateNotifier;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Implements DataParser and UpdateNotifier so DataFetcher can hand its cursors back to this
 * object. Only parseCursor does real work. The other callbacks return false or do nothing.
 */
public class SearchCore implements DataParser, UpdateNotifier{
    private static final String TAG = "SearchCore";
    /**
     * Appended after every LIKE pattern built from the keyword, so a backslash in the escaped
     * keyword is taken as the escape character and not as a literal.
     */
    private static final String ESCAPE_CLAUSE = " ESCAPE '\\' ";

    // Whether should clear search key word caches.
    public static boolean sClearCache = true;

    /**
     * Collections from the last result for the current keyword. It stays null until the first
     * collection result arrives, and later results clear and refill it. Because it is static,
     * other code can read it through the static loadListItem.
     */
    public static ArrayList<VideoListItem> sCollectionList = null; // container list
    /**
     * Videos from the last result for the current keyword. In home-share mode parseDlnaList
     * appends to it and skips ids that are already present, so repeated parses add only new
     * results.
     */
    public static ArrayList<VideoListItem> sVideoList = null; // video list
    /**
     * Backs ListAdapter. The instance loadListItem fills it with a collection header and the
     * collections, then a video header and the videos. The static loadListItem fills it with
     * sorted items and, on phones, a leading null placeholder.
     */
    public static ImageArrayList<VideoListItem> sAllResultList = new ImageArrayList<VideoListItem>(); // combined result list

    /**
     * Public MediaStore column list: id, title, bucket name, bucket id, size, duration and file
     * path. The local search itself uses VideoDefine.LOCAL_ITEM_PROJECTION.
     */
    public static final String LOCAL_ITEM_PROJECTION[] = new String[] {
            "_id", "title", "bucket_display_name", "bucket_id", "_size", "duration", "_data"};

    private LayoutInflater mInflater 	= null;
    private ListView 	  mListView 	= null;
    private ListAdapter   mListAdapter  = null;
    private KbHandleEditText mSearchInputBar = null;
    private ImageView	  mSearchCloseBtn = null;
    // Cache current Ioac state for refresh all list view.
    private int           mIoacState = 2;

    /**
     * Created once by createImageDownloader. ensureDLVisibleItem calls finish() on it to drop
     * queued work before it queues the rows near the visible range.
     */
    private ImageDownloader mImageDownloader = null;
    /**
     * Runs the collection and video queries. Its results arrive in parseCursor, and leaveSearch
     * stops it.
     */
    private DataFetcher     mDataFetcher     = null;
    private DataManager     mDataManager     = null;
    private ActionBarHandler mActionBarHandler = null;
    private UploadManager mUploadManager = null;
    /**
     * The row under the last long press, or the checked row that message 6001 acts on with action
     * 3. The menu, delete, detail and preview steps read it after the user chooses an action.
     */
    private VideoListItem  mCurrentSelectedItem = null;

    /**
     * Built hidden in the constructor. startPreview and confirmDelete show it; preview results,
     * browse failure and finishDelete dismiss it. Cancelling it stops a running home-share
     * preview.
     */
    private Dialog mProgressDialog;

    private MainActivity mFragActivity;
    private ImageView mLoadingProgress;

    /**
     * Number of MSG_UPDATE_LIST_CONTENT messages still expected for the running search. It is set
     * to 2 when queries start, and the loading indicator is hidden once it drops to 0 or below.
     */
    private int mQueryCount = 0;
    /**
     * Last text seen by the watcher. getKeys embeds it in each query key, and parseCursor drops
     * results whose key carries a different keyword.
     */
    private String mKeyWord = null;
    /**
     * Set by leaveSearch. From then on mHandler returns from handleMessage before looking at any
     * message.
     */
    private boolean mLeaveSearch = false;
    /**
     * Updated by onScroll from the change in the first visible row. ensureDLVisibleItem reads it
     * to decide on which side of the visible rows to prefetch thumbnails.
     */
    private int mScrollDirection = View.FOCUS_DOWN;
    /**
     * Fixed at construction by whether DLNASearchParam.DEVICE_ID is set. It selects the debounced
     * device search in place of the local or cloud query.
     */
    private boolean mIsHomeShare = false;
    /**
     * Time the downloader was created. It goes into each ImageDLCallback, and the watcher passes
     * it to ImageDLCallback.setToken on every new search.
     */
    private long mTimeToken;
    /**
     * String id of the menu action that startPreview started. The 4012 message case reads it to
     * choose between details, save and play.
     */
    private int mPreviewAction;

    // Dlna Related
    private DLNAContainerBrowser mDLNAContainerBrowser;
    private DLNAContextMenuAct   mDLNAContextMenuAct;
    private IDlnaService mDlnaService;
    private DBManager mDBManager;
    /**
     * Value passed to stopSearchContent when the text is emptied. It is the current time cast to
     * int.
     */
    private int mDlnaStopToken;
    /**
     * Set while a one-shot observer on the cloud media URI is registered. It is null otherwise, so
     * registerContentObserver never adds a second one.
     */
    private ContentObserver mContentObserver;
    private PinManager mPinManager;
    private PinHandler mPinHandler;
    private QuickContextMenu mContextMenu;
    private DeleteHandler mDeleteHandler;
    /**
     * UI thread priority at construction time, restored when the list stops scrolling.
     */
    private int mUIThreadPriority;
    // For comparison after mounting.
    private long mCloudPCId = -1;

    /**
     * Constructor.
     */
    public SearchCore(MainActivity activity) {
        // Set parent activity
        mFragActivity = activity;
        // Runs first so mTimeToken is set before any search can pass it to
        // ImageDLCallback.setToken.
        createImageDownloader();

        mInflater = (LayoutInflater)mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog is built before initiateHomeShareComponents, which attaches a cancel listener
        // to it. Swapping these two steps would dereference a null dialog.
        mProgressDialog = Sys.showProgressDialog(mFragActivity,
            R.string.app_name, R.string.please_wait, false);

        // Passing this as the parser routes query cursors to parseCursor.
        mDataFetcher = new DataFetcher(this, null, mFragActivity.getContentResolver());
        // DataManager gets mHandler. mHandler is an instance field initialised before the
        // constructor body runs, so it is already set here.
        mDataManager = new DataManager(mFragActivity, mHandler);
        // Saved now so onScrollStateChanged can put the UI thread back to this priority after
        // raising it during a scroll.
        mUIThreadPriority = Process.getThreadPriority(Process.myTid());

        // The mode is read once. A DEVICE_ID set later does not switch an existing instance into
        // home-share mode.
        mIsHomeShare = DLNASearchParam.DEVICE_ID != null;
        // The home-share components are built in both modes. leaveSearch finalizes them and sets
        // them to null.
        initiateHomeShareComponents();

        // The id is used in the cloud table name video_<id>, in thumbnail and content URLs, and in
        // the 6300/6301 message check that relaunches the app when it changes.
        mCloudPCId = mFragActivity.getCloudPCId();
        mPinManager = new PinManager(mFragActivity);
        mUploadManager = new UploadManager(mFragActivity);
        mPinHandler =  new PinHandler(mFragActivity);

        mContextMenu = new QuickContextMenu(mFragActivity, mContextMenuClickListener);
        // The delete helper gets the same handler. Its completion is handled by the
        // MSG_DELETE_VIDEO_COMPLETE case, which calls finishDelete.
        mDeleteHandler = new DeleteHandler(mFragActivity, mDataManager, mHandler, mPinManager);
    }

    /**
     * Connects the home-share browser to mHandler and to the DBManager that parseDlnaList later
     * reads search results from.
     */
    private void initiateHomeShareComponents() {
        // Dlna Related
        mDlnaService = mFragActivity.getDlnaClient();
        mDBManager = new DBManager(mFragActivity);
        mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);
        mDLNAContainerBrowser.setDlnaService(mDlnaService);
        mDLNAContextMenuAct = new DLNAContextMenuAct(mFragActivity);
        // Cancelling the progress dialog during a preview browse stops the preview and runs its
        // finish step, so no preview result is acted on after the user backs out.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // The browser may already be null, because leaveSearch releases it while the
                // dialog object lives on.
                if (mDLNAContainerBrowser != null) {
                    mDLNAContainerBrowser.stopPreview();
                    mDLNAContainerBrowser.onPreviewFinish();
                }
            }
        });
    }

    private void createImageDownloader() {
        // Creates the downloader only once. The time token below is refreshed on every call, even
        // when the downloader already exists.
        if (mImageDownloader == null) {
            mImageDownloader = new ImageDownloader(mFragActivity, true,
                    1, 0, 5);
        }
        mTimeToken = System.currentTimeMillis();
    }

    /**
     * Set search result list view.
     *
     * @param listView List view showing the search results.
     */
    public void setListView(ListView listView) {
        // Must be called before any text change, because the watcher calls
        // mListAdapter.notifyDataSetChanged and sets list visibility without null checks.
        mListView = listView;

        // The adapter reads the static sAllResultList directly, so every later rebuild of that
        // list only needs notifyDataSetChanged or invalidateViews.
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(mListViewScrollListener);
        mListView.setOnItemClickListener(mListItemClickListener);
        mListView.setOnItemLongClickListener(mListItemLongClickListener);
    }

    public void setActionBarHandler(ActionBarHandler actionBarHandler) {
        mActionBarHandler = actionBarHandler;
    }

    public void setLoadingProgress(ImageView loading) {
        mLoadingProgress = loading;
    }

    /**
     * Indicate which mode for this search component.
     *
     * @return True if it is home share search otherwise false.
     */
    public boolean isHomeShareMode() {
        return mIsHomeShare;
    }

    /**
     * Setup search input bar.
     *
     * @param searchInputBar Input view for user to type in search keyword.
     * @param searchCloseBtn Clears the text in search input bar.
     */
    public void setSearchInputBar(KbHandleEditText searchInputBar, ImageView searchCloseBtn) {
        // Must be called after setListView, since the watcher attached below uses the adapter and
        // the list view.
        mSearchInputBar = searchInputBar;
        mSearchCloseBtn = searchCloseBtn;

        // Clear edit text manually instead of XML android:text attr.
        if(sClearCache){
            // Clearing before the watcher is attached means this reset does not start a search or
            // clear results. With sClearCache false, the text kept in the bar stays as it is.
            mSearchInputBar.setText("");
        }
        mSearchInputBar.addTextChangedListener(mSearchTextWatcher);

        mSearchInputBar.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter hides the keyboard. Returning false lets the edit
                // text still process the key.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER : {
                        mSearchInputBar.hideSoftKeyBoard();
                    }
                        break;
                    default:
                        break;
                    }
                }
                return false;
            }
        });

        // The close button empties the text, which runs the watcher's empty branch, then shows the
        // keyboard again and clears the cached results a second time along with the no-content
        // text.
        mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchInputBar.setText("");
                mSearchInputBar.showSoftKeyBoard();
                clearCachedResult(true);
                mFragActivity.setNoContentTxt(false, false);
            }
        });
    }

    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mSearchInputBar != null) {
                // remove handler msg if any one
                boolean launchSearch = !s.toString().equals(mKeyWord);
                if(launchSearch){
                    // Queued results from the previous keyword are removed, so they cannot refill
                    // the list after the text changed. parseCursor also drops results whose key
                    // has a different keyword.
                    mHandler.removeMessages(VideoDefine.MSG_UPDATE_LIST_CONTENT);
                }
                mKeyWord = s.toString();
                L.i(TAG, "key word: " + mKeyWord + ", launchSearch: " + launchSearch);

                // Empty text cancels everything. The results are cleared, the close button and
                // loading indicator are hidden, and in home-share mode both the pending delayed
                // search and any running device search are stopped.
                if (s.toString().length() == 0) { // Editor empty, clear search result
                    // Forgetting the no-result keyword here lets the next typed word search again,
                    // even if it starts with the word that had no results.
                    mNoResultKeyWord = null;
                    mSearchCloseBtn.setVisibility(View.GONE);
                    clearCachedResult(true);
                    mListAdapter.notifyDataSetChanged();
                    // hide loading progress bar
                    mActionBarHandler.setLoadingVisible(false);
                    mFragActivity.setNoContentTxt(false, false);

                    if (mIsHomeShare) {
                        mHandler.removeMessages(VideoDefine.MSG_START_DLNA_SEARCH);
                        // A fresh token each time, so the stop call refers to this request. The
                        // cast keeps only the low 32 bits of the millisecond clock.
                        mDlnaStopToken = (int)System.currentTimeMillis();
                        try {
                            L.i(TAG, "stop browse.");
                            mDlnaService.stopSearchContent(mDlnaStopToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any non-empty text shows the close button, even when launchSearch is false
                    // and no query starts.
                    mSearchCloseBtn.setVisibility(View.VISIBLE);
                    if (launchSearch) {
                        // Tell dlna image downloader to update timestamp.
                        // thus drop un-wanted thumbnail image downloading queue.
                        ImageDLCallback.setToken(mTimeToken);
                        clearCachedResult(true);
                        mListAdapter.notifyDataSetChanged();
                        if (!mIsHomeShare) {
                            // Reset before startSearch. If startSearch skips the keyword, the
                            // count stays 0. For example, after "ab" found nothing, typing "abc"
                            // queries nothing.
                            mQueryCount = 0;
                            startSearch();
                        } else {
                            // Make home share list invisible for waiting device ready.
                            mListView.setVisibility(View.INVISIBLE);
                            mActionBarHandler.setLoadingVisible(true);
                            // Give 1 second for querying home share device.
                            // In case for avoiding querying DMS continuously during continuously editing text.
                            mHandler.removeMessages(VideoDefine.MSG_START_DLNA_SEARCH);
                            // Debounce: each keystroke removes the pending MSG_START_DLNA_SEARCH and posts it
                            // again. The device search runs only after 1 s without a change.
                            mHandler.sendEmptyMessageDelayed(VideoDefine.MSG_START_DLNA_SEARCH, 1000);
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
           /* XXX: Do nothing now.
            * If necessary , please move onTextChanged logic to this function. */
        }

    };

    // Selections for the collection query (grouped by collection) and the video query.
    private String[] getCloudSearchSelection(){
        // Builds the two cloud selections. Index 0 is a full grouped SQL statement for
        // collections, and index 1 is a WHERE clause on the video title.
        String filterStatus;
        String titleClause;
        // The keyword is escaped before it is put inside the quoted LIKE pattern, so quotes and
        // wildcard characters in it do not end the string or match everything.
        String escaped_key = Sys.replaceSqlSpecialChar(mKeyWord);
        // Matches collections whose album name contains the keyword, leaving out rows whose album
        // name equals the long constant string.
        String albumClause = "album_name LIKE '%" + escaped_key + "%'" // contain keyword
                + ESCAPE_CLAUSE
                + " AND album_name <> 'f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752'";

        // When MainActivity.sHideOnlineContent is set, both queries keep only rows with status 8.
        if(MainActivity.sHideOnlineContent){
            filterStatus = " and status = 8";
            titleClause = "title LIKE '%" + escaped_key + "%'" // contain keyword
                    + ESCAPE_CLAUSE
                    + " AND status = 8";
        }else{
            filterStatus = "";
            titleClause = "title LIKE '%" + escaped_key + "%'" // contain keyword
                    + ESCAPE_CLAUSE;
        }

        // The inner select picks matching rows that are not deleted, ordered by title descending.
        // The outer select groups them by collection_id_ref into one row per collection, sorted by
        // album_name. Duration and file size are summed, the row count becomes total_size, and
        // pinned_count counts rows whose status is not 33. For example, three rows with statuses
        // 33, 8 and 2 give total_size 3 and pinned_count 2.
        return new String[]{
                 // For collection vector
                 "select object_id, collection_id_ref, title, album_name," +
                 " file_format, date_time_updated, status," +
                 " sum(duration_sec) as duration_sec, count(object_id) as total_size," +
                 " sum(file_size) as file_size," +
                 " sum(case when status <> 33 then 1 else 0" +
                 " end) as pinned_count" +
                 " from " +
                 "(select object_id, collection_id_ref, title, album_name, file_format," +
                 " date_time_updated, status, duration_sec, file_size" +
                 " from video_" + mCloudPCId +
                 " where " + albumClause + filterStatus +
                 " and is_deleted = 0" +
                 // Sort collection list by collection title
                 " order by title desc)" +
                 " group by collection_id_ref" +
                 " order by album_name",
                 // For video vector
                 titleClause // Filter by item title
            };
    }

    // Selections by collection name and by video title.
    // Camera buckets and items without a file path are excluded.
    private String[] getLocalSearchSelection(){
        // Local selections use MediaStore columns and follow the same escaping and ESCAPE clause
        // as the cloud ones.
        String keyWord = Sys.replaceSqlSpecialChar(mKeyWord);
        // %%%s%% formats to %keyword%. For column title and keyword cat, the result begins title
        // LIKE '%cat%' ESCAPE '\'. It then excludes the camera bucket, the external camera bucket
        // ids from the activity, and rows whose _data path is null or empty.
        String localSearchSelection = "%s LIKE '%%%s%%'" + ESCAPE_CLAUSE // contain keyword
                + " AND " + MediaStore.Video.Media.BUCKET_ID + " <> '" + VideoDefine.CAMERA_BUCKET_ID + "'"
                + " AND " + MediaStore.Video.Media.BUCKET_ID + " NOT IN (" + mFragActivity.getExtCameraBucketIds() + ")"
                + " AND " + MediaStore.Video.Media.DATA + " IS NOT NULL" + " AND " + MediaStore.Video.Media.DATA + " <> ''";

        // Index 0 matches the keyword against bucket display names for collections, and index 1
        // against video titles. This order must line up with the URIs, projections and keys in
        // startLocalSearch.
        return new String[]{
            // Local collection vector
            String.format(localSearchSelection, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, keyWord),
            // Local video vector, query with filename(video item) keyword
            String.format(localSearchSelection, MediaStore.Video.Media.TITLE, keyWord),
               };
    }

    // Keys made of view type and key word, checked again when the result arrives.
    private Object[] getKeys(){
        // Each key is the view type digits, the long constant string as a separator, then the
        // keyword, for example <VIEW_TYPE_COLLECTIONS><separator>cat. parseCursor splits on the
        // same separator to get the view type back and to reject stale keywords.
        String cloudSearchCollection = String.valueOf(VideoDefine.VIEW_TYPE_COLLECTIONS) + "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752" + mKeyWord;
        String cloudSearchVideo = String.valueOf(VideoDefine.VIEW_TYPE_ALLVIDEOS) + "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752" + mKeyWord;
        return new String[] { cloudSearchCollection,  cloudSearchVideo };
    }

    private void startSearch() {
        // Skips the search when there is no keyword, or when the keyword starts with the last
        // keyword that found nothing. For example, after "xy" returned nothing, "xyz" is skipped
        // but "xa" is searched.
        if (mKeyWord != null && (mNoResultKeyWord == null || !mKeyWord.startsWith(mNoResultKeyWord))) {
            // The cloud sign-in check decides the source. Signed-in users search only the cloud
            // media table, and everyone else searches only the local media store.
            if (Sys.isSignedInAcerCloud(mFragActivity)) {
                startCloudSearch();
            } else {
                startLocalSearch();
            }
        } else {
            L.e(TAG, "mKeyWord: " + mKeyWord + ", mNoResultKeyWord: " + mNoResultKeyWord);
        }
    }

    private void startCloudSearch() {
        L.i(TAG, "key word: " + mKeyWord);
        // Without a table URI, the method returns before setting mQueryCount or starting any
        // query.
        Uri psnUri = CloudMediaManager.getMediaTableUri(mFragActivity, mCloudPCId);
        if(psnUri == null){
            L.w(TAG, "psnUri is null!!");
            return;
        }

        // Both URIs point at the same cloud table. The first one carries a
        // groupBy=collection_id_ref parameter for the collection query.
        Uri[] localLibUri =new Uri[] {
                psnUri.buildUpon().appendQueryParameter("groupBy","collection_id_ref").build(),
                psnUri,
        };

        // Index 0 has no projection because its selection is the full grouped statement. Index 1
        // uses the shared cloud item projection that parseCloudCursor reads.
        String[][] localLibProjections = new String[][] {
            null,
            VideoDefine.mProjection_new_item,
        };

        // The keys travel with each query in the same order as the URIs, so parseCursor can tell
        // whether a cursor holds collections or videos.
        Object[] keys = getKeys();
        String[] localSearchSelection = getCloudSearchSelection();
        // One result message (MSG_UPDATE_LIST_CONTENT) arrives per URI. Each message decrements this count, and
        // loading stays visible until it reaches 0.
        mQueryCount = localLibUri.length;

        // Per-query sort orders follow the same order: the long constant string for the collection
        // query and title for the video query.
        mDataFetcher.startTask   (VideoDefine.CONTENT_TYPE_CLOUD,
                            localLibUri,
                            localLibProjections,
                            localSearchSelection,
                            new String[][]{ null, null },
                            new String[]{ "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752",
                                          "title"},
                            null,
                            -1,
                            keys
                            );
    }

    private void startLocalSearch() {
        L.i(TAG, "key word: " + mKeyWord);
        // Both queries run against the external video table. Only the projection and selection
        // separate the collection query from the video query.
        Uri[] localLibUri =new Uri[] {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        };

        String [][] localLibProjections = new String [][] {
            VideoDefine.LOCAL_COLLECTION_PROJECTION, // Collection Vector
            VideoDefine.LOCAL_ITEM_PROJECTION,         // Video vector
        };

        Object[] keys = getKeys();
        String [] localSearchSelection = getLocalSearchSelection();
        // One result message (MSG_UPDATE_LIST_CONTENT) arrives per URI. Each message decrements this count, and
        // loading stays visible until it reaches 0.
        mQueryCount = localLibUri.length;

        // Collection rows are sorted by lowercased bucket name and then title, so
        // parseLocalCollectionCursor sees each bucket's rows together and in order. Video rows are
        // sorted by lowercased title, so case does not affect the order.
        mDataFetcher.startTask(VideoDefine.CONTENT_TYPE_LOCAL,
                            localLibUri,
                            localLibProjections,
                            localSearchSelection,
                            new String[][]{ null, null },
                            new String[]{ "lower(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "), lower("
                                        + MediaStore.Video.Media.TITLE + ")",
                                          "lower(" + MediaStore.Video.Media.TITLE + ")"},//SortOrder
                            null,
                            -1,
                            keys
                            );
    }

    private void startDlnaSearch() {
        L.i(TAG, "key word: " + mKeyWord);
        // Nothing happens after leaveSearch has released the browser, or when no device is
        // selected.
        if (mDLNAContainerBrowser == null || DLNASearchParam.DEVICE_ID == null) return;

        if (mActionBarHandler != null) {
            mActionBarHandler.setLoadingVisible(true);
        }
        // Clear browse list before entering this device.
        mDLNAContainerBrowser.finish();
        // The media type sent to the device depends only on DLNASearchParam.MS_DEVICE.
        String media_type = DLNASearchParam.MS_DEVICE ? "8" : "0";
        mDLNAContainerBrowser.prepareSearch(
               DLNASearchParam.DEVICE_ID, media_type, mKeyWord);
        // The old results are dropped when the device search is sent. New ones are read back by
        // parseDlnaList when message 4000 arrives.
        clearCachedResult(true);
    }

    private void loadSearchResult(int key, ArrayList<VideoListItem> tempList) {
        // A null list is only logged. An empty list leaves the static lists untouched, but the
        // watcher has already cleared them at the start of the search.
        if (tempList != null) {
            L.i(TAG, "key: " + key + ", list size: " + tempList.size());
            if (tempList.size() > 0) {
                // Load temp list to specific list.
                switch (key) {
                case VideoDefine.VIEW_TYPE_ALLVIDEOS:
                    if (sVideoList == null) {
                        sVideoList = new ArrayList<VideoListItem>();
                    } else {
                        sVideoList.clear();
                    }
                    sVideoList.addAll(tempList);
                    break;
                case VideoDefine.VIEW_TYPE_COLLECTIONS:
                    if (sCollectionList == null) {
                        sCollectionList = new ArrayList<VideoListItem>();
                    } else {
                        sCollectionList.clear();
                    }
                    sCollectionList.addAll(tempList);
                    break;
                default:
                    break;
                }
                // Clear temp list.
                tempList.clear();
            }
        } else {
            L.w(TAG, "tempList is null!");
        }
    }

    /**
     * Rebuilds the displayed list from the two static lists, each section led by a header, then
     * refreshes the adapter. It runs after every partial result, so collections can show before
     * the video query returns.
     */
    private void loadListItem() {
        if(sAllResultList == null){
            sAllResultList = new ImageArrayList<VideoListItem>();
        }else{
            sAllResultList.clear();
        }

        // One scratch list is reused for both sections. addTitleItem inserts the header into the
        // scratch list, so the static lists themselves never hold headers.
        ArrayList<VideoListItem> listWithTitle = new ArrayList<VideoListItem>();
        if (sCollectionList != null && sCollectionList.size() != 0){
            listWithTitle.addAll(sCollectionList);
            addTitleItem(listWithTitle, VideoDefine.VIEW_TYPE_COLLECTIONS);
            sAllResultList.addAll(listWithTitle);
        }

        // Clearing the scratch list does not touch sAllResultList, because addAll already copied
        // the element references. Example: 2 collections and 3 videos give 7 rows, a header and 2
        // collections, then a header and 3 videos.
        listWithTitle.clear();
        if (sVideoList != null && sVideoList.size() != 0) {
            listWithTitle.addAll(sVideoList);
            addTitleItem(listWithTitle, VideoDefine.VIEW_TYPE_ALLVIDEOS);
            sAllResultList.addAll(listWithTitle);
        }

        L.i(TAG, "sAllResultList size: " + sAllResultList.size());
        mListAdapter.notifyDataSetChanged();
    }

    private void addTitleItem(ArrayList<VideoListItem> list,
                              int type) {
            // Builds a header row and puts it at index 0 of the given list.
            String fmt = mFragActivity.getResources().getString(R.string.number_of_item);
            VideoListItem item = new VideoListItem();
            item.objectId = "fakeItem_objectId";
            // The adapter disables the header through ITEM_TYPE_TITLE. The fake objectId lets the
            // remove-cache loop in the context menu skip it.
            item.id = Long.MIN_VALUE;
            item.type = FragItemObj.ITEM_TYPE_TITLE;
            item.category = type;
            // The count is formatted before the header is inserted, so it counts only the real
            // items. For 3 videos the format string receives 3.
            item.countText = MessageFormat.format(fmt, list.size());

            switch (item.category) {
            case VideoDefine.VIEW_TYPE_COLLECTIONS:
                item.title = mFragActivity.getString(R.string.video_tab_collection) + " / " + item.countText;
                break;
            case VideoDefine.VIEW_TYPE_ALLVIDEOS:
                item.title = mFragActivity.getString(R.string.video_tab_allvideos) + " / " + item.countText;
                break;
            }
            list.add(0, item);
    }

    /**
     * Open video player of local collection video.
     *
     * @param entryPoint where player entries (detail view / my lib)
     * @param selectedPos position of selection
     * @param videoList item list
     */
    private void openVideoPlayer(int entryPoint, int selectedPos, ArrayList<VideoListItem> videoList) {
        if (videoList == null) {
            L.w(TAG, "videoList is null!");
            return;
        }
        // Only the item being opened stays checked. The 6001 message case acts on the first
        // checked item it finds.
        clearItemCheckStatus();
        VideoListItem selectedItem = videoList.get(selectedPos);
        selectedItem.checked = true;

        boolean inCloudPCRender = mFragActivity.isInCloudPCRender();
        // collection item, get items in this collection
        if (selectedItem.isContainer) {
            ArrayList<String> collectionIds = new ArrayList<String>();
            for (VideoListItem item : videoList) {
                collectionIds.add(item.collectionId);
            }
            videoList.clear();
            videoList.addAll(mDataManager.getCollectionItems(selectedItem.source, collectionIds));
            // With entry point 2, the menu play action, and outside CloudPC render mode, the
            // collection is pinned when any of its videos is not pinned yet. Playback still starts
            // afterwards.
            if (!inCloudPCRender && entryPoint == 2) {
                boolean toPin = false;
                for (int i = 0, len = videoList.size(); i < len; i++) {
                    VideoListItem item = videoList.get(i);
                    if (!item.pinned) {
                        toPin = true;
                        break;
                    }
                }
                if (toPin) {
                    mPinHandler.pinSingleItem(selectedItem.collectionId, sAllResultList, selectedItem, selectedPos, true);
                    mListView.invalidateViews();
                }
            }
        } else { // video item
            // A single cloud video that is not pinned starts pinning and returns without playing.
            // A pinned one whose status is not 8 only shows a downloading toast.
            if (!inCloudPCRender && selectedItem.source == VideoDefine.CONTENT_TYPE_CLOUD) {
                if (!selectedItem.pinned) { // auto start pin the item
                    mPinHandler.pinSingleItem(null, null, selectedItem, selectedPos, true);
                    mListView.invalidateViews();
                    return;
                } else if (selectedItem.status != 8) {
                    Toast.makeText(mFragActivity, R.string.cloud_item_downloading, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // Reached by local items, by collections, by cloud videos with status 8, and by any item
        // while in CloudPC render mode.
        VideoUtils.openPlayer(videoList, mFragActivity, selectedPos, selectedItem.source, entryPoint,inCloudPCRender);
    }

    private boolean parseDlnaList(){
        // Returns false only when there is no DBManager. Every other path returns true, including
        // a null result list.
        if (mDBManager == null) {
            L.w(TAG, "DBManager is null.");
            return false;
        }

        // The video list is created on the first parse. Later parses append to it.
        if (sVideoList == null) {
            sVideoList = new ArrayList<VideoListItem>();
        }
        // Reads video results 1 to Integer.MAX_VALUE, that is all stored ones, from the home-share
        // database.
        ArrayList<DlnaSearchResult> searchResultlist =
                mDBManager.getSearchResultsByMediaType(1, Integer.MAX_VALUE, "MediaType_Video");
        // Handle search result
        if (searchResultlist == null) {
            L.w(TAG,"search result list is null");
            // A null result list returns early, so neither the list nor its visibility is changed.
            return true;
        }
        for (DlnaSearchResult searchResult : searchResultlist) {
            int groupId = -1;
            try {
                // A group id that is not a number skips only that row. The loop then continues
                // with the next result.
                groupId = Integer.parseInt(searchResult.getGroupId());
            } catch(NumberFormatException e) {
                e.printStackTrace();
                continue;
            }
            // Only results in the VIDEO group become rows. Any other group is ignored.
            if (groupId == DlnaSearchResult.GroupId.VIDEO.ordinal()) {
                long id = searchResult.getDbId();
                boolean itemExist = false;
                // Linear search by database id, so a result already added by an earlier 4000
                // message is not added twice.
                for (VideoListItem existItem : sVideoList) {
                    if (existItem.id == id) {
                        itemExist = true;
                        break;
                    }
                }
                if (itemExist) {
                    L.i(TAG, "redundant item.");
                    continue;
                }
                VideoListItem item = new VideoListItem();
                item.id = id;
                item.objectId = String.valueOf(item.id);
                item.videoFile = searchResult.getItemName();
                item.thumbUrl = searchResult.getAlbumUrl();
                item.url = searchResult.getUrl();
                // The thumbnail hash is the MD5 of the thumbnail URL, or empty when the result has
                // none.
                item.thumbHash = item.thumbUrl != null ? Sys.md5(item.thumbUrl) : "";
                // Source 4 marks home-share items. openDlnaVideoPlayer passes the same value as
                // the player source.
                item.source = 4;
                item.album = searchResult.getVideoAlbum();
                item.title = searchResult.getItemName();
                item.mimeType = searchResult.getFormat();
                item.dateTaken = searchResult.getDateTaken();
                item.size = searchResult.getFileSize();
                item.isContainer = false;
                item.source = 4;
                item.duration = searchResult.getMusicDuration();
                item.category = VideoDefine.VIEW_TYPE_ALLVIDEOS;

                // Home-share videos get a duration subtitle like local and cloud videos.
                generateSubtitleForItem(item);
                sVideoList.add(item);
            }
        }
        // The displayed list is rebuilt with headers, and the list becomes visible once it has any
        // rows.
        loadListItem();
        if (!sAllResultList.isEmpty()) {
            mListView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    // Item count without title
    public static int getRealItemCount(){
       // On phones the static loadListItem puts a null placeholder at index 0, so one is
       // subtracted. A phone list of 5 entries reports 4 items, and a tablet list of 5 reports 5.
       if(sAllResultList == null ||sAllResultList.size() == 0){
            return 0;
        }else if(MainActivity.sIsTablet){
            return sAllResultList.size();
        }else{
            // sAllResultList has add title item, so minus 1
            return sAllResultList.size() - 1;
        }
    }

    /**
     * Load specific view type items to staic list.
     *
     * @param viewType item type, local item , cloud item
     * @param isResetImageBM true:clear all ; false:keep the bitmap
     */
    public static void loadListItem(int viewType, boolean isResetImageBM){

        // viewType is a bit mask: bit 1 adds collections and bit 2 adds videos. So 3 adds both, 2
        // adds only videos, and 0 adds nothing.
        boolean addCollections = (viewType & 1) == 1;
        boolean addVideos = (viewType & 2) == 2;
        if(sAllResultList == null){
            sAllResultList = new ImageArrayList<VideoListItem>();
        } else {
            // If necessary, pre-initialize components for loading Image BitMap again.
            if(isResetImageBM){
                sAllResultList.clear();
            }else{
                sAllResultList.clearWithoutCleanBitmap();
            }
        }

        if (sCollectionList != null && addCollections) {
            sAllResultList.addAll(sCollectionList);
        }
        if (sVideoList != null && addVideos) {
            sAllResultList.addAll(sVideoList);
        }

        // Items are merged and then sorted with ItemComparator, so collections and videos are
        // ordered together, not kept as two headed sections.
        if (!sAllResultList.isEmpty())
            Collections.sort(sAllResultList, new ItemComparator());
        // Placeholder for Title/ListView divider
        // Use first position for title
        if(!MainActivity.sIsTablet){
            sAllResultList.add(0, null);
        }
    }

    public static void loadPinStatus(ArrayList<VideoListItem> list, PinManager pinManager) {
        // A missing list or manager is logged and nothing is updated.
        if (pinManager == null || list == null) {
            Log.e(TAG, "loadPinStatus error! pinManager = " + pinManager + " ,list = " + list);
            return ;
        }
        // The manager checks the whole list first. Then each item refreshes its own pinned flag,
        // and null entries such as the phone placeholder are skipped.
        pinManager.checkItemPinStatus(list);
        for (VideoListItem item : list) {
            if (item != null) {
                item.updatePinned();
            }
        }
    }

    /** Clear cached result.
     *
     * @param resetResultList Clear result list as well if true.
     */
    public void clearCachedResult(boolean resetResultList) {
        // The collection and video lists are static and shared. Clearing them here also empties
        // what other code sees through the static loadListItem.
        if (sCollectionList != null) {
            sCollectionList.clear();
        }
        if (sVideoList != null) {
            sVideoList.clear();
        }
        // With false, the displayed list keeps its rows while the source lists are emptied.
        if (resetResultList && sAllResultList != null) {
            sAllResultList.clear();
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /** Stop running queries, release home share components and clear results. */
    public void leaveSearch() {
        // The flag is set first, so messages already queued on mHandler are ignored by the time
        // the rest of the teardown runs.
        mLeaveSearch = true;
        unregisterContentObserver();
        if (mDataFetcher != null) {
            mDataFetcher.stopTask();
        }
        // The browser and the menu helper are finalized and then set to null. startDlnaSearch, the
        // cancel listener and message 4008 check the browser for null before use.
        if (mDLNAContainerBrowser != null) {
            mDLNAContainerBrowser.finalize();
            mDLNAContainerBrowser = null;
        }
        if (mDLNAContextMenuAct != null) {
            mDLNAContextMenuAct.finalize();
            mDLNAContextMenuAct = null;
        }
        clearCachedResult(true);
        if (mSearchInputBar != null) {
            mSearchInputBar.clearFocus();
            mSearchInputBar.hideSoftKeyBoard();
        }
    }

    public void registerMyReceiver() {
        // Listens for the three download broadcast actions: start, progress and complete. Each
        // call must be paired with unregisterMyReceiver, because Android's unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE");
        intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS");
        intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_VIDEO_START");
        mFragActivity.registerReceiver(mReceiver, intentFilter);
    }

    public void unregisterMyReceiver() {
        mFragActivity.unregisterReceiver(mReceiver);
    }

    /**
     * The stored state picks the cloud icon image in updateListItemView. It takes effect on the
     * next row redraw.
     */
    public void setIoacState(int state) {
        mIoacState = state;
    }

    public void invalidateListView() {
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    /**
     * Handle msg.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // After leaveSearch every message is dropped, including late query results and
            // thumbnail loads.
            if (mLeaveSearch) {
                L.w(TAG, "already leave search fragment. do not need to handle any messages.");
                return;
            }
            L.i(TAG, "message: " + msg.what);
            switch (msg.what) {
            case VideoDefine.MSG_UPDATE_LIST_CONTENT:
                // Each result message lowers the pending count. For a local search, the collection
                // message leaves 1 and shows collections; the video message leaves 0 and hides
                // loading.
                mQueryCount--;
                int key = msg.arg1;
                @SuppressWarnings("unchecked")
                ArrayList<VideoListItem> tempList = (ArrayList<VideoListItem>) msg.obj;
                if (tempList != null) {
                    loadSearchResult(key, tempList);
                }
                // The list is rebuilt even when obj is null, so the pending count and the
                // visibility below still update.
                loadListItem();

                if (mQueryCount <= 0) {
                    if (mActionBarHandler != null) {
                        // hide loading progress bar
                        mActionBarHandler.setLoadingVisible(false);
                    }
                    // Checked only after the last expected message. A non-empty list clears the
                    // no-content text.
                    if (sAllResultList.isEmpty()) {
                        // Remember the key word without results, longer ones starting with it are skipped.
                        if (!mIsHomeShare) {
                            // In local and cloud mode the keyword that found nothing is stored,
                            // and startSearch skips longer keywords that start with it.
                            mNoResultKeyWord = mKeyWord;
                        }
                        mFragActivity.setNoContentTxt(true, false, R.string.no_items_match_your_search);
                    }  else {
                        mFragActivity.setNoContentTxt(false, false);
                    }
                }

                // Any remembered downloading and uploading items are cleared once results arrive,
                // and the list is made visible again.
                mPinManager.clearDownloadingItem();
                mUploadManager.clearUploadingItem();
                mListView.setVisibility(View.VISIBLE);
                break;
            case VideoDefine.MSG_START_DLNA_SEARCH:
                startDlnaSearch();
                break;
            // arg1 selects the action for the first checked row in the result list. Action 3
            // deletes it, 6 shares it and 2 pins it.
            case 6001:
                int action = msg.arg1;
                VideoListItem targetItem = null;
                for (VideoListItem item : sAllResultList) {
                    if (item.checked) {
                        targetItem = item;
                        break;
                    }
                }
                // Without a checked row the action is logged and dropped.
                if (targetItem == null) {
                    L.w(TAG, "nothing is checked, cannot handle the Config.MSG_IOAC_WAKE_UP_SUCCESS further.");
                    break;
                }
                if (action == 3) {
                    mCurrentSelectedItem = targetItem;
                    // Pre-setting item for following Delete steps.
                    confirmDelete();
                } else if (action == 6) {
                    // Do sharing for all selected items.
                    prepareCloudShare(targetItem);
                } else if (action == 2) {
                    // The pin uses the row's current index in sAllResultList, then all visible
                    // rows are redrawn.
                    mPinHandler.pinSingleItem(null, null, targetItem, sAllResultList.indexOf(targetItem), true);
                    mListView.invalidateViews();
                } else {
                    L.w(TAG, "invalid action: " + action);
                }

                break;
            case 6200:

                // The cloud state is read again, and every visible row is redrawn so cloud icons
                // use it.
                mIoacState = mFragActivity.getCloudState();
                mListView.invalidateViews();
                break;
            case ImageDLCallback.MSG_IMAGE_LOADED:
                synchronized (TAG) {
                    VideoListItem item = (VideoListItem)msg.obj;
                    // A missing or recycled bitmap is skipped, because setting it would draw
                    // nothing or fail.
                    Bitmap bitmap = item.bitmap;
                    if(bitmap == null||bitmap.isRecycled()){
                        break;
                    }
                    int min = mListView.getFirstVisiblePosition();
                    int max = mListView.getLastVisiblePosition();
                    int pos = msg.arg1;

                    // View corresponded to target view should exist.
                    if (pos < min || pos > max || pos >= sAllResultList.size() || item.imageThumbnail == null) {
                        break;
                    }

                    // Position 0 looks up the row view from the list itself and refreshes the
                    // stored thumbnail view before setting the bitmap. Other positions use the
                    // view saved by getView.
                    if (pos != 0) {
                        item.imageThumbnail.setImageBitmap(bitmap);
                    }  else {
                        // Get the cover of the visible first item.
                        View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
                        if (view != null) {
                            item.imageThumbnail = (ImageView)view.findViewById(R.id.id_video_thumb);
                            item.imageThumbnail.setImageBitmap(bitmap);
                        }
                    }
                }

                break;
            case 4000:
                // The home-share search results are parsed into sVideoList and shown.
                parseDlnaList();
                break;
            case 4005: {
                mDLNAContainerBrowser.searchDevice(true);
            } break;
            case 4007:
            {
                mDLNAContainerBrowser.startBrowse(msg.arg1);
            }
            break;
            case 4008:
                if (mDLNAContainerBrowser != null) {
                    mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
                }
                break;
            case 4012:
            {
                @SuppressWarnings("unchecked")
                ArrayList<Long> dbIds = (ArrayList<Long>)msg.obj;
                if (dbIds == null) {
                    break;
                }
                long [] dbIdArray = new long[dbIds.size()];
                int i =0;
                for (long id : dbIds) {
                    dbIdArray[i++] = id;
                }
                // mPreviewAction, set by startPreview, chooses what to do with the ids: show
                // details for the selected item, save the items, or open the player in select
                // mode.
                if (mPreviewAction == R.string.menu_view_details) {
                    DetailDialogBuilder.DetailDialogInfo info = InfoGenerator.getDetailInfo(dbIdArray, mDBManager, mCurrentSelectedItem.title);
                    if (info != null) {
                        showDetailDialog(info);
                    }
                } else if (mPreviewAction == R.string.quick_item_save) {
                    boolean result = mDLNAContextMenuAct.startDLNASaveFrom(dbIdArray, 1, mDBManager);
                    if (!result) {
                        Toast.makeText(mFragActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
                    }
                } else if (mPreviewAction == R.string.quick_item_play) {
                    openDlnaVideoPlayer(1, null);
                }
                // The progress dialog that startPreview showed is dismissed once the preview
                // result has been handled.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
                break;
            case 4009:
            {
                // Browse failure hides both loading indicators and shows a failure toast.
                if (mActionBarHandler != null) {
                    mActionBarHandler.setLoadingVisible(false);
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mFragActivity, R.string.fail_browse, Toast.LENGTH_SHORT).show();
            }
                break;
            case VideoDefine.MSG_DELETE_VIDEO_COMPLETE:
                // obj holds the deleted items and arg1 the string id for a single-item message.
                finishDelete((ArrayList<BaseListItem>)msg.obj, msg.arg1);
                break;
            case 4011:
                // Ends a home-share search. Loading is hidden, then either the no-match text is
                // shown or the list is made visible.
                if (mActionBarHandler != null) {
                    mActionBarHandler.setLoadingVisible(false);
                }
                if (sAllResultList.isEmpty()){
                    mFragActivity.setNoContentTxt(true, false, R.string.no_items_match_your_search);
                } else  {
                    mListView.setVisibility(View.VISIBLE);
                    mFragActivity.setNoContentTxt(false, false);
                }
                break;
            case 6300:
            case 6301:
                // obj holds the new cloud PC id as a Long. An unchanged id is only logged.
                if(mCloudPCId == (Long)msg.obj){
                    L.i(TAG, "cloud pc id is not changed.");
                }else{
                    // The id is part of the table name and of every cloud URL. While signed in and
                    // not in home-share mode, the app is relaunched so queries use the new id.
                    mCloudPCId = (Long)msg.obj;
                    if(Sys.isSignedInAcerCloud(mFragActivity) && !mIsHomeShare){
                        //Relaunch current app, we need to re-query data to make sure
                        //correct parameters.
                        VideoUtils.relaunchAp(mFragActivity);
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    // Receive cloud video download start, progress and complete broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any action other than the three registered download
            // actions.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!(action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE") ||
                    action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_START") ||
                    action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS"))) {
                return;
            }
            // -1 is the default when the id extra is missing, and such broadcasts are ignored.
            long downloadId = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
            if (downloadId == -1 || mPinManager == null) {
                return;
            }
            BaseListItem item = null;
            // Progress updates prefer the item the pin manager marked as downloading. Otherwise
            // the item is looked up by id in the displayed list.
            if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS".equals(action)) {
                if (!mPinManager.isDownloadingItemAssigned()) {
                    item = mPinHandler.getItemById(downloadId, sAllResultList);
                    if (item == null) {
                        Log.i(TAG, "item is null, downloadId: " + downloadId);
                        return;
                    }
                } else {
                    item = (BaseListItem) mPinManager.getDownloadingItem();
                }
                int percentage = intent.getIntExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", 0);
                // An unchanged percentage returns early, so repeated progress broadcasts do not
                // redraw the row.
                if (item.percentage == percentage) {
                    Log.i(TAG, "download progress do not need to update.");
                    return;
                }
                item.percentage = percentage;
            } else {
                // Start and complete broadcasts always look the item up by id in the displayed
                // list.
                item = mPinHandler.getItemById(downloadId, sAllResultList);
                if (item == null) {
                    Log.i(TAG, "item is null, downloadId: " + downloadId);
                    // Item not in the results: refresh the search when online content is hidden
                    if (action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE") && !mIsHomeShare
                                && MainActivity.sHideOnlineContent
                                && Sys.isSignedInAcerCloud(mFragActivity)) {
                        startSearch();
                    }
                    return;
                }
                // Start sets the percentage to 0 and marks the item as downloading. Complete
                // clears that mark.
                if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_START".equals(action)) {
                    item.percentage = 0;
                    mPinManager.setDownloadingItem(item);
                } else if ("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE".equals(action)) {
                    mPinManager.clearDownloadingItem();
                }
            }
            // After its pin status is refreshed, only a visible row is redrawn. With first visible
            // row 10 and item at 12, child 2 is updated.
            mPinManager.checkItemPinStatus(item);

            int pos = sAllResultList.indexOf(item);
            if (pos >= 0 && pos >= mListView.getFirstVisiblePosition()
                    && pos <= mListView.getLastVisiblePosition()) {
                View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
                updateListItemView(view, item);
            }
        }
    };

    private final View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set in getView. The tapped row becomes the only checked
            // item, the one message 6001 acts on.
            int position = (Integer) v.getTag();
            clearItemCheckStatus();
            VideoListItem item = sAllResultList.get(position);
            item.checked = true;
            // The observer reruns the search once the cloud data changes after this pin request.
            registerContentObserver();
            // The last argument is true only when the cloud icon itself was tapped, and false for
            // the waiting and progress icons.
            mPinHandler.pinSingleItem(null, null, item, position, (v.getId() == R.id.image_item_cloud));
            mListView.invalidateViews();
        }
    };

    /**
     * Invoked when item clicked.
     */
    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Null for the phone placeholder row, which is then ignored.
            VideoListItem item = sAllResultList.get(position);
            if (item == null) {
                L.w(TAG, "item is null, position: " + position);
                return;
            }

            // Open Item.
            switch(item.category) {
            // Collections open their video list. Videos play from the device in home-share mode,
            // or otherwise from sVideoList at the item's index with entry point 1.
            case VideoDefine.VIEW_TYPE_COLLECTIONS:
                launchVideoListFrag(item);
                break;
            case VideoDefine.VIEW_TYPE_ALLVIDEOS:
                if (mIsHomeShare) {
                    openDlnaVideoPlayer(0, item);
                } else {
                    openVideoPlayer(1, sVideoList.indexOf(item), sVideoList);
                }
                break;
            default:
                L.w(TAG, "wrong category: " + item.category);
                // An unknown category returns before the keyboard is hidden.
                return;
            }

            if (mSearchInputBar != null) {
                mSearchInputBar.hideSoftKeyBoard();
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                View view, int position, long id) {
            // The pressed row is remembered for the menu action that follows. Returning true
            // consumes the long press, so no item click follows it.
            mCurrentSelectedItem = sAllResultList.get(position);
            mContextMenu.show(view, position, mCurrentSelectedItem);
            return true;
        }
    };

    private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener(){
        // First visible row at the previous onScroll call, used to tell the scroll direction.
        private int mLastVisibleItem = 0;
        // First visible row when out-of-range bitmaps were last cleared.
        private int mLastCleanPos = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            ArrayList<? extends BaseListItem> list = sAllResultList;
            if(list == null || list.isEmpty()) {
                return;
            }
            // Ever changed position and ever scrolled.
            if(mLastVisibleItem != firstVisibleItem){
                // Moving to a larger first row means scrolling down. Equal positions leave the
                // direction unchanged.
                mScrollDirection = mLastVisibleItem < firstVisibleItem?
                            View.FOCUS_DOWN : View.FOCUS_UP;
                // Clear out range bitmap as scroll
                // visibleItemCount: max I can see.
                if(Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount){
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, list);
                }
            }

            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch(scrollState) {
            // When scrolling stops, downloads for the rows around the visible range are queued and
            // the saved UI priority is restored.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
                // Make UI Thread Keep UI Priority when it is idle.
                ensureDLVisibleItem(view);
                Process.setThreadPriority(mUIThreadPriority);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
            default:
                // Raise UI thread priority while scrolling.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                break;
            }
        }
    };

    private final QuickActionPopupWindow.OnQuickItemClickListener mContextMenuClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {

        @Override
        public void onClick(View view, int action, int pos) {
            // The menu is closed, and the selected row becomes the only checked one.
            mContextMenu.dismiss();
            clearItemCheckStatus();
            mCurrentSelectedItem.checked = true;

            // A one-item list used when playing from the menu.
            ArrayList<VideoListItem> list = new ArrayList<VideoListItem>();
            list.add(mCurrentSelectedItem);
            switch (action) {
            // Both delete entries open the same confirmation dialog. Confirming runs confirmDelete
            // on mCurrentSelectedItem.
            case R.string.menu_delete_from_all_devices :
            case R.string.menu_delete_from_this_device :
                if (mFragActivity != null) {
                    mFragActivity.showDeleteDialog(mFragActivity, mConfirmDeleteDialog,
                            mConfirmDeleteListener, mCancelListener);
                }
                break;
            case R.string.quick_item_save :
                // Save goes through a preview browse of the item on the device. The result is
                // handled by message 4012.
                startPreview(R.string.quick_item_save, new String[] {mCurrentSelectedItem.objectId});
                break;
            case R.string.menu_download :
            case R.string.menu_remove_cache : {
                // pinSingleItem receives !pinned, so it pins an unpinned item and unpins a pinned
                // one.
                boolean isRemoveCache = action == R.string.menu_remove_cache;
                int accessCount = mPinHandler.pinSingleItem(
                        null, null, mCurrentSelectedItem,
                        sAllResultList.indexOf(mCurrentSelectedItem),
                        !mCurrentSelectedItem.pinned);
                // With online content hidden, drop the item whose cache was removed from the results.
                if (accessCount > 0 && isRemoveCache && mCurrentSelectedItem != null
                        && MainActivity.sHideOnlineContent) {
                    for (int i = 0, len = sAllResultList.size(); i < len; i++) {
                        VideoListItem cacheItem = sAllResultList.get(i);
                        if (cacheItem != null && cacheItem.objectId != null
                                && !cacheItem.objectId.equals("fakeItem_objectId")
                                && cacheItem.isContainer == mCurrentSelectedItem.isContainer) {
                            boolean isMatch = false;
                            if (cacheItem.isContainer) {
                                if (cacheItem.collectionId != null) {
                                    isMatch = cacheItem.collectionId.equals(mCurrentSelectedItem.collectionId);
                                }
                            } else {
                                isMatch = cacheItem.objectId.equals(mCurrentSelectedItem.objectId);
                            }
                            if (isMatch) {
                                sAllResultList.remove(i);
                                break;
                            }
                        }
                    }
                }
                if(mListAdapter != null){
                    mListAdapter.notifyDataSetChanged();
                }
                // Registers the one-shot observer, so the search reruns once the cloud data
                // changes.
                registerContentObserver();
            }
                break;
            case R.string.menu_view_details :
                // Local and cloud items build the detail dialog directly. Home-share items need a
                // preview browse first, and the dialog appears on message 4012.
                if (!mIsHomeShare) {
                    setDetailDialog(mCurrentSelectedItem);
                } else {
                    startPreview(R.string.menu_view_details, new String[] {mCurrentSelectedItem.objectId});
                }
                break;
            case R.string.quick_item_play :
                 // Home-share play goes through a preview browse. Other items open the player with
                 // entry point 2 and the one-item list.
                 if(mIsHomeShare) {
                     startPreview(R.string.quick_item_play, new String[] {mCurrentSelectedItem.objectId});
                 } else {
                     openVideoPlayer(2, 0, list);
                 }
                 break;
            case R.string.quick_item_share :
                // Signed-in users share through the cloud share path. Others scan the item's url
                // path and share the resulting content URI through a chooser.
                if (Sys.isSignedInAcerCloud(mFragActivity)) {
                    prepareCloudShare(mCurrentSelectedItem);
                } else {
                    MediaScannerConnection.scanFile(mFragActivity,
                            new String[] { mCurrentSelectedItem.url},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("video/*");
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                            // Grant read permission to the receiving app
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mFragActivity.startActivity(Intent.createChooser(intent,
                                    mFragActivity.getString(R.string.menu_text_share)));
                        }
                    });
                }
                break;
            default:
            	// Do nothing if action event does not fall into expected categories
                break;
            }
        }
    };

    private View.OnClickListener mConfirmDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Confirming in the dialog deletes mCurrentSelectedItem.
            confirmDelete();
        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancelling only closes the dialog.
            if (mConfirmDeleteDialog != null) {
                mConfirmDeleteDialog.dismiss();
            }
        }
    };

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the static result list on every call, so a rebuild shows after
            // notifyDataSetChanged.
            return (sAllResultList != null ? sAllResultList.size() : 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes the list ask isEnabled for each row. That is how header rows become
            // unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, and positions past the end report disabled.
            if (sAllResultList != null && sAllResultList.size() > position) {
                return sAllResultList.get(position).type != FragItemObj.ITEM_TYPE_TITLE;
            } else {
                return false;
            }
        }

        @Override
        public Object getItem(int position) {
            return (sAllResultList != null && sAllResultList.size() > position)
                    ? sAllResultList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each recycled view's tag holds the layout resource id it was inflated from. A view
            // is reused only when its tag matches the layout this row needs, so a recycled album
            // row shown as a video is inflated again.
            if (sAllResultList != null && position < sAllResultList.size()) {
                VideoListItem item = sAllResultList.get(position);
                // The phone placeholder row gets a fresh title layout with no tag.
                if (item == null) {
                    // Placeholder item
                    convertView = mInflater.inflate(R.layout.search_result_list_category_title, null);
                } else if (FragItemObj.ITEM_TYPE_TITLE == item.type) {
                    // Title item
                    if (convertView == null || (Integer)convertView.getTag() != R.layout.search_result_list_category_title) {
                        convertView = mInflater.inflate(R.layout.search_result_list_category_title, null);
                        convertView.setTag(R.layout.search_result_list_category_title);
                    }
                    TextView title = (TextView)convertView.findViewById(R.id.title);

                    title.setText(item.title);
                } else {
                    int listItemLayout = 0;
                    if (item.category == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
                        listItemLayout = R.layout.search_result_list_single_item;
                    } else if (item.category == VideoDefine.VIEW_TYPE_COLLECTIONS) {
                        listItemLayout = R.layout.search_result_list_album_item;
                    }
                    if (convertView == null || (Integer)convertView.getTag() != listItemLayout) {
                        convertView = mInflater.inflate(listItemLayout, null);
                        convertView.setTag(listItemLayout);
                    }
                    TextView title = (TextView)convertView.findViewById(R.id.title);
                    TextView subtitle = (TextView)convertView.findViewById(R.id.subtitle);
                    ImageView imgCloud = (ImageView)convertView.findViewById(R.id.image_item_cloud);
                    ImageView imgWaiting = (ImageView)convertView.findViewById(R.id.image_item_wait);
                    ImageView imgDownloading = (ImageView)convertView.findViewById(R.id.image_item_progressing);

                    // Each icon stores the row position for mCloudIconClickListener, which reads
                    // it back as an Integer.
                    imgCloud.setTag(position);
                    imgCloud.setOnClickListener(mCloudIconClickListener);
                    imgWaiting.setTag(position);
                    imgWaiting.setOnClickListener(mCloudIconClickListener);
                    imgDownloading.setTag(position);
                    imgDownloading.setOnClickListener(mCloudIconClickListener);

                    if (title != null) {
                        title.setText(item.title);
                    }
                    if (subtitle != null) {
                        subtitle.setText(item.subtitle);
                    }

                    // Stored so that a later thumbnail message (MSG_IMAGE_LOADED) can set the bitmap on this
                    // row.
                    item.imageThumbnail = (ImageView)convertView.findViewById(R.id.albumCover);
                    // Shows the cached thumbnail, or a default icon plus a download request.
                    assignItemImage(item, position);
                    // Sets the cloud, waiting and progress icons for the row's download state.
                    updateListItemView(convertView, item);
                }
            } else {
                // Positions past the end of the list get an empty title layout.
                convertView = mInflater.inflate(R.layout.search_result_list_category_title, null);
            }

            return convertView;
        }
    }

    // Key word whose search found no items; longer key words starting with it are not searched.
    private String mNoResultKeyWord = null;

    private void assignItemImage(VideoListItem item, int pos) {

        // A cached bitmap is reused unless it was recycled, for example by the out-of-range
        // clearing during scroll.
        if (item.bitmap != null && !item.bitmap.isRecycled()) {
            item.imageThumbnail.setImageBitmap(item.bitmap);
        } else {
            // Collections and single videos get different placeholders. The downloaded image later
            // arrives through MSG_IMAGE_LOADED.
            if (item.isContainer) {
                item.imageThumbnail.setImageResource(R.drawable.ic_video_collection_search_default);
            } else {
                item.imageThumbnail.setImageResource(R.drawable.ic_video_singlevideo_search_default);
            }
            // trigger download
            triggerDownload(pos);
        }
    }

    /**
     * Launch video list fragment for specific disc(i.e: local disc) and collection(i.e. album).
     *
     * @param item  item for collection clicked.
     */
    private void launchVideoListFrag(VideoListItem item) {

        // The collection id and album name are passed to VideoListFrag, which then shows that
        // collection.
        Bundle args = new Bundle();
        Fragment frag = new VideoListFrag();

        L.i(TAG, "item.album: " + item.album + ", item.collectionId: " + item.collectionId);

        // Pass collection id and name to video list fragment.
        args.putString("com.galdador.c5video.extra.EXTRA_CONTAINER_ID", item.collectionId);
        args.putString("com.galdador.c5video.extra.EXTRA_CONTAINER_NAME", item.album);
        frag.setArguments(args);

        // The fragment replaces the content of R.id.details. The last argument is true while
        // MainActivity.sSearchCount is below 2.
        FragComponent.switchFragment(R.id.details,
                                     mFragActivity.getSupportFragmentManager(),
                                     frag,
                                     MainActivity.sSearchCount < 2);
    }

    /** Register content observer to monitor cloud status change */
    private void registerContentObserver() {
        // Only one observer exists at a time. A second request while one is registered does
        // nothing.
        if (mContentObserver == null) {
            Uri uri = mFragActivity.getCloudMediaUri();
            // With no URI nothing is registered, and a later request tries again.
            if (uri == null) { // on changing state, uri may be null
                return;
            }
            // Built on mHandler, so onChange runs on the handler's thread together with the other
            // UI work.
            mContentObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Run the search again with the current key word
                    String keyWord = mKeyWord;
                    mKeyWord = "";
                    mSearchTextWatcher.onTextChanged(keyWord, 0, 0, 0);
                    // Unregistered after the first change, so each registration causes at most one
                    // re-search.
                    unregisterContentObserver();
                }
            };
            // true also reports changes to URIs below the cloud media URI.
            mFragActivity.getContentResolver().registerContentObserver(uri, true, mContentObserver);
        }
    }

    /** Unregister content observer */
    private void unregisterContentObserver() {
        // Always leaves the field null, so the next registerContentObserver creates a new
        // observer.
        if (mContentObserver != null) {
            mFragActivity.getContentResolver().unregisterContentObserver(mContentObserver);
        }
        mContentObserver = null;
    }

    /**
     * Cancels pending thumbnail downloads and starts them again for the visible items,
     * extended in the scroll direction.
     *
     * @param view        list view
     */
    private void ensureDLVisibleItem(AbsListView view) {

        // Nothing is queued without results or a downloader.
        if (sAllResultList == null || sAllResultList.isEmpty() || mImageDownloader == null) {
            return;
        }
        // Pending downloads are dropped first, so only rows near the current position are fetched.
        mImageDownloader.finish();
        int lastListPos = sAllResultList.size() - 1;

        // Used to prefer downloading more items in front of wanted range.
        int front = view.getFirstVisiblePosition();
        int rear = view.getLastVisiblePosition();
        // Extra rows are half of 150 minus the visible span. With rows 20 to 29 visible, distance
        // is (150 - 9) / 2 = 70.
        int distance = 150 - (rear - front);
        distance /= 2;

        // Scrolling down fetches from the first visible row forward. In the example that is rows
        // 20 through 99, clamped to the last index.
        if (mScrollDirection == View.FOCUS_DOWN) {
            front = front < 0 ? 0 : front;
            rear += distance;
            rear = rear > lastListPos ? lastListPos : rear;
            for (int i = front; i <= rear; i++) {
                triggerDownload(i);
            }
        } else {
            // Scrolling up fetches backwards from the last visible row. In the example that is
            // rows 29 down to 0, because front 20 - 70 = -50 is clamped to 0.
            rear = rear >= lastListPos ? lastListPos : rear;
            front -= distance;
            front = front < 0 ? 0: front;
            for (int i = rear; i >= front ; i--) {
                triggerDownload(i);
            }
        }
    }

    /**
     * Create download task of specific position image.
     *
     * @param position  position of list
     * @return          true valid, otherwise false
     */
    private boolean triggerDownload(int position) {

        // Returns false without a downloader, for a position past the end, or for the null
        // placeholder row.
        if (!(mImageDownloader != null &&
              sAllResultList != null &&
              position < sAllResultList.size())) {
            return false;
        }
        VideoListItem item = sAllResultList.get(position);
        if (item == null) {
            return false;
        }

        // The item's source is mapped to the downloader's source value.
        int clearLoadSource = VideoUtils.transferImageDownloadSource(item.source);
        // The callback carries the item, its position, the current token and mHandler. The
        // MSG_IMAGE_LOADED case reads the item from obj and the position from arg1.
        ImageDLCallback imgDLCallback = new ImageDLCallback(item, position, mTimeToken, mHandler);
        mImageDownloader.download(item.thumbUrl, item.objectId, item.id, imgDLCallback, clearLoadSource);
        return true;
    }

    /**
     * Show the cloud, download progress or waiting icon of a cloud item that is not downloaded.
     *
     * @param view               The item view within list for updating cloud item.
     * @param item               The item object that holds the cloud status.
     */
    private void updateListItemView(View view, BaseListItem item) {
        // A null item is logged and the row is not changed.
        if (item == null) {
            Log.e(TAG, "item == null");
            return ;
        }

        ImageView cloudIcon = ((ImageView) view.findViewById(R.id.image_item_cloud));
        ImageView downloadProgressIcon = (ImageView) view.findViewById(R.id.image_item_progressing);
        ImageView waitingIcon = (ImageView) view.findViewById(R.id.image_item_wait);

        int visibleCloud = View.GONE;
        int visibleWaiting = View.GONE;
        int visibleProgress = View.GONE;

        // Only cloud items whose status is not 8 show an icon. Status 2 shows progress, 33 shows
        // the cloud icon, and any other status shows the waiting icon. Local, home-share and
        // status-8 items hide all three.
        if (item.source == VideoDefine.CONTENT_TYPE_CLOUD && item.status != 8) {
            if (item.status == 2) {
                visibleProgress = View.VISIBLE;
            } else if (item.status == 33) {
                visibleCloud = View.VISIBLE;
            } else {
                visibleWaiting = View.VISIBLE;
            }
        }

        if (cloudIcon != null) {
            // The cloud icon image depends on the device type and on the last stored mIoacState.
            cloudIcon.setImageResource(Sys.getCloudImgRes(MainActivity.sIsTablet, false, mIoacState));
            cloudIcon.setVisibility(visibleCloud);
        }

        if (waitingIcon != null) {
            waitingIcon.setVisibility(visibleWaiting);
        }

        if (downloadProgressIcon != null) {
            if (visibleProgress == View.VISIBLE) {
                // The progress image is picked from the item's percentage and direction, and only
                // while progress is shown.
                downloadProgressIcon.setImageResource(Sys.getProgressResource(item.percentage, true, item.direction));
            }
            downloadProgressIcon.setVisibility(visibleProgress);
        }
    }
    /**
     * Open player for playing dlna video.
     *
     * @param dbTblId  database table id
     * @param videoListItem     video list item
     */
    private void openDlnaVideoPlayer(int dbTblId, VideoListItem videoListItem) {
        Intent intent = new Intent();
        intent.setClass(mFragActivity, VideoPlayer.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.galdador.c5video.extra.FROM_INSIDE_APP", true);
        // dbTblId 1 opens the preview result in select mode at position 0. dbTblId 0 opens one
        // item by db id, positioned by its index in sVideoList, the videos that the player plays.
        if (dbTblId == 1) {
            bundle.putBoolean("com.galdador.android.clearfi.extra.SELECT_MODE", true);
            bundle.putInt("com.galdador.android.clearfi.extra.ITEM_POS", 0);
        } else if (dbTblId == 0) {
            bundle.putBoolean("com.galdador.android.clearfi.extra.SELECT_MODE", false);
            bundle.putLong("com.galdador.android.clearfi.extra.ITEM_DB_ID", videoListItem.id);
            bundle.putInt("com.galdador.android.clearfi.extra.ITEM_POS", sVideoList.indexOf(videoListItem));
        }
        bundle.putInt("com.galdador.android.clearfi.extra.DB_TBL_ID", dbTblId);
        bundle.putInt("com.galdador.c5video.extra.PLAYER_SOURCE", 4);
        // The player gets the selected device id and source 4, the same source value given to
        // home-share items.
        bundle.putString("com.galdador.android.clearfi.extra.DMS_UUID", DLNASearchParam.DEVICE_ID);
        intent.putExtras(bundle);

        mFragActivity.startActivity(intent);
    }

    /** Start share video function immediately */
    private void prepareCloudShare(VideoListItem item) {
        // Status 8 means a local copy exists and its path is shared directly. Otherwise the item's
        // url is shared after a network check.
        boolean [] hasLocalCopyArray = new boolean [] {item.status == 8 };
        String [] urlArray = new String []{ hasLocalCopyArray[0]?  item.localCopyPath : item.url};
        String [] titleArray = new String []{item.title};
        long totalBytes = 0;

        totalBytes += item.size;

        // The check passes action 6, the value that the 6001 message case routes back to
        // prepareCloudShare. Items with a local copy skip the check.
        boolean startSend = !hasLocalCopyArray[0] ? mFragActivity.checkNetworkAndIOAC(sAllResultList.indexOf(item), 6, null)
                : true;
        if(startSend){
            mDLNAContextMenuAct.startCloudSend(urlArray, titleArray, hasLocalCopyArray, totalBytes, 1);
        }
    }

    private QuestionDialog mConfirmDeleteDialog;

    /** Prepare delete action. */
    private void confirmDelete() {
        VideoListItem item = mCurrentSelectedItem;
        // Items without a url are not deleted.
        if (item ==null || item.url == null) {
            return;
        }
        ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
        list.add(item);
        // The progress dialog is shown only when the delete request was accepted. finishDelete
        // dismisses it.
        if (mDeleteHandler.deleteItems(list)) {
            mProgressDialog.show();
        }
    }

    /** Get detail dialog info and show the info dialog. */
    private void setDetailDialog(VideoListItem item) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();

        // Collections use info type 8 with a video count. Videos use type 1 with album and file
        // name. A size of 0 or less leaves the size empty.
        if (item.isContainer) { // is Collection item
            info.type = 8;
            info.filename = item.title;
            info.videoCount = item.count;
            info.fileSize = item.size > 0 ? Sys.getSizeString(mFragActivity, item.size) : null;

        } else { // is video item
            info.type = 1;
            info.filename = item.title;
            info.album = item.album;
            info.title = item.videoFile;
            info.fileSize = item.size > 0 ? Sys.getSizeString(mFragActivity, item.size) : null;
        }

        showDetailDialog(info);
    }

    private void showDetailDialog(DetailDialogBuilder.DetailDialogInfo info) {
        // Shared by the local detail path and by the preview result for home-share items.
        DetailDialogBuilder detDialogBuilder = new DetailDialogBuilder(mFragActivity);
        detDialogBuilder.setInfo(info);
        detDialogBuilder.show();
    }

    // Browse the selected home share item before running the given action.
    private void startPreview(int action, String[] cntId) {
        // The dialog is shown only if it is not already showing. It is dismissed when message 4012
        // or 4009 arrives.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        // Remembered so the 4012 case knows which action to finish.
        mPreviewAction = action;
        // Browses the selected item ids on the current device, restricted to video.
        mDLNAContainerBrowser.preparePreviewBrowse(
            DLNASearchParam.DEVICE_ID, cntId, "MediaType_Video");
    }

    /**
     * Called after deleted completed and triggered handling msg.
     *
     * @param deletedItemList deleted item list
     * @param msgStringId string resource id
     */
    private void finishDelete(ArrayList<BaseListItem> deletedItemList, int msgStringId) {
        String txt = null;
        // More than one deleted item uses the plural message with the count. Otherwise the string
        // id from the message is used.
        if (deletedItemList.size() > 1) {
            // Show the format string i18n for videos deleted message.
            txt = mFragActivity.getString(R.string.message_videos_deleted_successful, deletedItemList.size());
        } else {
            txt = mFragActivity.getString(msgStringId);
        }
        // Delete operations modify record count. Clear cache to rebuild.
        clearCachedResult(true);
    	// Delete operations modify record count. Runs query to refresh view.
        startSearch();
        Toast.makeText(mFragActivity, txt, Toast.LENGTH_SHORT).show();
        mProgressDialog.dismiss();
    }

    private void clearItemCheckStatus() {
        // Unchecks every row, so the next checked item is the only one the 6001 message case can
        // find.
        if (sAllResultList != null) {
            Iterator<VideoListItem> itr = sAllResultList.iterator();
            while (itr.hasNext()) {
                VideoListItem item = itr.next();
                item.checked = false;
            }
        }
    }

    @Override
    public void sendUpdateNotify(long type) {
        // Does not use now.
    }

    @Override
    public boolean parseData(ArrayList<HashMap<String, String>> list, int type) {
        // Does not use now.
        return false;
    }

    @Override
    public boolean parseData(ArrayList<HashMap<String, String>> list, int type, Object key) {
        // Does not use now.
        return false;
    }

    @Override
    public boolean parseData(DlnaContainer[] list, int type, int totalCount) {
        // Does not use now.
        return false;
    }

    @Override
    public boolean parseData(DlnaContainer[] list, int type, int totalCount, Object key) {
        // Does not use now.
        return false;
    }

    @Override
    public boolean parseCursor(ArrayList<Cursor> cursorList, int source, Object key) {
        // Results for a key word other than the current one are dropped.

        if(source != VideoDefine.CONTENT_TYPE_CLOUD && source != VideoDefine.CONTENT_TYPE_LOCAL){
            L.w(TAG, "invalid source: " + source);
            return false;
        }
        // Splitting the key on the separator gives the view type in split[0] and the keyword in
        // split[1]. A key with an empty keyword splits into one part and is rejected.
        String[] split = ((String)key).split("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
        if(split.length < 2){
            L.w(TAG, "key word length is invalid.");
            return false;
        } else if (mKeyWord == null) {
            L.w(TAG, "mKeyWord is null");
            return false;
        } else if(!mKeyWord.equals(split[1])){
            L.w(TAG, "keyWord: " + mKeyWord + ", split[1]: " + split[1]);
            return false;
        }

        int viewType = Integer.valueOf(split[0]);
        ArrayList<VideoListItem> tempList = null;
        if(cursorList != null){
            tempList = new ArrayList<VideoListItem>();
            // Only the first cursor in the list is parsed.
            Cursor cursor = cursorList.get(0);

            L.i(TAG, "viewType: " + viewType + ", cursor size: " + cursor.getCount());
            // Cloud rows need the proxy port to build their URLs. Local rows choose the video or
            // collection parser by view type.
            if (source == VideoDefine.CONTENT_TYPE_CLOUD) {
                int port = mFragActivity.getProxyAgentPort();
                parseCloudCursor(cursor, port, tempList, viewType);
            } else if (viewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
                parseLocalItemCursor(cursor, tempList);
            } else if(viewType == VideoDefine.VIEW_TYPE_COLLECTIONS){
                parseLocalCollectionCursor(cursor, tempList);
            }
            // Check previous token and assign to related item of list.
            if(split[1].equals(mKeyWord)){
                // arg1 carries the view type and obj the parsed items. The handler's
                // MSG_UPDATE_LIST_CONTENT case consumes them.
                mHandler.sendMessage(mHandler.obtainMessage(VideoDefine.MSG_UPDATE_LIST_CONTENT, viewType, 0, tempList));
            }
        }

        // Every path returns false.
        return false;
    }

    private boolean parseCloudCursor(Cursor cursor, int port,
            ArrayList<VideoListItem> retList, int viewType) {
        if (cursor == null) {
            return false;
        }

        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // The PC id as 16 lowercase hex digits. For example, 255 becomes 00000000000000ff.
            String cloudPCIdHex = String.format("%016x", mCloudPCId);
            do {
                VideoListItem item = new VideoListItem();
                item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                item.mimeType = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("file_format")), "");
                item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                // Thumbnail and content URLs are built from the hex PC id, the proxy port, and the
                // object id encoded as Base64 without line breaks. The content URL also uses the
                // lowercased file format.
                item.thumbUrl = CloudMediaManager.getThumbUrl(
                    cloudPCIdHex,
                    port,
                    Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP),
                    item.collectionId,
                    "jpg");
                item.url = CloudMediaManager.getContentUrl(
                    cloudPCIdHex,
                    port,
                    Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP),
                    item.mimeType.toLowerCase());
                // The object id serves as the thumbnail hash for cloud items.
                item.thumbHash = item.objectId;
                item.source = VideoDefine.CONTENT_TYPE_CLOUD;
                item.album = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // Run after status is read, since the pinned flag is updated from it.
                item.updatePinned();
                item.category = viewType;
                // Collection rows come from the grouped statement and read its aggregate columns:
                // pinned_count, total_size, summed duration and summed size. They get id -1.
                if (viewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
                    item.id = -1;
                    item.title = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                    item.pinCount = cursor.getInt(cursor.getColumnIndexOrThrow("pinned_count"));
                    item.count = cursor.getInt(cursor.getColumnIndexOrThrow("total_size"));
                    item.isContainer = true;
                    item.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec"));
                    item.size = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                } else {
                    item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    item.localCopyPath = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path")), "");
                    item.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec"));
                    item.isContainer = false;
                    item.size = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                }

                // The file name is the title plus the format. For title clip and format mp4 this
                // gives clip.mp4.
                item.videoFile = item.title + "." + item.mimeType;
                item.dateTaken = mFragActivity.getCloudFormattedDate(
                    cursor.getString(cursor.getColumnIndexOrThrow("date_time_updated")));
                generateSubtitleForItem(item);
                retList.add(item);
            } while (cursor.moveToNext());
        } finally {
            // The cursor is closed even when getColumnIndexOrThrow throws for a missing column.
            cursor.close();
        }
        // Pin status is loaded for the whole parsed list before it is posted to the handler.
        mPinHandler.loadPinStatus(retList, true, true, viewType);
        return false;
    }

    private void generateSubtitleForItem(VideoListItem item) {
        if (item.isContainer) { // For Collection item, set subtitle
            // A count of 1 gets the singular text and more than 1 the formatted plural. A count of
            // 0 leaves the subtitle unchanged.
            if (item.count == 1) {
                item.subtitle = mFragActivity.getString(R.string.video_count_single);
            } else if (item.count > 1) {
                item.subtitle = mFragActivity.getString(R.string.video_count_multiple, item.count);
            }
        } else { // For video item, set subtitle with video duration
            // duration is in seconds and the formatter takes milliseconds. For example, 125
            // seconds becomes 125000.
            item.subtitle = TimeFormatter.makeTimeString(item.duration * 1000L);
        }
    }

    private void parseLocalItemFromCursor(VideoListItem item, Cursor cursor) {

        item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        item.objectId = String.valueOf(item.id);
        item.title = cursor.getString(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.TITLE));
        item.album = cursor.getString(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        item.collectionId = cursor.getString(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.BUCKET_ID));
        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.SIZE));
        // MediaStore reports milliseconds, and integer division turns them into whole seconds. For
        // example, 125900 becomes 125.
        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.DURATION)) / 1000;
        // For local items the url is the _data file path. The non-cloud share path scans it.
        item.url = cursor.getString(cursor.getColumnIndexOrThrow(
                MediaStore.Video.Media.DATA));
        // The date taken is formatted with MainActivity.DATE_FORMAT from its millisecond value.
        item.dateTaken = MainActivity.DATE_FORMAT.format(
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DATE_TAKEN))));
        item.source = VideoDefine.CONTENT_TYPE_LOCAL;
    }

    private boolean parseLocalItemCursor(Cursor cursor, ArrayList<VideoListItem> retList) {
        if (cursor == null) {
            return false;
        }

        try {
            // An empty cursor returns false and adds nothing. The finally block still closes it.
            if (!cursor.moveToFirst()) {
                return false;
            }

            do {
                VideoListItem item = new VideoListItem();
                parseLocalItemFromCursor(item, cursor);
                item.isContainer = false;
                item.category = VideoDefine.VIEW_TYPE_ALLVIDEOS;
                generateSubtitleForItem(item);
                retList.add(item);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return true;
    }

    private boolean parseLocalCollectionCursor(Cursor cursor, ArrayList<VideoListItem> retList) {
        if (cursor == null) {
            return false;
        }
        // A LinkedHashMap keeps collections in first-seen order, which follows the query's sort by
        // bucket name.
        LinkedHashMap<String, VideoListItem> collectionResultRawList
            = new LinkedHashMap<String, VideoListItem>();
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            do {
                VideoListItem item = new VideoListItem();
                parseLocalItemFromCursor(item, cursor);
                item.isContainer = true;
                item.category = VideoDefine.VIEW_TYPE_COLLECTIONS;
                getLocalCollectionAggregationInfo(item, collectionResultRawList);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        // Subtitles are set after all rows are counted, so each collection shows its final video
        // count.
        for (VideoListItem item : collectionResultRawList.values()) {
            generateSubtitleForItem(item);
            retList.add(item);
        }
        return true;
    }

    private void getLocalCollectionAggregationInfo(
        VideoListItem item, HashMap<String, VideoListItem> collectionResultRawList) {
        // Rows are grouped by bucket display name. The first row becomes the collection item,
        // titled with that name and count 1. Later rows add to its count and size, so rows in
        // buckets A, A, B give A with 2 and B with 1. Buckets sharing a name merge into one.
        if (!collectionResultRawList.containsKey(item.album)) {
            item.count = 1;
            item.title = item.album;
            collectionResultRawList.put(item.album, item);
        } else {
            VideoListItem collectionItem = collectionResultRawList.get(item.album);
            collectionItem.count = collectionItem.count + 1;
            collectionItem.size += item.size;
        }
    }

}
