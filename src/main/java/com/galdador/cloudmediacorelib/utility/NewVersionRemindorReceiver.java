package com.galdador.cloudmediacorelib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Tells the user once that the app was updated to a new version (the update broadcast of the
 * thumbnail database upgrade), then clears the update flag.
 */
public class NewVersionRemindorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Sys.KEY_UPDATE_VERSION_FROM_2_1_TO_2_2, false).commit();
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setMessage(R.string.new_version_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
