/* Stand-in for the suite's RcsManager, which picks the "best" app of the installed suite to run its shared
 * services; this app is the only one of the suite here, so it is always the best. */
package com.galdador.aop.cache;

import android.content.Context;

public class RcsManager {
    private final Context mContext;

    public RcsManager(Context context) {
        mContext = context;
    }

    public boolean isBestRcs(String packageName) {
        return mContext.getPackageName().equals(packageName);
    }
}
