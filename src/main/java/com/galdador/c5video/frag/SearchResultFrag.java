/*
 * Shows search results in a list, passing the list view, the broadcast receiver, the message
 * handler and the search bar wiring to a SearchCore built in onCreate. onAttach takes the host
 * MainActivity and its ActionBarHandler. Later callbacks drive the rest: the view creation and
 * destruction pair registers and unregisters the receiver. The resume and pause pair attaches and
 * detaches frag info on the shared handler and refreshes search state. onStop drops pending
 * handler messages and hides the keyboard. The play-to menu item is hidden while the fragment
 * exists and shown again in onDestroy.
 */
package com.galdador.c5video.frag;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.utility.ActionBarHandler;
import com.galdador.c5video.utility.FragAction;
import com.galdador.c5video.utility.SearchCore;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Sys;

public class SearchResultFrag extends Fragment implements FragUtils {
    private static final String TAG = "SearchResultFrag";

    private MainActivity mActivity = null;
    private ActionBarHandler mActionBarHandler = null;
    private boolean mHasAccount;
    private int mIoacState = 2;
    private ListView mListView = null;

    private SearchCore mSearchCore = null;
    private Handler mHandler = null;
    private Menu mMenu = null;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that is not a MainActivity leaves mActivity null and is only logged.
        mActivity = (activity instanceof MainActivity) ? (MainActivity) activity
                : null;
        if (mActivity == null)
            Log.e(TAG, "mActivity is null.");

        mActionBarHandler = mActivity.getActionBarHandler();

        // Search results are shown outside multi-select, so any active multi-select mode is ended
        // on attach.
        if (mActionBarHandler != null)
            mActionBarHandler.leaveMultiSelect(true);
        
        // Recorded so onResume can tell whether the sign-in state changed while the fragment was
        // away.
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SearchCore needs mActivity and mActionBarHandler, both set in onAttach, which runs
        // before onCreate.
        mSearchCore = new SearchCore(mActivity);
        mHandler = mSearchCore.getHandler();
        mSearchCore.setActionBarHandler(mActionBarHandler);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        L.i(TAG);
        View view = inflater.inflate(R.layout.frag_video_queue_list, container,
                false);
        mListView = (ListView) view.findViewById(R.id.video_list_view);
        mSearchCore.setListView(mListView);
        // Paired with unregisterMyReceiver in onDestroyView, so the receiver lives only as long as
        // the view.
        mSearchCore.registerMyReceiver();
        if (mActivity != null)
            mActivity.setNoContentTxt(false, false);
        return view;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        mMenu = menu;
        if (mActionBarHandler != null) {
            mActionBarHandler.setMenu(menu);

            mActionBarHandler.createActionMenu();

            updateActionFunctions();

            super.onCreateOptionsMenu(menu, menuInflater);
            
    		if( mActivity != null && menu != null ) {
    			// The activity keeps this play-to item, and it is hidden at once; onDestroy makes
    			// it visible again.
    			final MenuItem menuPlayTo = menu
    				.findItem(R.id.video_player_menu_play_to);
    			mActivity.setPlayToMenuItem(menuPlayTo);
    		}		
            mActivity.setPlayToVisibility(false);
        }
    }

    public void onDestroyView() {
        mSearchCore.unregisterMyReceiver();
        L.i(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mActionBarHandler != null)
            mActionBarHandler.showSearchBar(false);
        mSearchCore.leaveSearch();
        mActivity.setPlayToVisibility(true);
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        L.i(TAG, "search count: " + MainActivity.sSearchCount);
        boolean hasAccount = Sys.isSignedInAcerCloud(mActivity);
        // The app is relaunched instead of resumed when the sign-in state differs from the one
        // seen in onAttach. It is also relaunched when the user is signed in, not in home-share
        // mode, and the activity reports a changed cloud PC id. The early return skips all later
        // setup.
        if ((!mSearchCore.isHomeShareMode() && hasAccount && mActivity
                .checkCloudPcIdChange())
                || (hasAccount != mHasAccount)) {
            VideoUtils.relaunchAp(mActivity);
            return;
        }
        FragComponent.setTopFragment(this);
        // sClearCache is a static flag shared through SearchCore; it is consumed here and reset to
        // false below.
        if (SearchCore.sClearCache)
            mSearchCore.clearCachedResult(true);
        if (mActionBarHandler != null) {
            mActionBarHandler.showSearchBar(true);
            mSearchCore.setSearchInputBar(
                    mActionBarHandler.getSearchInputBar(),
                    mActionBarHandler.getSearchCloseButton());
        }
        SearchCore.sClearCache = false;
        attachFragInfo(mActivity, mHandler);
        // The previous state is kept so the list is redrawn only when the cloud state changes. On
        // the first resume it is compared with the starting value 2.
        int ioacState = mIoacState;
        mIoacState = mActivity.getCloudState();
        mSearchCore.setIoacState(mIoacState);
        if (ioacState != mIoacState)
            mSearchCore.invalidateListView();

    }

    public void onPause() {
        L.i(TAG);
        // Undoes the attachFragInfo done in onResume, so the handler is attached only while the
        // fragment is resumed.
        detachFragInfo(mActivity, mHandler);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSearchCore.setActionBarHandler(mActionBarHandler);
    }

    public void onStop() {
        L.i(TAG);
        // Drops pending DLNA search and list update messages so they do not run while the fragment is stopped.
        removeAllMessage();
        super.onStop();

        IBinder binder = null;
        // The window token exists only while the view is attached, so the keyboard is hidden only
        // when there is a window to hide it from.
        if (getView() != null) 
            binder = getView().getWindowToken();
        if (binder != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mListView.invalidateViews();
    }

    private void updateActionFunctions() {
        if (mActionBarHandler != null) {
            mActionBarHandler.resetFlag();

            mActionBarHandler.updateMenu();
        }
        mActivity.refreshMenu(this, mMenu);
    }

    private void removeAllMessage() {
        mHandler.removeMessages(VideoDefine.MSG_UPDATE_LIST_CONTENT);
        mHandler.removeMessages(VideoDefine.MSG_START_DLNA_SEARCH);
    }

    @Override
    public void sdcardStatusChanged(String statusMesg) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu is closed before any item is handled; the home item acts as the back key.
        mMenu.close();
        switch (item.getItemId()) {
        case android.R.id.home:
            mActivity.onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Long attachFragInfo(FragmentActivity fragAct, Handler handler) {
        return FragAction.attachFragInfo(fragAct, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity fragAct, Handler handler) {
        return FragAction.detachFragInfo(fragAct, handler);
    }

}
