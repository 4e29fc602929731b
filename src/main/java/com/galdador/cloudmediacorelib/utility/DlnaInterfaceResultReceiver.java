package com.galdador.cloudmediacorelib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Receives the answers of the vendor's media-server app and hands them to a handler: 7001 with
 * the intent as obj for a content url query (extra VALUE_RESULT_URL), 7002 with a Boolean obj
 * telling whether the media server is running.
 */
public class DlnaInterfaceResultReceiver extends BroadcastReceiver {
    public static final String ACTION_RESULT_URL = "com.galdador.AcerDLNAInterface.ACTION_RESULT_URL";
    public static final String ACTION_RESULT_SERVER_STATE = "com.galdador.AcerDLNAInterface.ACTION_RESULT_SERVER_STATE";
    public static final String EXTRA_SERVER_RUNNING = "com.galdador.AcerDLNAInterface.VALUE_RESULT_SERVER_RUNNING";

    private Handler mHandler;

    public DlnaInterfaceResultReceiver() {
    }

    public DlnaInterfaceResultReceiver(Handler handler) {
        mHandler = handler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_RESULT_URL);
        filter.addAction(ACTION_RESULT_SERVER_STATE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHandler == null) {
            return;
        }
        if (ACTION_RESULT_URL.equals(intent.getAction())) {
            mHandler.sendMessage(mHandler.obtainMessage(7001, intent));
        } else if (ACTION_RESULT_SERVER_STATE.equals(intent.getAction())) {
            mHandler.sendMessage(mHandler.obtainMessage(7002,
                    Boolean.valueOf(intent.getBooleanExtra(EXTRA_SERVER_RUNNING, false))));
        }
    }
}
