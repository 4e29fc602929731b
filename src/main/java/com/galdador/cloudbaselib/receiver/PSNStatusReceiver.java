/*
 * Turns the cloud daemon's broadcasts about the user's cloud PC being added or removed into
 * handler messages. The caller sets a handler and registers the receiver with the filter from
 * getIntentFilter; until a handler is set, every broadcast is dropped.
 */
package com.galdador.cloudbaselib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.aop.debug.L;

/**
 * Hears the cloud daemon announce that the user's cloud PC (personal storage node) was added or
 * removed, and posts 6300 (obj: the Long cloud PC id) or 6301 to the handler.
 */
public class PSNStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "PSNStatusReceiver";
    public static final String ACTION_PSN_CREATED = "com.galdador.ccd.action.ACTION_PSN_CREATED";
    public static final String ACTION_PSN_DELETED = "com.galdador.ccd.action.ACTION_PSN_DELETED";
    public static final String EXTRA_PSN_ID = "com.galdador.ccd.extra.EXTRA_PSN_ID";

    /**
     * Set from outside and read on each broadcast, so it must be set before registration or early
     * broadcasts are lost.
     */
    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PSN_CREATED);
        filter.addAction(ACTION_PSN_DELETED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null handler or intent ends handling silently.
        if (mHandler == null || intent == null) {
            return;
        }
        L.i(TAG, "action: " + intent.getAction());
        if (ACTION_PSN_CREATED.equals(intent.getAction())) {
            // -1 is the default when the extra is missing, so a created broadcast without an id
            // posts nothing.
            long pcId = intent.getLongExtra(EXTRA_PSN_ID, -1L);
            if (pcId != -1L) {
                mHandler.sendMessage(mHandler.obtainMessage(6300, Long.valueOf(pcId)));
            }
        } else if (ACTION_PSN_DELETED.equals(intent.getAction())) {
            // The deleted case carries no id; 6301 goes out with no object.
            mHandler.sendMessage(mHandler.obtainMessage(6301));
        }
    }
}
