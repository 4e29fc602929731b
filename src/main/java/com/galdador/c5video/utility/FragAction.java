/*
 * Links a fragment's Handler to the hosting MainActivity and unlinks it again: attach registers
 * the handler and returns the activity's cloud PC id, and detach clears it and returns -1.
 */
package com.galdador.c5video.utility;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5video.ui.MainActivity;

public class FragAction {
    private static final String TAG = "FragUtil";

    /**
     * activity must be a MainActivity or the cast throws; null input returns -1 without touching
     * the activity.
     */
    public static Long attachFragInfo(FragmentActivity activity, Handler fragHandler) {
        Long cloudPCId = -1L;
        if ((activity == null) || (fragHandler == null)) {
            Log.e(TAG, "attachFragInfo() error, null input parameter, return "
                  + "CLOUD_INVALID_MEDIA_SERVER_ID");
            return cloudPCId;
        }

        ((MainActivity) activity).setTopFragHandler(fragHandler);
        cloudPCId = ((MainActivity) activity).getCloudPCId();
        return cloudPCId;
    }

    public static Long detachFragInfo(FragmentActivity activity, Handler fragHandler) {
        Long cloudPCId = -1L;
        if ((activity == null) || (fragHandler == null)) {
            Log.e(TAG, "detachFragInfo() error, null input parameter, return "
                  + "CLOUD_INVALID_MEDIA_SERVER_ID");
            return cloudPCId;
        }

        ((MainActivity) activity).clearTopFragHandler(fragHandler);
        // Always -1 after detaching, the same value returned for bad input.
        cloudPCId = -1L;
        return cloudPCId;
    }
}
