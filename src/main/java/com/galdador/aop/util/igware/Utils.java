package com.galdador.aop.util.igware;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galdador.aop.util.GlobalPreferencesManager;

public class Utils {

    /** True when the portal app that owns the shared preference provider is installed. */
    public static boolean isUsePortal(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm != null && pm.resolveContentProvider(GlobalPreferencesManager.AUTHORITY, 0) != null;
    }
}
