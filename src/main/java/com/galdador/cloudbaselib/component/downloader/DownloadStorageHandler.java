/*
 * Follows external storage availability through media broadcasts and acts only when it changes.
 * When storage goes away, DownloadManager pauses the pin queue; when it returns, the queue resumes
 * unless the user-paused setting is on. The receiver is registered on the activity, so
 * registerReceivers and unregisterReceivers must be called in pairs.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Stops the download queue when the external storage goes away and restarts it when the storage
 * comes back (unless the user paused it).
 */
public class DownloadStorageHandler {
    private static final String TAG = "DownloadStorageHandler";

    private final Activity mActivity;
    /**
     * Last availability seen. It is set at construction, so a broadcast acts only if the state
     * changed since then.
     */
    private boolean mStorageAvailable;
    private BroadcastReceiver mReceiver;

    public DownloadStorageHandler(Activity activity, Handler handler) {
        mActivity = activity;
        mStorageAvailable = Sys.isExternalStorageAvailable();
    }

    public void registerReceivers() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                L.i(TAG, "storage event: " + intent.getAction());
                checkExternalStorageChanged();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI, so a filter without this scheme matches none of
        // them.
        filter.addDataScheme("file");
        mActivity.registerReceiver(mReceiver, filter);
    }

    public void unregisterReceivers() {
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /** Applies a change of the storage state seen since the last check. */
    public void checkExternalStorageChanged() {
        boolean available = Sys.isExternalStorageAvailable();
        // Several actions can arrive for one removal, such as eject and then unmounted. Comparing
        // with the stored state turns the repeats into no-ops.
        if (available == mStorageAvailable) {
            return;
        }
        mStorageAvailable = available;
        if (!available) {
            new DownloadManager(mActivity).actionSdcardRemoved();
        } else if (!Sys.isDownloadPausedByUser(mActivity)) {
            new PinManager(mActivity).resumeAllDownload();
        }
    }
}
