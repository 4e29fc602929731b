/*
 * Runs the activity's action bar, options menu and navigation drawer. The custom view of the bar
 * switches between a title spinner, a multi-select bar and a search field. A selection count and a
 * pin size tally are kept over an item list shared with callers. The menu is built once by
 * createActionMenu after setMenu. Later, callers clear the action flags with resetFlag, raise the
 * ones they need with the show* methods, and call updateMenu to apply them. A five-row drawer
 * records each click and reports it to the activity through drawerSelectItem only after the drawer
 * closes.
 */
package com.galdador.c5video.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.c5video.R;
import com.galdador.c5video.comm.FragItemObj.BaseListItem;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Must be created after the activity's layout contains drawer_layout and left_drawer, because the
 * constructor calls initDrawer, which uses both views at once.
 */
public class ActionBarHandler {
	private static final String TAG = "ActionBarHandler";
    /**
     * Returned by getFirstSelectedPosition when the list is null, is empty or has no checked item.
     */
    public static final int INVALID_POSITION = -1;
    /**
     * Starting row count of the drawer adapter; getView lays out positions 0 to 4.
     */
    public static final int DRAWER_ITEM_SIZE = 5;
    /**
     * Sort type of drawer rows that never change mCurrentDrawerSelectedType when clicked: the
     * account, settings and help rows.
     */
    public static final int SELECTED_TYPE_NONE = 0;
    public static final int SELECTED_TYPE_ALL = 153;
    public static final int SELECTED_TYPE_DLNA = 3;
    public static final int SELECTED_TYPE_LOCAL = 2;
    public static final int SELECTED_TYPE_CLOUD = 1;

    /**
     * Section shown as selected in the drawer. It starts at CLOUD, which matches row 1 and the
     * starting position below.
     */
    private int mCurrentDrawerSelectedType = ActionBarHandler.SELECTED_TYPE_CLOUD;
    /**
     * Row last clicked in the drawer. It is passed to drawerSelectItem when the drawer closes with
     * the dirty tag set.
     */
    private int mCurrentDrawerSelectedPosition = 1;

	private MainActivity mActivity = null;
	private ActionBar mActionBar = null;
	/**
	 * The spinner, multi-select and search views are inflated once in the constructor and are
	 * swapped in as the bar's custom view.
	 */
	private View mSpinnerView = null;
	private TextView mSpinnerTitle = null;
	private View mMultiSelectView = null;
	private View mSearchView = null;
	private View mMultiselectBarShadow = null;
	private TextView mTextSelected = null;
	private View mButtonCancel = null;
	private View mButtonSelected = null;
	/**
	 * Kept so showNormalView can bring the spinner back after it hides the custom view.
	 */
	private boolean mSpinnerEnable = false;
	/**
	 * Kept so the title can move between the bar's own title and the spinner text when the spinner
	 * is switched.
	 */
	private CharSequence mTitle = null;
	public KbHandleEditText mSearchBar = null;
    private ImageView mSearchBarClose = null;
    private boolean mBackKeyVisible = false;
    /**
     * While true, resetItemCheckStatus adds or subtracts item sizes in mChangesSize as it flips
     * checks.
     */
    private boolean mIsPin = false;
    private DrawerAdapter mDrawerAdapter = null;
    /**
     * Action flags are set by the show* methods, cleared by resetFlag and turned into item
     * visibility by updateMenu.
     */
    private boolean mActionSearch = false;
    private boolean mActionAddPlaylist = false;
    private boolean mActionSlideShow = false;
    private boolean mActionRefresh = false;
    private boolean mActionDetails = false;
    private boolean mActionShare = false;
    private boolean mActionDelete = false;
    public boolean mActionOk = false;
    private boolean mActionSaveFrom = false;
    private boolean mActionDownload = false;
    private boolean mActionRemoveCache = false;
    private boolean mActionDownloadPause = false;
    private boolean mActionDownloadResume = false;
    private boolean mActionDownloadStop = false;
    private boolean mActionDownloadQueue = false;
    private boolean mActionSelectItems = false;
    private boolean mActionShowOnlineItem = false;
    private boolean mActionHideOnlineItem = false;
    private boolean mMultiSelect = false;
    /**
     * Kept by the inc/dec calls and by selectAll/deselectAll; computeSelectedCount rebuilds it
     * from the checked flags.
     */
    private int mSelectedCount = 0;
    private long mDiskTotalSize = 0;
    private long mDiskUsedSize = 0;
    /**
     * Net size of pending pin changes, in the same units as item.size. It is added to the used
     * space in checkSDFreeSpaceEnough.
     */
    private long mChangesSize = 0;
    /**
     * Null until setMenu. Most menu methods do nothing while it is null, but createActionMenu and
     * prepareOptionMenu need it set.
     */
    private Menu mMenu = null;
    /**
     * Kept so updateMenu can apply the progress state again after it sets the other items.
     */
    private boolean mLoadingVisible = false;
    private static final long ANIMATION_DURATION = 500;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    /**
     * Held by reference. The handler reads and writes each item's checked flag in place.
     */
    public ArrayList<? extends BaseListItem> mItemList = null;
    private View.OnClickListener mTitleClickListener = null;
    private View.OnClickListener mCancelClickListener = null;
    private View.OnClickListener mSelectedClickListener = null;
    private DrawerLayout mDrawerLayout = null;
    private ListView mDrawerListView = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    /**
     * Shown in drawer row 0 when no account is signed in.
     */
    private String mDefaultSignInString = "";

