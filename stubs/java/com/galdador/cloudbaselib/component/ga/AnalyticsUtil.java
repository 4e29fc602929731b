/* Stand-in for the suite's analytics reporter: records nothing. */
package com.galdador.cloudbaselib.component.ga;

import android.app.Activity;

import com.galdador.aop.serviceclient.CcdiClient;

public class AnalyticsUtil {
    private static final AnalyticsUtil sInstance = new AnalyticsUtil();

    public static AnalyticsUtil getInstance() {
        return sInstance;
    }

    public void onStart(Activity activity, CcdiClient client) {
    }
}
