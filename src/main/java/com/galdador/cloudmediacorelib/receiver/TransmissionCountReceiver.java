/*
 * Recounts queued transfers whenever one of its transfer actions arrives and hands the count to a
 * Handler. getIntentFilter both builds the filter and fixes the direction that onReceive counts,
 * so it must be called before the receiver is registered.
 */
package com.galdador.cloudmediacorelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.cloudbaselib.utility.Sys;

/**
 * Watches the transfer broadcasts of one direction (1 download, 2 upload) and posts 7104 with the
 * number of queued transfers in arg1.
 */
public class TransmissionCountReceiver extends BroadcastReceiver {
    private static final String[] MEDIA = { "MUSIC", "VIDEO", "PHOTO" };

    private Handler mHandler;
    private int mDirection = 1;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter(int direction) {
        mDirection = direction;
        IntentFilter filter = new IntentFilter();
        for (String media : MEDIA) {
            // Any direction other than 1 is treated as upload. Three media types give six actions.
            if (direction == 1) {
                filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_START");
                filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_COMPLETE");
            } else {
                filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_" + media + "_START");
                filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_" + media + "_COMPLETE");
            }
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHandler != null) {
            // The action itself is ignored, since each broadcast triggers a full recount, and arg2
            // is always 0. Without a handler the broadcast is dropped.
            mHandler.sendMessage(mHandler.obtainMessage(7104, Sys.getTransmissionCount(context, mDirection), 0));
        }
    }
}