	/**
	 * initDrawer runs before leaveMultiSelect(true), so showNormalView's setDrawerEnable finds the
	 * drawer and toggle and unlocks them. The menu is still null here, so showOptionMenu does
	 * nothing.
	 */
	public ActionBarHandler(MainActivity activity) {
		mActivity = activity;
		mActionBar = mActivity.getSupportActionBar();
		// Inflated with no parent; each one is attached only when setCustomView is given it.
		mSpinnerView = mActivity.getLayoutInflater().inflate(R.layout.action_dlna_spinner, null);
		mSpinnerTitle = (TextView) mSpinnerView.findViewById(R.id.action_text_title);
		mMultiSelectView = mActivity.getLayoutInflater().inflate(R.layout.action_multiselect, null);
		mSearchView = mActivity.getLayoutInflater().inflate(R.layout.action_search_area, null);
		// This view may be absent from the layout, so each use checks it for null.
		mMultiselectBarShadow = mActivity.findViewById(R.id.multiselect_bar_shadow);
		mDefaultSignInString = mActivity.getResources().getString(R.string.sign_in);
        initDrawer();
        leaveMultiSelect(true);
	}
	
	public void setPullToRefreshAttacher(PullToRefreshAttacher pullToRefreshAttacher) {
        mPullToRefreshAttacher = pullToRefreshAttacher;
	}
	
    /**
     * Retitles the confirm item inside the delete submenu. Does nothing before the menu is set.
     */
    public void setDeleteStringResource(int resourceId) {
        if (mMenu != null) {
            MenuItem itemDelete = mMenu.findItem(VideoDefine.MENU_ITEM_CONFIRM_DELETE);
            if (itemDelete != null) {
                itemDelete.setTitle(resourceId);
            }
        }
    }
    
	/**
	 * mIsPin is cleared before the checks are reset, so unchecking items leaves the pin tally
	 * untouched. After that the count is zeroed, the sign-in item is hidden, the multi-select bar
	 * is shown and the drawer is locked.
	 */
	public void enterMultiSelect() {
        mIsPin = false;
    	resetItemCheckStatus(false);
    	mSelectedCount = 0;
    	mMultiSelect = true;
        showOptionMenu(false);
        showMultiSelectView();
        mActivity.setPlayToVisibility(false);
	}
	
	/**
	 * Starts a fresh pin tally from the SD card's current total and used space.
	 */
	public void resetPinViews() {
		mChangesSize = 0;
		mDiskTotalSize = Sys.getSDTotalSpace() ;
		mDiskUsedSize = Sys.getSDUsedSpace();
	}
	
	/**
	 * Free space is total minus used minus pending changes. With total 1000 and used 700, changes
	 * of 300 leave 0 free and give true, while 301 leaves -1 and gives false.
	 */
	public boolean checkSDFreeSpaceEnough() {
		long usedSize = mDiskUsedSize + mChangesSize;
		long freeSize = mDiskTotalSize - usedSize;
		return (freeSize >= 0);
	}
	
	public void incPinSize(long size) {
		mChangesSize += size;
	}
	
	/**
	 * The tally can go below zero when more is removed than added, which raises the computed free
	 * space.
	 */
	public void decPinSize(long size) {
		mChangesSize -= size;
	}
	
	/**
	 * Follows the same reset order as enterMultiSelect. It then restores the normal bar,
	 * re-enabling the drawer and the spinner, and bShowMenu sets only the sign-in item.
	 */
	public void leaveMultiSelect(boolean bShowMenu) {
        resetItemCheckStatus(false);
    	mSelectedCount = 0;
    	mIsPin = false;
    	mMultiSelect = false;
        showOptionMenu(bShowMenu);
        showNormalView();
        mActivity.setPlayToVisibility(true);
	}
	
    public boolean isMakeAvailableOffline() {
    	return mIsPin;
    }
	
    public boolean isMultiSelect() {
    	return mMultiSelect;
    }
	
    /**
     * Returns the new count. It has no bounds, so callers keep it in step with the checked flags
     * they change.
     */
    public int incSelectedCount() {
    	++mSelectedCount;
    	return mSelectedCount;
    }
    
    public int decSelectedCount() {
    	--mSelectedCount;
    	return mSelectedCount;
    }
    
    public int getSelectedCount() {
    	return mSelectedCount;
    }
    
    /**
     * Rebuilds the count from the checked flags and skips null entries. mItemList must be set
     * first.
     */
    public void computeSelectedCount() {
    	mSelectedCount = 0;
    	for (BaseListItem item : mItemList) {
    		if (item != null && item.checked) {
    			++mSelectedCount;
    		}
    	}
    }
    
    /**
     * Returns null when the list is null or empty, or when no non-null item is checked.
     */
    public BaseListItem getFirstSelectedItem() {
    	if (mItemList == null) {
    		return null;
    	}
    	
    	if (mItemList.size() == 0) {
    		return null;
    	}
    	
    	Iterator<? extends BaseListItem> iterator = mItemList.iterator();
    	while (iterator.hasNext()) {
    		BaseListItem item = iterator.next();
    		if (item == null) {
    			continue;
    		}
    		
			if (item.checked) {
				return item;
			}
    	}
		
		return null;
    }
	
