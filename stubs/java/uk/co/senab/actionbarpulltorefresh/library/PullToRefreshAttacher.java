/* Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), an outside library not served by
 * the registries: a small working replacement without the header view. A registered view that is at its top
 * and is pulled down by a third of its height (at least the given distance) starts a refresh, which lasts
 * until setRefreshComplete(). */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher implements View.OnTouchListener {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final WeakHashMap<View, OnRefreshListener> mRefreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private final int mMinPullDistance;
    private float mDownY;
    private boolean mPulling = false;
    private boolean mRefreshing = false;

    /**
     * The activity argument is ignored in this stub, unlike the library, which uses the activity's
     * window to place its refresh header over the action bar.
     */
    protected PullToRefreshAttacher(Activity activity, int minPullDistance) {
        mMinPullDistance = minPullDistance;
    }

    public static PullToRefreshAttacher get(Activity activity, int minPullDistance) {
        return new PullToRefreshAttacher(activity, minPullDistance);
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
        view.setOnTouchListener(this);
    }

    public void clearRefreshableViews() {
        for (View view : mRefreshableViews.keySet()) {
            view.setOnTouchListener(null);
        }
        mRefreshableViews.clear();
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mPulling = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPulling = !mRefreshing && isAtTop(view);
            mDownY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPulling && event.getY() - mDownY >= Math.max(mMinPullDistance, view.getHeight() / 3)) {
                mPulling = false;
                mRefreshing = true;
                OnRefreshListener listener = mRefreshableViews.get(view);
                if (listener != null) {
                    listener.onRefreshStarted(view);
                }
            }
            break;
        default:
            mPulling = false;
            break;
        }
        return false;
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }
}
