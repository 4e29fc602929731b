/* Stand-in for the ActionBarCompat flavour of ActionBar-PullToRefresh (outside library not served by the
 * registries); it behaves as the library's attacher. */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    protected PullToRefreshAttacher(Activity activity, int minPullDistance) {
        super(activity, minPullDistance);
    }

    public static PullToRefreshAttacher get(Activity activity, int minPullDistance) {
        return new PullToRefreshAttacher(activity, minPullDistance);
    }
}