	/**
	 * Every entry gets checked, so the count becomes the list size.
	 */
	public void selectAll() {
		resetItemCheckStatus(true);
		mSelectedCount = mItemList.size();
	}
    
    public void deselectAll() {
    	resetItemCheckStatus(false);
    	mSelectedCount = 0;
    }
    
    /**
     * Only as accurate as mSelectedCount. With three items and two incSelectedCount calls it
     * returns false.
     */
    public boolean isSelectAll() {
        return mSelectedCount == mItemList.size(); 
    }
    
    /**
     * Builds a new list of the checked items in list order, skipping null entries.
     */
    public ArrayList<BaseListItem> getSelectedItems() {
    	ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
    	
    	for (BaseListItem item : mItemList) {
    		if (item == null) {
    			continue;
    		}
    		
			if (item.checked) {
				items.add(item);
			}
    	}
        
        return items;
    }
    
    /**
     * Index of the first checked item in mItemList. For [a, b checked, c checked] it returns 1.
     */
    public int getFirstSelectedPosition() {
		if (mItemList == null) {
			return INVALID_POSITION;
		}
		
		if (mItemList.size() == 0) {
			return INVALID_POSITION;
		}
		
    	int leng = mItemList.size();
    	
        for (int i=0; i<leng; ++i) {
        	BaseListItem item = mItemList.get(i);
    		if (item.checked) {
    			return i;
    		}
        }
        
        return INVALID_POSITION;
    }
	
    /**
     * Writes to the spinner text when the spinner is the current custom view, and to the bar title
     * otherwise.
     */
    public void setTitle(CharSequence title) {
    	mTitle = title;
    	if (mActionBar.getCustomView() != mSpinnerView) {
			mActionBar.setTitle(mTitle);
    	} else {
			mSpinnerTitle.setText(mTitle);
    	}
    }
    
    /**
     * Uses getText so styled text is kept. A null resource text leaves the title unchanged.
     */
    public void setTitle(int titleId) {
        CharSequence title = mActivity.getText(titleId);
        if (title != null) {
        	setTitle(title);
        }
    }
    
    public void setSelectedTitle(CharSequence title) {
    	mTextSelected.setText(title);
    }
    
    /**
     * MessageFormat puts num into {0}, so "{0} selected" with 3 gives "3 selected". mTextSelected
     * exists only after showMultiSelectView has run.
     */
    public void setSelectedTitle(int formatResId, int num) {
        String formatString = mActivity.getResources().getString(formatResId);
        String title = MessageFormat.format(formatString, num);
        if (title != null) {
        	setSelectedTitle(title);
        }
    }
    
    public void setItemList(ArrayList<? extends BaseListItem> itemList) {
    	mItemList = itemList;
    }
    
    public void setBackKeyVisibility(boolean visible) {
    	mBackKeyVisible = visible;
		mActionBar.setHomeButtonEnabled(mBackKeyVisible);
		mActionBar.setDisplayHomeAsUpEnabled(mBackKeyVisible);
    }
    
