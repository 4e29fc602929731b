/*
 * Shows the contents of one DLNA media server container as a list on phones or a grid on tablets.
 * The user can step into sub-containers and back out, and can play, share, save or view details of
 * videos. Browsing runs through DLNAContainerBrowser, and mHandler's numbered message cases drive
 * each step. The 4000 case rereads cached videos and containers from DBManager into mDlnaList, and
 * MSG_REFRESH_UI copies that list, sorted by title, into mAdapterList, which the adapter, click
 * handlers and thumbnail code all index by position. Thumbnails load through an ImageDownloader
 * that exists only between onStart and onStop. Multi-select actions go through prepareMenuAction,
 * where selected containers are browsed first and the 4012 case then acts on the database ids it
 * receives.
 */
package com.galdador.c5video.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdador.c5video.R;
import com.galdador.c5video.adapter.DmsGridAdapter;
import com.galdador.c5video.adapter.DmsListAdapter;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.ui.component.QuickContextMenu;
import com.galdador.c5video.utility.AccountUtils;
import com.galdador.c5video.utility.ActionBarHandler;
import com.galdador.c5video.utility.DLNAContainerBrowser;
import com.galdador.c5video.utility.FragAction;
import com.galdador.c5video.utility.InfoGenerator;
import com.galdador.c5video.utility.SearchCore;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class DmsListFrag extends Fragment implements FragUtils
{
    /**
     * The synchronized blocks below lock on the literal "DmsListFrag", which is the same interned
     * string as this constant, so all of those blocks share one lock.
     */
    private static final String TAG = "DmsListFrag";

    /**
     * Posted by sendRefreshAlbumListMsg and onResume; its case rebuilds mAdapterList from
     * mDlnaList.
     */
    private static final int MSG_REFRESH_UI = 0x00;

    private MainActivity mActivity;
    private DBManager mDBManager;

    /**
     * Cleared by fetchData and set by the 4011 case; the long-press context menu opens only while
     * this is true.
     */
    private boolean mProgressComplete;

    /**
     * Holds the non-container items of the current selection. prepareMenuAction fills it,
     * shareItem and saveFrom read it, and copyItemToPreviewTbl empties it.
     */
    private ArrayList<FragItemObj.VideoDlnaItem> mCheckedItemList;
    /**
     * Container ids to return to. A tap on a container pushes the current id before descending,
     * and onBackKey pops one and fetches it.
     */
    private Stack<String> mPathHolderStack;
    /**
     * These three are static, so their values outlive any single instance of the fragment;
     * getIntents compares the incoming container id with mCurContainerId.
     */
    private static String mCurDmsName;
    private static String mCurDeviceId;
    private static String mCurContainerId = "";
    /**
     * Items produced by refreshList in database order, with duplicate ids skipped. When this is
     * non-empty on resume, the view is redrawn from it instead of being fetched again.
     */
    private ArrayList<FragItemObj.VideoDlnaItem> mDlnaList;
    /**
     * Sorted copy shown by the adapter. Every position that comes from the views, popups and image
     * callbacks indexes this list.
     */
    private ImageArrayList<FragItemObj.VideoDlnaItem> mAdapterList;
    private BaseAdapter mListItemAdapter;
    private AbsListView mDmsListView;

    private boolean mMSDevice;
    private DLNAContainerBrowser mDLNAContainerBrowser;

    /**
     * Shown while a preview browse or a multi-item action runs; cancelling it stops the preview
     * and cancels the pending context action.
     */
    private Dialog mProgressDialog;
    /**
     * Time of the latest fetchData. It goes to ImageDLCallback.setToken and into every callback
     * built in triggerDownload, so callbacks from an earlier fetch carry an older value.
     */
    private long mTimeToken;
    /**
     * Priority of the thread that ran onCreate. Scrolling raises the thread to display priority,
     * and this value is restored when scrolling stops.
     */
    private int mUIThreadPriority;
    /**
     * Passed to ThreadPool.destroyThread in onPause.
     */
    private final ArrayList<Thread> mThreadPool = new ArrayList<Thread>();

    /**
     * Tells the 4012 case what to do with the ids it receives; set by startPreview and
     * prepareMenuAction.
     */
    private int mPreviewAction;
    private boolean mIsTablet = false;
    private QuickActionPopupWindow mQPopupWindow;
    private QuickContextMenu mContextMenu;

    private Menu mMenu = null;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    private PinManager mPinManager;

    /**
     * Action bar "selected" button: opens a popup with a single entry, deselect all when
     * everything is selected and select all otherwise.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mQPopupWindow = new QuickActionPopupWindow(v);
            mQPopupWindow.setAnimStyle(6);
            if (mActionBarHandler.isSelectAll())
            {
                mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            }
            else
            {
                mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }

            mQPopupWindow.show();
        }
    };

    /**
     * Serves both the long-press context menu and the select popup. Item ids are string resource
     * ids, as createActionItem sets them, so the switch matches on R.string values.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener()
    {
        public void onClick(View view, final int id, int position)
        {
            mContextMenu.dismiss();
            if (mQPopupWindow != null)
            {
                mQPopupWindow.dismiss();
            }

            if (mActionBarHandler != null)
            {
                int pos;
                // In multi-select the position comes from the popup callback; otherwise it is the
                // row the context menu was opened on.
                if (mActionBarHandler.isMultiSelect())
                {
                    pos = position;
                }
                else
                {
                    pos = mContextMenu.getPosition();
                }

                // An empty list means the row that was pressed has since been cleared, so nothing
                // is done.
                if (mAdapterList == null || mAdapterList.size() <= 0)
                {
                    return;
                }

                FragItemObj.VideoDlnaItem item = mAdapterList.get(pos);
                if (item == null)
                {
                    Log.w(TAG, "mQuickItemClickListener : VideoAlbumListItem is null, position = "+pos);
                    return;
                }

                switch (id)
                {
                    case R.string.quick_item_play:
                        // A container is played as a slideshow: its contents are browsed first,
                        // and the 4012 case opens the player.
                        if (item.isContainer)
                        {
                            startPreview(VideoDefine.MENU_ITEM_SLIDESHOW, item.url);
                        }
                        else
                        {
                            // The player counts videos only, so each container before the tapped
                            // row is subtracted. For example, with containers at 0 and 1 and
                            // videos at 2 and 3, tapping position 3 gives 3 - 2 = 1.
                            int selItemPos = pos;
                            for(int i = 0; i < pos; i++)
                            {
                                FragItemObj.VideoDlnaItem vItem = mAdapterList.get(i);
                                if(vItem != null && vItem.isContainer)
                                {
                                    selItemPos--;
                                }
                            }
                            openVideoPlayer(selItemPos, item, false);
                        }
                        break;

                    case R.string.quick_item_save:
                        // Single-item save passes one-element arrays and the item's own size.
                        mDLNAContextMenuAct.startDLNASaveFrom(new String[]{item.url},new String[]{item.title},new String[]{item.format},item.size,1);
                        break;

                    case R.string.menu_view_details:
                        if (item != null && item.url != null)
                        {
                            // A container's details depend on its contents, so it is browsed
                            // first; the 4012 case builds the dialog and uses mDetailTitle, stored
                            // next, as its title.
                            if (item.isContainer)
                            {
                                startPreview(VideoDefine.MENU_ITEM_DETAILS, item.url);
                                mDetailTitle = item.title;
                            }
                            else
                            {
                                // A plain video's details come straight from the database by id.
                                DetailDialogInfo detailInfo = InfoGenerator.getDetailInfo(item.id, mDBManager, mActivity);
                                if (detailInfo != null)
                                {
                                    setDetailDialog(detailInfo);
                                }
                            }
                        }
                        break;

                    case R.string.select_all:
                        // The counts are updated before the redraw so the title and checkboxes
                        // agree.
                        mActionBarHandler.selectAll();
                        updateActionFunctions();
                        mListItemAdapter.notifyDataSetChanged();
                        break;

                    case R.string.deselect_all:
                        // Deselect all leaves multi-select entirely rather than only clearing the
                        // flags.
                        leaveMultiSelect();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            leaveMultiSelect();
        }
    };

    private final View.OnKeyListener mSearchBarKeyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Only a key-down Enter with non-empty text opens the search results in R.id.details.
            // The listener returns false in every case, so the key event still goes on to other
            // handlers.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                String key = mActionBarHandler.mSearchBar.getText().toString();
                if (key != null && key.length() > 0)
                {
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

    public AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
            FragItemObj.VideoDlnaItem curItem = mAdapterList.get(pos);
            // Descending pushes the current container id so onBackKey can come back to it.
            if (curItem.isContainer)
            {
                mPathHolderStack.push(mCurContainerId);
                fetchData(curItem.url);
            }
            else
            {
                // Same container-skipping count as the play quick item, so the player receives a
                // position among videos only.
                int selItemPos = pos;
                for(int i = 0; i < pos; i++)
                {
                    FragItemObj.VideoDlnaItem item = mAdapterList.get(i);
                    if(item != null && item.isContainer)
                    {
                        selItemPos--;
                    }
                }
                openVideoPlayer(selItemPos, curItem, false);
            }
        }
    };

    public void setDetailDialog(DetailDialogInfo info)
    {
        DetailDialogBuilder builder = new DetailDialogBuilder(mActivity);
        builder.setInfo(info);
        builder.show();
    }

    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
            // The long press is consumed even while loading, so no click follows it, but the menu
            // appears only after the 4011 case marks loading complete.
            if(mProgressComplete)
            {
                mContextMenu.show(view, pos, mAdapterList.get(pos));
            }
            return true;
        }
    };

    /**
     * Multi-select tap: toggles item.checked and the action bar's selected count together, so
     * getSelectedCount stays in step with the flags.
     */
    private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
            if (mAdapterList != null)
            {
                FragItemObj.VideoDlnaItem item = mAdapterList.get(pos);
                if (item != null)
                {
                    item.checked = !item.checked;
                    if (item.checked)
                    {
                        mActionBarHandler.incSelectedCount();
                    }
                    else
                    {
                        mActionBarHandler.decSelectedCount();
                    }

                    // The checkbox image is swapped on the tapped view directly instead of through
                    // the adapter; the tablet grid and the phone list use different images.
                    ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                    if (mIsTablet)
                    {
                        FragItemObj.changeCheckBoxRes(imgCheckBox, item.checked);
                    }
                    else
                    {
                        FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
                    }
                    updateActionFunctions();
                }
            }
        }
    };

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * the fragment; every UI change driven by the browser passes through here.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // onDestroy sets mHandler to null, so messages that were already queued are dropped
            // here.
            if (mHandler == null)
            {
                Log.e(TAG,
                        "handleMessage() was cancelled because mHandler = null."
                                + "The fragment might be closed.");
                return;
            }

            switch (msg.what)
            {
                case MSG_REFRESH_UI:
                    // Rebuilds the sorted adapter list, shows the no-content text when nothing was
                    // found, and makes the view visible again after fetchData hid it.
                    loadDataToAdapter(mDlnaList);
                    if (mDlnaList.isEmpty())
                    {
                        mActivity.setNoContentTxt(true, false);
                    }
                    else
                    {
                        mDmsListView.setVisibility(View.VISIBLE);
                        mActivity.setNoContentTxt(false,false);
                    }
                    if (mListItemAdapter != null)
                    {
                        mListItemAdapter.notifyDataSetChanged();
                    }
                    break;

                case 3001:
                    if (mListItemAdapter != null)
                    {
                        mListItemAdapter.notifyDataSetChanged();
                    }
                    break;

                case 3002:
                    mDmsListView.invalidateViews();
                    break;

                // A thumbnail finished loading: msg.obj is the item and arg1 its position when the
                // download was requested.
                case ImageDLCallback.MSG_IMAGE_LOADED:
                    FragItemObj.VideoDlnaItem item = (FragItemObj.VideoDlnaItem) msg.obj;
                    synchronized ("DmsListFrag")
                    {
                        if (item.bitmap != null && !item.bitmap.isRecycled())
                        {
                            // The visible range is clamped to the list. For example, with rows 5
                            // to 20 visible and 12 items, max becomes 11, so a result for position
                            // 15 is dropped.
                            int min = mDmsListView.getFirstVisiblePosition();
                            if(min < 0)
                            {
                                min = 0;
                            }

                            int max = mDmsListView.getLastVisiblePosition();
                            if(max >= mAdapterList.size())
                            {
                                max = mAdapterList.size() - 1;
                            }

                            int pos = msg.arg1;
                            if (pos < min || pos > max || pos >= mAdapterList.size())
                            {
                                break;
                            }
                            if (item.imageThumbnail != null)
                            {
                                // For any position but 0 the ImageView stored on the item is used;
                                // for position 0 the view is looked up again from the visible
                                // child at pos minus the first visible position.
                                if (pos != 0)
                                {
                                    item.imageThumbnail.setImageBitmap(item.bitmap);
                                }
                                else
                                {
                                    View v = mDmsListView.getChildAt(pos - mDmsListView.getFirstVisiblePosition());
                                    if (v != null)
                                    {
                                        item.imageThumbnail =
                                                (ImageView) v.findViewById(R.id.id_video_thumb);
                                        item.imageThumbnail.setImageBitmap(item.bitmap);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 4000:
                    refreshList();
                    break;

                case 4006:
                    // Picks up the current DLNA client and queues 4005 ahead of any other pending
                    // message, so the device search runs next.
                    mDlnaService = mActivity.getDlnaClient();
                    mDLNAContainerBrowser.setDlnaService(mDlnaService);
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(4005));
                    break;

                case 4005:
                    mDLNAContainerBrowser.searchDevice(false);
                    break;

                case 4007:
                    // Browse steps carry their parameters in arg1, and in arg2 for continueBrowse.
                    mDLNAContainerBrowser.startBrowse(msg.arg1);
                    break;

                case 4008:
                    mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
                    break;

                case 4009:
                    // Browse failure: the loading indicator and dialog are removed before the
                    // toast.
                    mActionBarHandler.setLoadingVisible(false);
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(mActivity, R.string.fail_browse, Toast.LENGTH_LONG).show();
                    break;

                case 4010:
                    // A non-zero arg1 updates the thumbnail of the container the browser reports;
                    // updateAlbum(true) runs in either case.
                    String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
                    if (msg.arg1 != 0)
                    {
                        updateItemThumb(containerId);
                    }
                    mDLNAContainerBrowser.updateAlbum(true);
                    break;

                case 4011:
                    // Loading finished; from here on a long press opens the context menu.
                    mActionBarHandler.setLoadingVisible(false);
                    mProgressComplete = true;
                    break;

                case 4012:
                    // msg.obj is a list of database ids. Checked plain items are copied to the
                    // preview table and their new ids appended, then the list becomes a long array
                    // for the action in mPreviewAction; a slideshow opens the player at position 0
                    // in preview mode.
                    ArrayList<Long> dbIds = (ArrayList<Long>) msg.obj;
                    if (dbIds != null)
                    {
                        if (mCheckedItemList != null && mCheckedItemList.size() > 0)
                        {
                            copyItemToPreviewTbl(dbIds);
                        }

                        int leng = dbIds.size();
                        long[] dbIdArray = new long[leng];
                        int i = 0;
                        for (long id : dbIds)
                        {
                            dbIdArray[i] = id;
                            i++;
                        }

                        if (mPreviewAction == VideoDefine.MENU_ITEM_SHARE)
                        {
                            boolean result = mDLNAContextMenuAct.startDLNAShareTo(dbIdArray, 1, mDBManager);
                            if (!result)
                            {
                                Toast.makeText(mActivity, R.string.fail_share_to, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                        else if (mPreviewAction == VideoDefine.MENU_ITEM_DETAILS)
                        {
                            DetailDialogInfo detailInfo = InfoGenerator.getDetailInfo(dbIdArray, mDBManager, mDetailTitle);
                            if (detailInfo != null)
                            {
                                setDetailDialog(detailInfo);
                            }
                        }
                        else if (mPreviewAction == VideoDefine.MENU_ITEM_SAVE_FROM)
                        {
                            boolean result = mDLNAContextMenuAct.startDLNASaveFrom(dbIdArray,1, mDBManager);
                            if (!result)
                            {
                                Toast.makeText(mActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if (mPreviewAction == VideoDefine.MENU_ITEM_SLIDESHOW)
                        {
                            openVideoPlayer(0, null, true);
                        }

                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * While scrolling it frees bitmaps far from the view; once scrolling stops it requests
     * thumbnails around the visible rows, in the direction of the last scroll.
     */
    private final AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener()
    {
        private int mLastCleanPos = 0;
        private int mLastVisibleItem = 0;
        private int mScrollDirection = View.FOCUS_DOWN;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount)
        {
            if(mLastVisibleItem != firstVisibleItem)
            {
                // The direction comes from the change in the first visible row: a larger index
                // means the user scrolled down.
                mScrollDirection =  mLastVisibleItem < firstVisibleItem ?
                        View.FOCUS_DOWN : View.FOCUS_UP;

                // Bitmaps are cleared only after the view moves more than a screenful from the
                // last clean point. For example, with 8 rows visible, a last clean point of 0 and
                // a first visible row of 9, |0 - 9| = 9 > 8, so clearing runs and the point
                // becomes 9.
                if(Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount)
                {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
                }
            }

            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // During a scroll the UI thread is raised to display priority, and the saved priority
            // is restored when it goes idle.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                ensureDLVisibleItem(view);
                Process.setThreadPriority(mUIThreadPriority);
            }
            else
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        private void ensureDLVisibleItem(AbsListView view)
        {
            if (mAdapterList != null && !mAdapterList.isEmpty() && mImageDownloader != null)
            {
                // Pending downloads are finished first so the new window is requested from a clean
                // state.
                mImageDownloader.finish();
                // Ensure that visible items show their thumbnail
                final int front = view.getFirstVisiblePosition();
                final int rear = view.getLastVisiblePosition();

                int max = mAdapterList.size() - 1;

                // Half of what remains of a 150-item window after the visible rows. For example,
                // with rows 10 to 19 visible, range = (150 - 9) / 2 = 70, so scrolling down
                // requests 10 to 89 (capped at the last index) and scrolling up requests 19 down
                // to 0.
                int range = (150 - (rear - front)) / 2;

                if (mScrollDirection == View.FOCUS_DOWN)
                {
                    int pos = front < 0 ? 0 : front;
                    int count = (rear + range) > max ? max : rear + range;
                    for (int i = pos; i <= count; i++)
                    {
                        triggerDownload(i, false);
                    }
                }
                else
                {
                    int count = rear >= max ? max : rear;
                    int pos = (front - range) < 0 ? 0 : front - range;

                    for (int i = count; i >= pos; i--)
                    {
                        triggerDownload(i, false);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * The host must be a MainActivity, because the cast throws otherwise. The action bar handler
     * comes from it and is reset out of multi-select before the fragment is shown.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
        mActionBarHandler = mActivity.getActionBarHandler();
        if (mActionBarHandler != null)
        {
            mActionBarHandler.leaveMultiSelect(true);
        }
        mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
    }

    /**
     * Runs after onAttach, since both adapters and the helpers need mActivity. The lists are
     * created first because each adapter is handed mAdapterList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mIsTablet = MainActivity.sIsTablet;

        mDlnaList = new ArrayList<FragItemObj.VideoDlnaItem>();
        mAdapterList = new ImageArrayList<FragItemObj.VideoDlnaItem>();
        mCheckedItemList = new ArrayList<FragItemObj.VideoDlnaItem>();
        if (mIsTablet)
        {
            mListItemAdapter = new DmsGridAdapter(mActivity, this, mAdapterList);
        }
        else
        {
            mListItemAdapter = new DmsListAdapter(mActivity, this, mAdapterList);
        }

        mPathHolderStack = new Stack<String>();

        mPinManager = new PinManager(mActivity);
        mDBManager = new DBManager(mActivity);

        mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);
        mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);

        // Recorded here so the scroll listener can restore it after raising the thread's priority.
        mUIThreadPriority = Process.getThreadPriority(Process.myTid());

        mContextMenu = new QuickContextMenu(mActivity, mQuickItemClickListener);

        setHasOptionsMenu(true);
    }

    /**
     * The inflated layout is returned, but its list or grid is looked up later through the
     * activity in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;

        if (mIsTablet)
        {
            view = inflater.inflate(R.layout.frag_home_shared_grid, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.frag_home_shared_list, container, false);
        }

        mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, true);
        // Cancelling the dialog stops any preview browse and cancels the running context-menu
        // action.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (mDLNAContainerBrowser != null)
                {
                    mDLNAContainerBrowser.stopPreview();
                    mDLNAContainerBrowser.onPreviewFinish();
                }

                if (mDLNAContextMenuAct != null)
                {
                    mDLNAContextMenuAct.cancel();
                }
            }
        });

        return view;
    }

    /**
     * Arguments are read before the view is wired up, so mCurDeviceId and mCurContainerId are set
     * by the time onResume fetches.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getIntents();

        if (mIsTablet)
        {
            mDmsListView = (GridView) mActivity.findViewById(R.id.id_videoGridView);
            ((GridView) mDmsListView).setAdapter(mListItemAdapter);
        }
        else
        {
            mDmsListView = (ListView) mActivity.findViewById(R.id.id_videoListView);
            ((ListView) mDmsListView).setAdapter(mListItemAdapter);
        }

        // The tap, long-press and scroll listeners installed here are swapped in multi-select and
        // restored by leaveMultiSelect.
        mDmsListView.setOnItemClickListener(mListOnItemClickListener);
        mDmsListView.setOnItemLongClickListener(mListOnItemLongClickListener);
        mDmsListView.setOnScrollListener(mListOnScrollListener);

        addPullToRefreshView();
    }

    /**
     * A new downloader is created on each start. fetchData and triggerDownload do nothing while it
     * is null, so fetching waits for onResume.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (mActionBarHandler != null)
        {
            mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
            mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
        }

        mImageDownloader = new ImageDownloader(mActivity, true, 1);

        setActionBar();
        // Registered with the activity using mHandler and detached again in onStop.
        attachFragInfo(mActivity, mHandler);
    }

    /**
     * Emptying the adapter list here is undone in onResume by redrawing from mDlnaList.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mAdapterList != null)
        {
            mAdapterList.clear();
        }

        ThreadPool.destroyThread(mThreadPool);
    }

    /**
     * The DLNA client is fetched again on every resume. The view is then redrawn from the cached
     * list, or the current container is fetched when nothing is cached.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // getPreferences
        MainActivity.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDlnaService = mActivity.getDlnaClient();
        mDLNAContainerBrowser.setDlnaService(mDlnaService);

        FragComponent.setTopFragment(this);
        mImageDownloader.finish();
        if (!mDlnaList.isEmpty())
        {
            mHandler.sendEmptyMessage(MSG_REFRESH_UI);
        }
        else
        {
            fetchData(mCurContainerId);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs under the same lock as the thumbnail code, so the downloader is not set to null
        // while triggerDownload or MSG_IMAGE_LOADED is using it.
        synchronized ("DmsListFrag")
        {
            removeAllHandlerMsg();

            if (mImageDownloader != null)
            {
                mImageDownloader.finalize();
                mImageDownloader = null;
            }
        }

        detachFragInfo(mActivity, mHandler);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The normal DLNA option menu is prepared only outside multi-select, where
        // updateActionFunctions sets up the menu instead.
        if (mActionBarHandler != null)
        {
            if (!mActionBarHandler.isMultiSelect())
            {
                mActionBarHandler.prepareOptionMenu(VideoDefine.VIEW_TYPE_DLNA);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu is kept in mMenu because onOptionsItemSelected closes it and updateActionFunctions
     * passes it to refreshMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        mMenu = menu;
        if (mActionBarHandler == null)
        {
            return;
        }

        mActionBarHandler.setMenu(menu);
        mActionBarHandler.createActionMenu();
        updateActionFunctions();

        if (mActivity!=null && menu!= null)
        {
            // The play-to menu item is handed to the activity.
            mActivity.setPlayToMenuItem(menu.findItem(VideoDefine.MENU_ITEM_PLAY_TO));
        }

        mPinManager.getQueueSize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        mMenu.close();

        switch (item.getItemId())
        {
            // Enters multi-select: a tap now toggles a checkbox, long press is turned off and
            // pull-to-refresh is removed; leaveMultiSelect reverses each of these.
            case VideoDefine.MENU_ITEM_SELECT_ITEM:
                mActionBarHandler.setItemList(mAdapterList);
                mActionBarHandler.enterMultiSelect();
                mDmsListView.setOnItemClickListener(mGridMultiSelectClickListener);
                mDmsListView.setOnItemLongClickListener(null);
                updateActionFunctions();
                mListItemAdapter.notifyDataSetChanged();

                if(mPullToRefreshAttacher != null)
                {
                    mPullToRefreshAttacher.clearRefreshableViews();
                }

                return result;

            case android.R.id.home:
                mActivity.onBackPressed();
                break;

            case VideoDefine.MENU_ITEM_SETTINGS:
                leaveMultiSelect();
                Intent intent = new Intent();
                intent.setClass(mActivity, SettingsDashboardActivity.class);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SETTINGS_ACTIVITY);
                break;

            case VideoDefine.MENU_ITEM_REFRESH:
                // Refresh fetches the same container again without pushing anything onto the path
                // stack.
                fetchData(mCurContainerId);
                break;

            case VideoDefine.MENU_ITEM_SHARE:
                prepareMenuAction(VideoDefine.MENU_ITEM_SHARE);
                break;

            case VideoDefine.MENU_ITEM_SIGN_IN:
                AccountUtils.login(mActivity, MainActivity.REQUEST_CODE_CCM_SIGN_IN, 0);
                break;

            case VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT:
            // Both menu ids flip the same static flag.
            case VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT:
                result = !MainActivity.sHideOnlineContent;
                MainActivity.sHideOnlineContent = result;
                break;

            case VideoDefine.MENU_ITEM_SLIDESHOW:
                prepareMenuAction(VideoDefine.MENU_ITEM_SLIDESHOW);
                break;

            case VideoDefine.MENU_ITEM_SAVE_FROM:
                prepareMenuAction(VideoDefine.MENU_ITEM_SAVE_FROM);
                break;

            case VideoDefine.MENU_ITEM_DETAILS:
                // Details use the first selected item, and are handled as in the quick menu:
                // containers through a preview browse, videos directly.
                FragItemObj.VideoDlnaItem checkedItem = (FragItemObj.VideoDlnaItem)mActionBarHandler.getFirstSelectedItem();
                if (checkedItem != null && checkedItem.url != null)
                {
                    if (checkedItem.isContainer)
                    {
                        startPreview(VideoDefine.MENU_ITEM_DETAILS, checkedItem.url);
                        mDetailTitle = checkedItem.title;
                    }
                    else
                    {
                        DetailDialogInfo detailInfo = InfoGenerator.getDetailInfo(checkedItem.id, mDBManager, mActivity);
                        if (detailInfo != null)
                        {
                            setDetailDialog(detailInfo);
                        }
                    }
                }
                break;

            case VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE:
                mActivity.enterTransmissionActivity();
                break;

            case VideoDefine.MENU_ITEM_SEARCH:
                // The first search launches the search fragment; otherwise the back press returns
                // to the search already open.
                SearchCore.sClearCache = true;
                if(MainActivity.sSearchCount == 0)
                {
                    mActivity.launchSearchFrag(null);
                }
                else
                {
                    mActivity.onBackPressed();
                }
                return result;

            default:
                break;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Sorts the selection into plain videos and containers. With plain videos only, the action
     * runs at once; with any container, every selected container is browsed and the 4012 case
     * finishes the action.
     */
    private void prepareMenuAction(int action)
    {
        if (mProgressDialog != null && !mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }

        mPreviewAction = action;
        ArrayList<FragItemObj.BaseListItem> list;
        if (mActionBarHandler != null)
        {
            // An empty selection simply leaves multi-select and hides the dialog.
            if (mActionBarHandler.getSelectedCount() <= 0)
            {
                leaveMultiSelect();
                mProgressDialog.dismiss();
            }
            else
            {
                mProgressDialog.show();
                list = mActionBarHandler.getSelectedItems();
                if (list.size() <= 0)
                {
                    Log.w(TAG, "selecting items are not available.");
                    leaveMultiSelect();
                    mProgressDialog.dismiss();
                    return;
                }

                FragItemObj.VideoDlnaItem dlnaItem;
                ArrayList<String> checkCntIdList = new ArrayList<String>();
                mCheckedItemList.clear();
                boolean isAllItem = true;
                for (FragItemObj.BaseListItem item : list)
                {
                    dlnaItem = (FragItemObj.VideoDlnaItem) item;
                    if (dlnaItem.isContainer)
                    {
                        checkCntIdList.add(dlnaItem.url);
                        isAllItem = false;
                    }
                    else
                    {
                        mCheckedItemList.add(dlnaItem);
                    }
                }

                // True only when no container was selected.
                if (isAllItem)
                {
                    if (action == VideoDefine.MENU_ITEM_SHARE)
                    {
                        shareItem();
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                    else if(action == VideoDefine.MENU_ITEM_SAVE_FROM)
                    {
                        saveFrom();
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                    else if(action == VideoDefine.MENU_ITEM_SLIDESHOW)
                    {
                        // Table 1 is cleared, filled with the checked videos and then given to the
                        // player, which is told to use table 1 in preview mode.
                        mDBManager.clearContentTable(1);
                        leaveMultiSelect();
                        mProgressDialog.dismiss();
                        copyItemToPreviewTbl(null);
                        openVideoPlayer(0, null, true);
                    }
                }
                else
                {
                    int cntSize = checkCntIdList.size();
                    if (cntSize > 0)
                    {
                        // Checked plain videos stay in mCheckedItemList so the 4012 case can add
                        // them to the browsed ids.
                        mDLNAContainerBrowser.preparePreviewBrowse(mCurDeviceId,
                                checkCntIdList.toArray(new String[cntSize]), "MediaType_Video");
                    }
                    leaveMultiSelect();
                }
            }
        }
    }

    /**
     * Builds parallel arrays of url, title and format and sums the sizes; two items of 100 and 250
     * bytes give a size of 350.
     */
    private void shareItem()
    {
        leaveMultiSelect();
        long size = 0;
        int leng = mCheckedItemList.size();
        if (leng > 0)
        {
            String[] url = new String[leng];
            String[] title = new String[leng];
            String[] format = new String[leng];

            FragItemObj.VideoDlnaItem dlnaItem;
            for (int i = 0; i < leng; i++)
            {
                dlnaItem = mCheckedItemList.get(i);
                url[i] = dlnaItem.url;
                title[i] = dlnaItem.title;
                format[i] = dlnaItem.format;
                size += dlnaItem.size;
            }
            mDLNAContextMenuAct.startDLNAShareTo(url,title,format, size, 1);
        }
    }

    /**
     * Same array building as shareItem, but starts a save instead of a share.
     */
    private void saveFrom()
    {
        leaveMultiSelect();
        long size = 0;
        int leng = mCheckedItemList.size();
        if (leng > 0)
        {
            String[] url = new String[leng];
            String[] title = new String[leng];
            String[] format = new String[leng];

            FragItemObj.VideoDlnaItem dlnaItem;
            for (int i = 0; i < leng; i++)
            {
                dlnaItem = mCheckedItemList.get(i);
                url[i] = dlnaItem.url;
                title[i] = dlnaItem.title;
                format[i] = dlnaItem.format;
                size += dlnaItem.size;
            }
            mDLNAContextMenuAct.startDLNASaveFrom(url, title, format, size, 1);
        }
    }

    private DLNAContextMenuAct mDLNAContextMenuAct = null;
    private IDlnaService mDlnaService = null;
    private ActionBarHandler mActionBarHandler = null;

    /**
     * mHandler is nulled first so messages that arrive later are dropped by the check in
     * handleMessage; the browser and context-menu helper are finalized before being released.
     */
    @Override
    public void onDestroy()
    {
        synchronized (this)
        {
            mHandler = null;

            if (mAdapterList != null)
            {
                mAdapterList.clear();
                mAdapterList = null;
            }
            if (mDlnaList != null)
            {
                mDlnaList.clear();
                mDlnaList = null;
            }
            if (mCheckedItemList != null)
            {
                mCheckedItemList.clear();
                mCheckedItemList = null;
            }
            if (mDBManager != null)
            {
                mDBManager =null;
            }
            if (mDLNAContainerBrowser != null)
            {
                mDLNAContainerBrowser.finalize();
                mDLNAContainerBrowser = null;
            }
            if (mPathHolderStack != null)
            {
                mPathHolderStack.clear();
                mPathHolderStack = null;
            }
            if (mDLNAContextMenuAct != null)
            {
                mDLNAContextMenuAct.finalize();
                mDLNAContextMenuAct = null;
            }

        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        setHasOptionsMenu(true);
    }

    /**
     * Leaves multi-select, shows the server name as the title when one was given, and turns off
     * the drawer and spinner so the home button acts as back.
     */
    private void setActionBar()
    {
        if (mActionBarHandler != null)
        {
            mActionBarHandler.leaveMultiSelect(false);
            if (mCurDmsName != null)
            {
                mActionBarHandler.setTitle(mCurDmsName);
            }

            mActionBarHandler.setDrawerEnable(false);
            mActivity.getSupportActionBar().setHomeButtonEnabled(true);
            mActionBarHandler.setSpinnerEnable(false);
        }

    }

    /**
     * The cached list is cleared only when the requested container differs from the static current
     * one. A missing container argument sets the id to null, and fetchData then returns without
     * doing anything.
     */
    private void getIntents()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            String containerId = bundle.getString("intent_sel_container_id");
            mCurDeviceId = bundle.getString("com.galdador.android.clearfi.extra.DeviceID");
            mCurDmsName = bundle.getString("intent_album_name");
            mMSDevice = bundle.getBoolean("com.galdador.c5video.extra.IS_MS_DEVICE", false);

            if (!mCurContainerId.equals(containerId))
            {
                mCurContainerId = containerId;
                mDlnaList.clear();
            }
        }
    }

    private String mDetailTitle;

    /**
     * The string resource id is used both as the title and as the item id, which the quick-item
     * switch matches on.
     */
    private QuickActionItem createActionItem(int textResId)
    {
        QuickActionItem quickItem = new QuickActionItem();

        quickItem.setTitle(mActivity.getText(textResId).toString());
        quickItem.setId(textResId);
        quickItem.setOnClickListener(mQuickItemClickListener);

        return quickItem;
    }

    /**
     * Restores the normal tap and long-press listeners and pull-to-refresh, and invalidates the
     * views so the checkboxes are redrawn hidden.
     */
    private void leaveMultiSelect()
    {
        if (mActionBarHandler != null)
        {
            mActionBarHandler.leaveMultiSelect(false);
            updateActionFunctions();
            mDmsListView.setOnItemClickListener(mListOnItemClickListener);
            mDmsListView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mDmsListView.invalidateViews();

            addPullToRefreshView();
        }
    }

    /**
     * Outside multi-select, search and refresh are shown. In multi-select the title shows the
     * count, details appear only for exactly one item, save-from appears only when the cloud
     * sign-in check fails, and slideshow always appears.
     */
    private void updateActionFunctions()
    {
        if (mActionBarHandler != null)
        {
            int selectedCount = mActionBarHandler.getSelectedCount();
            if (!mActionBarHandler.isMultiSelect())
            {
                mActionBarHandler.resetFlag();
                mActionBarHandler.showSearch();
                mActionBarHandler.showRefresh();
                mActionBarHandler.updateMenu();
            }
            else
            {
                mActionBarHandler.resetFlag();
                mActionBarHandler.setSelectedTitle(R.string.multi_select_title_item_selected, selectedCount);

                int selectedType = 0;
                Log.i(TAG, "selectedType = "+selectedType);

                if (selectedCount == 1)
                {
                    mActionBarHandler.showDetails();
                }

                boolean isCloudAvailable = Sys.isSignedInAcerCloud(mActivity);
                if(!isCloudAvailable)
                {
                    mActionBarHandler.showSaveFrom();
                }

                mActionBarHandler.showSlideShow();
                mActionBarHandler.updateMenu();
            }

            mActivity.refreshMenu(this, mMenu);
        }
    }

    private ImageDownloader mImageDownloader = null;

    /**
     * Returns without any change unless a container id, browser, device id and downloader all
     * exist, so it only works between onStart and onStop.
     */
    private void fetchData(String containerId)
    {
        if (containerId == null || mDLNAContainerBrowser == null || mCurDeviceId == null
                || mImageDownloader == null)
        {
            return;
        }

        // The new token and the finish of pending downloads happen under the downloader's lock, so
        // callbacks built after this point carry the new token.
        synchronized (mImageDownloader)
        {
            mTimeToken = System.currentTimeMillis();
            ImageDLCallback.setToken(mTimeToken);
            mImageDownloader.finish();
        }

        if (mDlnaList != null)
        {
            mDlnaList.clear();
        }

        if (mAdapterList != null)
        {
            mAdapterList.clear();
        }

        mProgressComplete = false;

        if (mActionBarHandler != null)
        {
            mActionBarHandler.setLoadingVisible(true);
        }

        // The view stays hidden until the MSG_REFRESH_UI case shows it with the new contents.
        mDmsListView.setVisibility(View.INVISIBLE);
        mCurContainerId = containerId;

        // Any running browse is finished before the new one is prepared.
        mDLNAContainerBrowser.finish();
        mDLNAContainerBrowser.prepareBrowse(mCurDeviceId, containerId);
    }

    /**
     * Reads every cached video and container from the database, videos first, adds those not
     * already listed to mDlnaList, and posts one redraw. It returns false only when the database
     * manager has been released.
     */
    private boolean refreshList()
    {
        boolean result = false;
        if (mDBManager != null)
        {
            DlnaVideo[] dlnaVideos;
            DlnaContainer[] dlnaAlbums;
            int itemCount = (int) mDBManager.getVideoCount(0);
            int containerCount = (int) mDBManager.getContainerCount(0);

            if (itemCount > 0)
            {
                dlnaVideos = mDBManager.getVideoByPos(0, itemCount, 0);
                parseItem(dlnaVideos, mDlnaList);
            }
            if (containerCount > 0)
            {
                dlnaAlbums = mDBManager.getContainers(1L, containerCount, 0);
                parseContainer(dlnaAlbums, mDlnaList);
            }

            sendRefreshAlbumListMsg(204L);
            result = true;
        }
        return result;
    }

    private void parseContainer(DlnaContainer[] dlnaContainers,
                                ArrayList<FragItemObj.VideoDlnaItem> parsedList)
    {
        // Items are skipped while the fragment is not visible, so a refresh during that time adds
        // nothing.
        if (dlnaContainers == null || parsedList == null || !isVisible())
        {
            Log.e(TAG, "parseData() error");
            return;
        }

        for (DlnaContainer c : dlnaContainers)
        {
            long dbId = c.getDbId();
            boolean itemExist = false;

            // An item whose database id is already listed is skipped, so repeated refreshes do not
            // duplicate rows.
            for (FragItemObj.VideoDlnaItem e : parsedList)
            {
                if (e.id == dbId)
                {
                    itemExist = true;
                    break;
                }
            }

            if (!itemExist)
            {
                FragItemObj.VideoDlnaItem item = new FragItemObj.VideoDlnaItem();
                item.thumbUrl = c.getAlbumUrl();
                item.title = c.getTitle();
                item.isContainer = true;
                item.url = c.getContainerId();
                item.count = (int) c.getChildCount();
                item.id = dbId;
                item.source = 4;

                parsedList.add(item);
                // Containers without artwork are queued with the browser; the 4010 case later
                // fills in their thumbnail.
                if (item.thumbUrl == null || item.thumbUrl.length() <= 0)
                {
                    mDLNAContainerBrowser.addToUpdateQueue(item.url);
                }
            }
        }
    }

    /**
     * Same duplicate check and visibility rule as parseContainer, but builds playable video
     * entries with format, size and duration.
     */
    private void parseItem(DlnaVideo[] dlnaVideos, ArrayList<FragItemObj.VideoDlnaItem> parsedList)
    {
        if (dlnaVideos == null || parsedList == null || !isVisible())
        {
            Log.e(TAG, "parseData() error");
            return;
        }

        for (DlnaVideo v : dlnaVideos)
        {
            long dbId = v.getDbId();
            boolean itemExist = false;

            for (FragItemObj.VideoDlnaItem e : parsedList)
            {
                if (e.id == dbId)
                {
                    itemExist = true;
                    break;
                }
            }

            if (!itemExist)
            {
                FragItemObj.VideoDlnaItem item = new FragItemObj.VideoDlnaItem();
                item.thumbUrl = v.getAlbumUrl();
                item.title = v.getTitle();
                item.isContainer = false;
                item.url = v.getUrl();
                item.duration = v.getDuration();
                item.id = dbId;
                item.source = 4;
                item.format = v.getFormat();
                item.size = v.getFileSize();
                parsedList.add(item);
            }
        }
    }

    /**
     * Finds the first listed container with this id and no thumbnail URL, reads its artwork and
     * child count from the database by its index among containers, then shows the cached bitmap or
     * requests one.
     */
    private void updateItemThumb(String containerId)
    {
        if (mDBManager == null || containerId == null)
        {
            return;
        }

        int pos = -1;
        int containerPos = -1;
        FragItemObj.VideoDlnaItem item = null;
        DlnaContainer[] dlnaAlbums;
        int leng = mAdapterList.size();

        for (int i = 0; i < leng; i++)
        {
            item = mAdapterList.get(i);

            if ((item == null || !item.isContainer))
                continue;

            // The container table holds containers only, so its position counts containers.
            containerPos++;
            if (item != null && item.url.equals(containerId) && item.thumbUrl == null)
            {
                pos = i;
                break;
            }
        }

        if (pos >= 0 && item != null)
        {
            // For example, with a video, container X, a video and container Y in the list,
            // matching Y gives containerPos 1.
            dlnaAlbums = mDBManager.getContainerPropByPos("MediaType_Video", containerPos, 1, 0);
            item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
            item.count = (int) dlnaAlbums[0].getChildCount();

            if (item.bitmap != null && !item.bitmap.isRecycled())
            {
                if (item.imageThumbnail != null)
                {
                    item.imageThumbnail.setImageBitmap(item.bitmap);
                }
                return;
            }

            triggerDownload(pos, false);
        }
    }

    /**
     * Uses clearWithoutCleanBitmap instead of the clear used by onPause and fetchData, because the
     * same item objects from mDlnaList are added back; the rows are then sorted by title.
     */
    private void loadDataToAdapter(ArrayList<FragItemObj.VideoDlnaItem> list)
    {
        if (list == null)
        {
            Log.e(TAG, "loadDataToAdapter fail , list = " + list);
        }
        else
        {
            mAdapterList.clearWithoutCleanBitmap();
            mAdapterList.addAll(list);

            Collections.sort(mAdapterList, new FragItemObj.TitleComparator());
        }
    }

    /**
     * Shows the progress dialog and starts a preview browse of one container; the 4012 case acts
     * on mPreviewAction when the ids arrive.
     */
    private void startPreview(int previewAction, String cntId)
    {
        if (mProgressDialog != null && !mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }

        mPreviewAction = previewAction;
        mDLNAContainerBrowser.preparePreviewBrowse(mCurDeviceId, cntId, "MediaType_Video");
    }

    /**
     * Preview mode tells the player to use table 1 and passes no item id; normal mode uses table 0
     * plus the tapped item's database id. The position is always an index among videos.
     */
    private void openVideoPlayer(int selectedPos, FragItemObj.VideoDlnaItem item, boolean preview)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, VideoPlayer.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("com.galdador.android.clearfi.extra.SELECT_MODE", preview);
        bundle.putBoolean("com.galdador.c5video.extra.FROM_INSIDE_APP", true);

        if(preview)
        {
            bundle.putInt("com.galdador.android.clearfi.extra.DB_TBL_ID", 1);
        }
        else
        {
            bundle.putInt("com.galdador.android.clearfi.extra.DB_TBL_ID", 0);
            bundle.putLong("com.galdador.android.clearfi.extra.ITEM_DB_ID", item.id);
        }
        bundle.putInt("com.galdador.android.clearfi.extra.ITEM_POS", selectedPos);
        bundle.putInt("com.galdador.c5video.extra.PLAYER_SOURCE", 4);
        bundle.putString("com.galdador.android.clearfi.extra.DMS_UUID", mCurDeviceId);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Removing the pending redraw before posting a new one leaves at most one MSG_REFRESH_UI in
     * the queue.
     */
    private void removeHandlerMsg()
    {
        if (mHandler != null)
        {
            mHandler.removeMessages(MSG_REFRESH_UI);
        }
    }

    /**
     * Called from onStop under the shared lock, so no queued browse or image message runs after
     * the downloader is released.
     */
    private void removeAllHandlerMsg()
    {
        if (mHandler != null)
        {
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(3001);
            mHandler.removeMessages(3002);
            mHandler.removeMessages(ImageDLCallback.MSG_IMAGE_LOADED);
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(4006);
            mHandler.removeMessages(4004);
            mHandler.removeMessages(4005);
            mHandler.removeMessages(4007);
            mHandler.removeMessages(4009);
            mHandler.removeMessages(4008);
            mHandler.removeMessages(4000);
            mHandler.removeMessages(4010);
            mHandler.removeMessages(4011);
        }
    }

    private void sendRefreshAlbumListMsg(Long action)
    {
        if (mHandler != null)
        {
            removeHandlerMsg();
            Message msg = mHandler.obtainMessage(MSG_REFRESH_UI, action);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns true when it handled the key: first by leaving multi-select, otherwise by going back
     * up one container; false lets the activity handle it.
     */
    public boolean onBackKey()
    {
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
        {
            leaveMultiSelect();
            return true;
        }

        if (mPathHolderStack != null && !mPathHolderStack.isEmpty())
        {
            String containerId = mPathHolderStack.pop();
            fetchData(containerId);
            return true;
        }

        return false;
    }

    /**
     * Copies each checked item to the preview table one at a time and collects the new ids when a
     * list is given; a null list only copies. The checked list is emptied either way.
     */
    private void copyItemToPreviewTbl(ArrayList<Long> idList)
    {
        ArrayList<Long> copyList;
        ArrayList<Long> copiedList;
        for (FragItemObj.VideoDlnaItem item : mCheckedItemList)
        {
            copyList = new ArrayList<Long>();
            copyList.add(item.id);
            copiedList = mDBManager.copyVideoToPreview(copyList);

            if (copiedList != null && idList != null)
            {
                idList.addAll(copiedList);
            }
        }
        mCheckedItemList.clear();
    }

    /**
     * Returns false when there is no downloader or the position is past the end, and true
     * otherwise, even when the bitmap was already present. A download is requested only for a
     * missing or recycled bitmap.
     */
    public boolean triggerDownload(int pos, boolean urgent)
    {
        synchronized ("DmsListFrag")
        {
            int size = mAdapterList != null ? mAdapterList.size() : 0;
            if(mImageDownloader == null || pos >= size)
            {
                return false;
            }

            FragItemObj.VideoDlnaItem item = mAdapterList.get(pos);
            if ((item.bitmap == null || item.bitmap.isRecycled()) && pos < mAdapterList.size())
            {
                ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
                mImageDownloader.download(item.thumbUrl, null, 0L, callback, 1);
            }
            return true;
        }
    }

    /**
     * Delegates to FragAction, with mHandler passed in from onStart.
     */
    public Long attachFragInfo(FragmentActivity activity, Handler handler)
    {
        return FragAction.attachFragInfo(activity, handler);
    }

    public Long detachFragInfo(FragmentActivity activity, Handler handler)
    {
        return FragAction.detachFragInfo(activity, handler);
    }

    public void sdcardStatusChanged(String message)
    {

    }

    /**
     * False when there is no action bar handler.
     */
    public boolean isMultiSelect()
    {
        return (mActionBarHandler == null ? false : mActionBarHandler.isMultiSelect());
    }

    /**
     * Registers the list or grid with the activity's pull-to-refresh listener; it is called at
     * setup and again each time multi-select ends.
     */
    public void addPullToRefreshView()
    {
        if(mPullToRefreshAttacher != null && mActivity != null)
        {
            mPullToRefreshAttacher.addRefreshableView(mDmsListView, mActivity.mOnPullToRefreshListener);
        }
    }
}