    /**
     * Hides the bar's own title while the spinner is enabled. The first branch also runs when the
     * spinner is still the custom view but custom display is off, as it is after showNormalView.
     */
    public void setSpinnerEnable(boolean enable) {
		mSpinnerEnable = enable;
		mActionBar.setDisplayShowTitleEnabled(!mSpinnerEnable);
        // Looks up the home icon by the platform id first, then by the app's own id. The icon's
        // padding is set only if one of them is found.
        android.widget.ImageView home = (android.widget.ImageView)mActivity.findViewById(android.R.id.home);
        if (home == null) {
        	home = (android.widget.ImageView)mActivity.findViewById(R.id.home);
        }
		// This acts only when the spinner state and the shown custom view disagree, so calling
		// it again with the same value changes nothing beyond the title flag.
		if (mSpinnerEnable && (mActionBar.getCustomView() != mSpinnerView
				|| (mActionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0)) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mSpinnerView);
			setTitleButtonListener();
			mSpinnerTitle.setText(mTitle);
			
			if(home!=null)
				home.setPadding(0, 0, 0, 0);
		} else if (!mSpinnerEnable && mActionBar.getCustomView() == mSpinnerView) {
			// The second call replaces every display option with exactly up-arrow plus title,
			// which drops any other option that was set.
			mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setTitle(mTitle);
			
			if(home!=null)
				home.setPadding(0, 0, (int)mActivity.getResources().getDimension(R.dimen.title_padding_left) , 0);
		}
    }
	
	/**
	 * Sets every item's checked flag. When mIsPin is true, only items whose state actually changes
	 * move the tally. For example, with sizes 10 (checked) and 20 (unchecked) and bChecked true,
	 * mChangesSize grows by 20 only.
	 */
	private void resetItemCheckStatus(boolean bChecked) {
		if (mItemList != null) {
			for (BaseListItem item : mItemList) {
				if (mIsPin && item.checked != bChecked) {
					if (bChecked) {
						mChangesSize += item.size;
					} else {
						mChangesSize -= item.size;
					}
				}
				item.checked = bChecked;
			}
		}
	}
	
    private void showNormalView() {
        if (mActionBar != null) {
        	// The first call clears custom display. The second replaces all options with up-arrow
        	// plus title, so home and title return after multi-select or search.
        	mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
        	mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setDisplayShowCustomEnabled(false);
            if (mMultiselectBarShadow != null) {
            	mMultiselectBarShadow.setVisibility(View.GONE);
            }
            setDrawerEnable(true);
            // The lines above hid the custom view. This shows the spinner again if it is enabled.
            setSpinnerEnable(mSpinnerEnable);
        }
	}
	
    /**
     * Hides home and title and shows the multi-select bar. Its buttons are looked up on every
     * entry, and any stored listeners are applied to them, so listeners set earlier take effect
     * here.
     */
    private void showMultiSelectView() {
  		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(mMultiSelectView);
        mTextSelected = (TextView) mMultiSelectView.findViewById(R.id.spinner_title);
        mButtonCancel = mMultiSelectView.findViewById(R.id.btn_cancel);
        setButtonCancelListener();
        mButtonSelected = mMultiSelectView.findViewById(R.id.layout_spinner);
        setButtonSelectedListener();
        if (mMultiselectBarShadow != null) {
            mMultiselectBarShadow.setVisibility(View.VISIBLE);
        }
        setDrawerEnable(false);
    }
    
    /**
     * Adds every item once; setMenu must have run. prepareOptionMenu and updateMenu call
     * setVisible on findItem results without checks, so each id they use must be added here.
     */
    public void createActionMenu() {
        // The progress item is in group 2. Its action view comes from R.layout.progress, whose
        // action_progress_loading child is toggled by setLoadingVisible.
        MenuItem m = mMenu.add(2, VideoDefine.MENU_ITEM_PROGRESS, Menu.NONE, R.string.refresh).setVisible(true);
        MenuItemCompat.setShowAsAction(m, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(m, R.layout.progress);

        m = mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SEARCH, Menu.NONE, R.string.search).setIcon(R.drawable.ic_actionbar_search_box_search_n);
        // Search is pinned to the bar only on tablets; on other devices it keeps the default
        // placement.
        if (Sys.isTablet(mActivity))
        	MenuItemCompat.setShowAsAction(m, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_ADD_TO_PLAYLIST, Menu.NONE, R.string.playlist).setIcon(R.drawable.ic_actionbar_newplaylist_n), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SLIDESHOW, Menu.NONE, R.string.playlist).setIcon(R.drawable.sel_ic_actionbar_slideshow), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SHARE, Menu.NONE, R.string.menu_text_share).setIcon(R.drawable.sel_btn_playbar_shareto), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DOWNLOAD_PAUSE, Menu.NONE, R.string.pause_all).setIcon(R.drawable.ic_pauseall), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DOWNLOAD_RESUME, Menu.NONE, R.string.resume_all).setIcon(R.drawable.ic_resume), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DOWNLOAD_STOP, Menu.NONE, R.string.stop_all).setIcon(R.drawable.ic_stopall), MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Delete opens a submenu that holds confirm (10) and cancel (11). setDeleteStringResource
        // retitles item 10.
        SubMenu subMenu = mMenu.addSubMenu(Menu.NONE, VideoDefine.MENU_ITEM_DELETE, Menu.NONE, R.string.menu_text_delete);
        subMenu.setIcon(R.drawable.sel_btn_playbar_delete);
        MenuItem subMenuItem = subMenu.getItem();
        MenuItemCompat.setShowAsAction(subMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.add(1, VideoDefine.MENU_ITEM_CONFIRM_DELETE, Menu.NONE, R.string.confirm_delete);
        subMenu.add(1, VideoDefine.MENU_ITEM_CANCEL_DELETE, Menu.NONE, android.R.string.cancel);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_CONFIRM_PIN, Menu.NONE, android.R.string.ok).setIcon(R.drawable.ic_longpress_ok), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Added hidden; prepareOptionMenu and updateMenu decide when each one is shown.
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SIGN_IN, Menu.NONE, R.string.menu_text_signin_acer_cloud).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DOWNLOAD, Menu.NONE, R.string.menu_download).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_REMOVE_CACHE, Menu.NONE, R.string.menu_remove_cache).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SELECT_ITEM, Menu.NONE, R.string.menu_select_item).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT, Menu.NONE, R.string.menu_show_online_content).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT, Menu.NONE, R.string.menu_hide_online_content).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE, Menu.NONE, R.string.menu_download_queue).setVisible(false);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_REFRESH, Menu.NONE, R.string.refresh).setVisible(false);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_DETAILS, Menu.NONE, R.string.menu_view_details).setIcon(R.drawable.ic_longpress_info), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SETTINGS, Menu.NONE, R.string.pref_title).setVisible(false);
        MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_SAVE_FROM, Menu.NONE, R.string.menu_text_save).setIcon(R.drawable.ic_longpress_save), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		m = mMenu.add(Menu.NONE, VideoDefine.MENU_ITEM_PLAY_TO, Menu.NONE, R.string.app_name);
		m.setIcon(R.drawable.sel_controller_playto_off);
		MenuItemCompat.setShowAsAction(m, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
    
    /**
     * Applied to the spinner view at once. That view exists from the constructor, so a listener
     * set before the spinner is shown still works.
     */
    public void setOnTitleClickListener(View.OnClickListener onClickListener) {
    	mTitleClickListener = onClickListener;
    	setTitleButtonListener();
    }
    
    private void setTitleButtonListener() {
    	if (mSpinnerView != null) {
			mSpinnerView.setOnClickListener(mTitleClickListener);
    	}
    }
    
    /**
     * Stores the state, toggles the progress item's spinner if the menu exists, and ends any
     * pull-to-refresh when loading stops.
     */
    public void setLoadingVisible(boolean visible) {
        mLoadingVisible = visible;
        if (mMenu != null) {
            Sys.showProgressbar(mMenu.findItem(VideoDefine.MENU_ITEM_PROGRESS), R.id.action_progress_loading, mLoadingVisible);
        }
        if (mPullToRefreshAttacher != null && !visible) {
        	mPullToRefreshAttacher.setRefreshComplete();
        }
    }    
    
    /**
     * Stored so showMultiSelectView can apply it once the cancel button is looked up. A null
     * listener is not applied, so this cannot clear one already set.
     */
    public void setOnCancelClickListener(View.OnClickListener onClickListener) {
    	mCancelClickListener = onClickListener;
    	setButtonCancelListener();
    }
    
    private void setButtonCancelListener() {
    	if (mButtonCancel != null && mCancelClickListener != null) {
			mButtonCancel.setOnClickListener(mCancelClickListener);
    	}
    }
    
    /**
     * Stored and applied the same way as the cancel listener, to the selected-count area of the
     * multi-select bar.
     */
    public void setOnSelectedClickListener(View.OnClickListener onClickListener) {
    	mSelectedClickListener = onClickListener;
    	setButtonSelectedListener();
    }
    
    private void setButtonSelectedListener() {
    	if (mButtonSelected != null && mSelectedClickListener != null) {
			mButtonSelected.setOnClickListener(mSelectedClickListener);
    	}
    }
    
    /**
     * Sign-in shows only when signed out, and select-items shows only outside multi-select. The
     * download queue needs a signed-in account, no multi-select and a cloud PC id other than -1.
     * Show and hide online content are exclusive by MainActivity.sHideOnlineContent; with a
     * signed-in account, no multi-select, PC id 5 and the flag true, show is visible and hide is
     * not.
     */
    public void prepareOptionMenu(int localType) {
      boolean bSignin = Sys.isSignedInAcerCloud(mActivity);
        boolean bCloudPcId = mActivity.getCloudPCId()!=-1 ;
    	boolean bShowSignin = !bSignin;
    	boolean bHideCloudContent = bSignin && !isMultiSelect();
    	boolean bShowDownloadQueue = !isMultiSelect() && bSignin;
    	// Refresh is always shown.
    	boolean bRefreshVisible = true;
    	
    	mMenu.findItem(VideoDefine.MENU_ITEM_SIGN_IN).setVisible(bShowSignin);
    	mMenu.findItem(VideoDefine.MENU_ITEM_SELECT_ITEM).setVisible(!isMultiSelect());
        mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE).setVisible(bShowDownloadQueue && bCloudPcId);
    	    	
        mMenu.findItem(VideoDefine.MENU_ITEM_REFRESH).setVisible(bRefreshVisible);
        if (bHideCloudContent) {
            mMenu.findItem(VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT).setVisible(MainActivity.sHideOnlineContent&&bCloudPcId);
            mMenu.findItem(VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT).setVisible(!MainActivity.sHideOnlineContent&&bCloudPcId);
        } else {
            mMenu.findItem(VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT).setVisible(false);
            mMenu.findItem(VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT).setVisible(false);
        }
		
        // Passing 0 makes updateCount ask Sys for the current count.
        updateCount(0);
    }
	
    public void setMenu(Menu menu) {
    	mMenu = menu;
    }
	
    public Menu getMenu() {
    	return mMenu;
    }
	
	/**
	 * Callers clear the flags here, call the show* methods for the actions the current screen
	 * offers, then call updateMenu.
	 */
	public void resetFlag() {
        mActionSearch = false;
        mActionAddPlaylist = false;
        mActionSlideShow = false;
        mActionRefresh = false;
        mActionDetails = false;
        mActionShare = false;
        mActionDelete = false;
        mActionOk = false;
        mActionSaveFrom = false;
        mActionDownload = false;
        mActionRemoveCache = false;
        mActionDownloadPause = false;
        mActionDownloadResume = false;
        mActionDownloadStop = false;
        mActionDownloadQueue = false;
        mActionSelectItems = false;
        mActionShowOnlineItem = false;
        mActionHideOnlineItem = false;
	}

	public void showSearch() {
		mActionSearch = true;
	}

    public void showSaveFrom() {
        mActionSaveFrom = true;
    }

    public void showAddPlayList() {
        mActionAddPlaylist = true;
    }	
	
    public void showSlideShow() {
        mActionSlideShow = true;
    }
    
    public void showRefresh() {
        mActionRefresh = true;
    }
    
    public void showDetails() {
        mActionDetails = true;
    }

    public void showShare() {
        mActionShare = true;
    }
    
    public void showDelete() {
        mActionDelete = true;
    }

    public void showOk() {
        mActionOk = true;
    }
    
    public void showDownload() {
        mActionDownload = true;
    }
    
    public void showRemoveCache() {
        mActionRemoveCache = true;
    }

    public void showDownloadPause() {
        mActionDownloadPause = true;
    }
    
    public void showDownloadResume() {
        mActionDownloadResume = true;
    }

    public void showDownloadStop() {
        mActionDownloadStop = true;
    }
    
    public void showDownloadQueue() {
        mActionDownloadQueue = true;
    }
    
	/**
	 * In multi-select, slideshow, share and delete are always visible but enabled only by their
	 * flags; otherwise they are hidden whatever the flags say. The last call applies the loading
	 * state again, which also completes pull-to-refresh when not loading.
	 */
	public void updateMenu() {
		if (mMenu != null) {
            mMenu.findItem(VideoDefine.MENU_ITEM_SEARCH).setVisible(mActionSearch);
            mMenu.findItem(VideoDefine.MENU_ITEM_ADD_TO_PLAYLIST).setVisible(mActionAddPlaylist);

            if( isMultiSelect() ){
            	mMenu.findItem(VideoDefine.MENU_ITEM_SLIDESHOW).setVisible(true);
            	mMenu.findItem(VideoDefine.MENU_ITEM_SLIDESHOW).setEnabled(mActionSlideShow);
            	mMenu.findItem(VideoDefine.MENU_ITEM_SHARE).setVisible(true);
            	mMenu.findItem(VideoDefine.MENU_ITEM_SHARE).setEnabled(mActionShare);
            	mMenu.findItem(VideoDefine.MENU_ITEM_DELETE).setVisible(true);
            	mMenu.findItem(VideoDefine.MENU_ITEM_DELETE).setEnabled(mActionDelete);
            }
            else{
            	mMenu.findItem(VideoDefine.MENU_ITEM_SLIDESHOW).setVisible(false);
            	mMenu.findItem(VideoDefine.MENU_ITEM_SHARE).setVisible(false);
            	mMenu.findItem(VideoDefine.MENU_ITEM_DELETE).setVisible(false);
            }
        	
            mMenu.findItem(VideoDefine.MENU_ITEM_SELECT_ITEM).setVisible(mActionSelectItems);
            mMenu.findItem(VideoDefine.MENU_ITEM_SHOW_ONLINE_CONTENT).setVisible(mActionShowOnlineItem);
            mMenu.findItem(VideoDefine.MENU_ITEM_HIDE_ONLINE_CONTENT).setVisible(mActionHideOnlineItem);
            mMenu.findItem(VideoDefine.MENU_ITEM_REFRESH).setVisible(mActionRefresh);
            mMenu.findItem(VideoDefine.MENU_ITEM_DETAILS).setVisible(mActionDetails);
            mMenu.findItem(VideoDefine.MENU_ITEM_CONFIRM_PIN).setVisible(mActionOk);            
            mMenu.findItem(VideoDefine.MENU_ITEM_SAVE_FROM).setVisible(mActionSaveFrom);
            mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD).setVisible(mActionDownload);
            mMenu.findItem(VideoDefine.MENU_ITEM_REMOVE_CACHE).setVisible(mActionRemoveCache);
            mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_PAUSE).setVisible(mActionDownloadPause);
            mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_RESUME).setVisible(mActionDownloadResume);
            mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_STOP).setVisible(mActionDownloadStop);
            mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE).setVisible(mActionDownloadQueue);
            
            setLoadingVisible(mLoadingVisible);
		}
	}
	
    /**
     * Touches only the sign-in item.
     */
    private void showOptionMenu(boolean bVisible) {
    	if (mMenu != null) {
    		mMenu.findItem(VideoDefine.MENU_ITEM_SIGN_IN).setVisible(bVisible);
    	}
	}
	
    /**
     * Visible: hides the title, shows the search field with the up arrow, hides the search action
     * and opens the keyboard. Hidden: restores the normal bar, closes the keyboard and empties the
     * text. The last three calls run after either branch, so they decide the final drawer and
     * home-button state.
     */
    public void showSearchBar(boolean visible)
    {
        mSearchBar = (KbHandleEditText) mSearchView.findViewById(R.id.action_button_search_text);
        mSearchBarClose = (ImageView) mSearchView.findViewById(R.id.action_button_search_close);

        if (true == visible){
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(mSearchView);
            if (mMenu != null) {
            	mMenu.findItem(VideoDefine.MENU_ITEM_SEARCH).setVisible(false);
            }
            mSearchBar.showSoftKeyBoard();
        }else{
            showNormalView();
            mSearchBar.hideSoftKeyBoard();
            mSearchBar.setText("" );
            if (mMenu != null) {
            	mMenu.findItem(VideoDefine.MENU_ITEM_SEARCH).setVisible(true);
            }
        }

        setDrawerEnable(!visible);
        mActionBar.setHomeButtonEnabled(visible);
        mActionBar.setDisplayHomeAsUpEnabled(visible);
    }
    
    public KbHandleEditText getSearchInputBar() {
        return mSearchBar;
    } 
    
    public ImageView getSearchCloseButton() {
        return mSearchBarClose;
    }    

	/**
	 * A count of 0 means the count is fetched through Sys.getTransmissionCount. A positive count n
	 * is appended as " (n)", so 3 gives the queue title plus " (3)". Returns true only when both
	 * the menu and the queue item exist.
	 */
	public boolean updateCount(int ticketCounts) {
	    boolean bRet = false;
	    if (mMenu != null) {
            String menuTitle = mActivity.getResources().getString(R.string.menu_download_queue);
            MenuItem item = mMenu.findItem(VideoDefine.MENU_ITEM_DOWNLOAD_QUEUE);
            if (0 == ticketCounts) {
                ticketCounts = Sys.getTransmissionCount(mActivity, 1);
            }

            if (0L < ticketCounts) {
                menuTitle = menuTitle + " (" + ticketCounts + ")";
            }
            if (item != null) {
                item.setTitle(menuTitle);
                bRet = true;
                Log.i(TAG, "updateCount success");
            }
        }
	    return bRet;
	}    

    /**
     * The click handler records the position before comparing types. A row whose type equals the
     * current type just closes the drawer with no tag. Any other row tags the layout dirty and
     * closes it, and onDrawerClosed then reports the position once. For example, with CLOUD
     * current, tapping row 3 keeps CLOUD, stores position 3, and calls drawerSelectItem(3) on
     * close.
     */
    private void initDrawer() {
    	
        mDrawerLayout = (DrawerLayout)mActivity.findViewById(R.id.drawer_layout);
        mDrawerListView = (ListView)mActivity.findViewById(R.id.left_drawer);
        mDrawerListView.setFooterDividersEnabled(false);
        
        mDrawerAdapter = new DrawerAdapter();
        mDrawerListView.setAdapter(mDrawerAdapter);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
    			DrawerAdapter.ViewHolder vh = (DrawerAdapter.ViewHolder) view.getTag();
    			mCurrentDrawerSelectedPosition = position;
    			if( vh.sortType==mCurrentDrawerSelectedType ) {
    	            mDrawerLayout.setTag( null );
    				mDrawerLayout.closeDrawers();
    			} else {
    				if( vh.sortType != SELECTED_TYPE_NONE )
    					mCurrentDrawerSelectedType = vh.sortType;

                    if( isMultiSelect() ) {
                        // Leaving multi-select relies on the cancel listener set through
                        // setOnCancelClickListener.
                        mButtonCancel.performClick();
                    }
                    
    				Boolean dirty = true;
    				mDrawerAdapter.notifyDataSetChanged();
    	            mDrawerLayout.setTag( dirty );
    	            mDrawerLayout.closeDrawers();
    			}
    		}
        });
        
        mDrawerToggle = new ActionBarDrawerToggle(mActivity,
                mDrawerLayout,
                R.string.app_name,
                R.string.app_name){
            @Override public void onDrawerClosed(View view){
                super.onDrawerClosed(view);
                // Resetting the tag to false makes a later close without a new click report
                // nothing.
                Boolean dirty = (Boolean)mDrawerLayout.getTag();
                if( dirty!=null && dirty==true ){
                	dirty = false;
                	mDrawerLayout.setTag( dirty );
                    mActivity.drawerSelectItem(mCurrentDrawerSelectedPosition);
                }
            }
            @Override public void onDrawerOpened(View drawerView){
                super.onDrawerOpened(drawerView);
            }
        };
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
    
    /**
     * Returns true only when a drawer at the start edge was open and is now being closed.
     */
    public boolean closeDrawer(){
    	boolean ret = false;
        if (mDrawerLayout != null) {
            if( mDrawerLayout.isDrawerOpen(Gravity.START) ){
                mDrawerLayout.closeDrawer(Gravity.START);
                ret = true;
            }
        }
        return ret;
    }
    /**
     * When disabled, the drawer indicator and home button are off and the drawer is locked closed.
     * Does nothing if the layout was not found.
     */
    public void setDrawerEnable(boolean enable){
        if (mDrawerLayout != null) {
        	mActionBar.setHomeButtonEnabled(enable);
        	mActionBar.setDisplayHomeAsUpEnabled(enable);

        	if( mDrawerToggle != null )
        		mDrawerToggle.setDrawerIndicatorEnabled(enable);
        	
    		int mode = enable?
    				DrawerLayout.LOCK_MODE_UNLOCKED:
    					DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            mDrawerLayout.setDrawerLockMode(mode);
        }
    }
    /**
     * Toggles the left drawer between open and closed.
     */
    public void showDrawer(){
        if (mDrawerLayout.isDrawerOpen(mDrawerListView)) {
            mDrawerLayout.closeDrawer(mDrawerListView);
        } else {
            mDrawerLayout.openDrawer(mDrawerListView);
        }
    }

    /**
     * Rows carry no item data: getItem returns null and every id is 0. The click handler therefore
     * reads the row's ViewHolder tag to learn its sort type.
     */
    private class DrawerAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int drawerItemCount = DRAWER_ITEM_SIZE;
        private String mDrawerTitle = "";
		@Override public int getCount() {
			return drawerItemCount;
		}
		@Override public Object getItem(int position) {
			return null;
		}
		@Override public long getItemId(int position) {
			return 0;
		}
		/**
		 * The view holder, sort type and icon are set only when a row is first inflated, so a row
		 * handed back from another position is inflated anew. Reused rows of the same position only
		 * refresh the account text at position 0, since the sign-in state can change.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (mInflater == null) {
				mInflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			boolean account = (position == 0)?  true : false;
			int contentView = (account)? R.layout.drawer_content_username: R.layout.drawer_content; 
			ViewHolder vh;
			// A reused row is inflated again when its holder's pos differs, because rows 0 and 1
			// to 4 use different layouts and fixed content.
			if (convertView == null || ((ViewHolder) convertView.getTag()).pos != position) {
				convertView = mInflater.inflate(contentView, null);

				vh = new ViewHolder();
				vh.Text = (TextView) convertView
						.findViewById(R.id.drawer_content_title);
				vh.img = (ImageView)convertView.findViewById(R.id.drawer_image);
				vh.pos = position;
				vh.sortType = SELECTED_TYPE_NONE;
				
				ImageView divider = (ImageView)convertView.findViewById(R.id.divider);

				convertView.setTag(vh);
				// Rows 1, 3 and 4 hide their divider; row 2 keeps it.
				switch(position) {
				case 0:
                    if(Sys.isSignedInAcerCloud(mActivity)) {
                		vh.Text.setText( mDrawerTitle );
                	} else {
                        vh.Text.setText(mDefaultSignInString);
                	}
					break;
				case 1:
					vh.Text.setText(R.string.video_tab_collection);
					vh.img.setImageResource(R.drawable.sel_drawer_1_collections_icon);
					vh.sortType = SELECTED_TYPE_CLOUD;
					divider.setVisibility(View.INVISIBLE);
			 		break;
				case 2:
					vh.Text.setText(R.string.video_tab_allvideos);
					vh.img.setImageResource(R.drawable.sel_drawer_2_allvideos_icon);
					vh.sortType = SELECTED_TYPE_LOCAL;
					break;
				case 3:
					vh.Text.setText(R.string.settings);
					vh.img.setImageResource(R.drawable.sel_drawer_3_settings_icon);
					divider.setVisibility(View.INVISIBLE);
					break;
				case 4:
					vh.Text.setText(R.string.settings_category_help);
					vh.img.setImageResource(R.drawable.sel_drawer_4_helps_icon);
					divider.setVisibility(View.INVISIBLE);
					break;
				}
				// Sets the icon from the row's own selected state; only CLOUD and LOCAL rows are
				// affected.
				UpdateViewLeftIcon(convertView);
			}
			else{
				vh = (ViewHolder) convertView.getTag();
                if(position == 0) {
	                if(Sys.isSignedInAcerCloud(mActivity)) {
	            		vh.Text.setText( mDrawerTitle );
	            	} else {
                        vh.Text.setText(mDefaultSignInString);
	            	}
                }
			}
			
			// Applies the selected color and background first, then falls back to the normal style
			// unless the row matches the current type. With LOCAL current, row 2 keeps the
			// selected style and pressed icon, while row 1 reverts.
			setTextDrawableColor(vh.Text, R.drawable.sel_drawer_item_font_color_selected);
			convertView.setBackgroundResource(R.drawable.sel_drawer_list_bg_selected);
			
				if(mCurrentDrawerSelectedType==SELECTED_TYPE_CLOUD &&
						position==1){
					vh.img.setImageResource(R.drawable.ic_1_collections_p);
				}else if(mCurrentDrawerSelectedType==SELECTED_TYPE_LOCAL &&
						position==2){
					vh.img.setImageResource(R.drawable.ic_2_videos_p);
				}else{
					setTextDrawableColor(vh.Text, R.drawable.sel_drawer_item_font_color);
					convertView.setBackgroundResource(R.drawable.sel_drawer_list_bg);
					UpdateViewLeftIcon(convertView);
				}
			
			return convertView;
		}
		
        public void setCount(int count) {
			drawerItemCount = count;
		}
        /**
         * pos lets getView tell whether a recycled row belongs to the same position.
         */
        private class ViewHolder {
			TextView Text;
			ImageView img;
			int pos;
			int sortType;
		}
        
        /**
         * Picks the pressed or normal icon by View.isSelected. Rows with other sort types keep
         * their icon.
         */
        private void UpdateViewLeftIcon(View v){
        	ViewHolder vh = (ViewHolder) v.getTag();
        	boolean isSelect = v.isSelected();
        	if( isSelect ){
	        	switch(vh.sortType){
				case SELECTED_TYPE_CLOUD:
					vh.img.setImageResource(R.drawable.ic_1_collections_p);
					break;
				case SELECTED_TYPE_LOCAL:
					vh.img.setImageResource(R.drawable.ic_2_videos_p);
					break;
				}
        	}else{
	        	switch(vh.sortType){
				case SELECTED_TYPE_CLOUD:
					vh.img.setImageResource(R.drawable.sel_drawer_1_collections_icon);
					break;
				case SELECTED_TYPE_LOCAL:
					vh.img.setImageResource(R.drawable.sel_drawer_2_allvideos_icon);
					break;
				}
        	}
        }
        
        /**
         * Redraws the list so row 0 picks up the new name.
         */
        public void setDrawerTitle(String title){
        	mDrawerTitle = title;
        	notifyDataSetChanged();
        }
    }
    
    /**
     *  Better to call it while Acer Cloud account is signed in
     */
    public void setDrawerTitle(String title){
    	// Row 0 shows this title only while Sys reports a signed-in account; otherwise it shows
    	// the default sign-in string.
    	if(mDrawerAdapter!=null){
    		mDrawerAdapter.setDrawerTitle(title);
    	}
    }
    
    public ActionBarDrawerToggle getDrawerToggle() {
    	return mDrawerToggle;
    }
    
    public ListView getDrawerListView() {
    	return mDrawerListView;
    }
    
    /**
     * Parses the XML resource into a ColorStateList so the text color follows state changes. Any
     * failure is printed and leaves the color unchanged.
     */
    private void setTextDrawableColor(TextView tv, int resourceId) {
       try {
            XmlResourceParser xpp = mActivity.getResources().getXml(resourceId);
            ColorStateList csl = ColorStateList.createFromXml(mActivity.getResources(),xpp);
            xpp.close();
            tv.setTextColor(csl);
       } catch (Exception e) {
            e.printStackTrace();
       }
    }
}
