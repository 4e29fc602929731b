package com.galdador.cloudbaselib.component.ioac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;

/**
 * Checks that the cloud PC can be reached before a cloud action (IOAC: the cloud PC may sleep and be
 * woken through the cloud). When it is connected the action may run at once; otherwise the cloud PC is
 * asked to wake, a wake-up dialog shows, and the handler gets 6001 (arg1 action, arg2 position, obj)
 * once the cloud PC is connected, or 6002 when it is not reachable in time.
 */
public class IoacUtility {
    private static final String TAG = "IoacUtility";
    private static final int STATE_CONNECTED = 2;
    private static final int MSG_REACHABLE = 6001;
    private static final int MSG_UNREACHABLE = 6002;
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final int MAX_POLLS = 30;

    private final Activity mActivity;
    private final CcdiClient mCcdiClient;
    private final Handler mHandler;
    private ProgressDialog mWakeupDialog;
    private Message mPending;
    private int mPolls;
    private boolean mTimerStarted = false;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (getCloudState() == STATE_CONNECTED) {
                cancelTimer();
            } else if (++mPolls >= MAX_POLLS) {
                stopTimer();
                mPending = null;
                mHandler.sendEmptyMessage(MSG_UNREACHABLE);
            } else {
                mHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    public IoacUtility(Activity activity, CcdiClient ccdiClient, Handler handler) {
        mActivity = activity;
        mCcdiClient = ccdiClient;
        mHandler = handler;
    }

    private int getCloudState() {
        return GlobalPreferencesManager.getInt(mActivity,
                GlobalPreferencesManager.PREFERENCE_CLOUD_PC_CONNECTION_STATE, STATE_CONNECTED);
    }

    /** True when the action may run now; otherwise its result comes later as 6001 or 6002. */
    public boolean checkNetworkIoac(int action, int position, Object obj) {
        if (!new NetworkUtility(mActivity).isNetworkConnected()) {
            showWakeupDialog();
            mHandler.sendEmptyMessage(MSG_UNREACHABLE);
            return false;
        }
        if (getCloudState() == STATE_CONNECTED) {
            return true;
        }
        if (mCcdiClient != null) {
            try {
                mCcdiClient.updateStreamPowerMode(true);
            } catch (AcerCloudException e) {
                L.w(TAG, "wake-up request failed: " + e.getMessage());
            }
        }
        showWakeupDialog();
        stopTimer();
        mPending = mHandler.obtainMessage(MSG_REACHABLE, action, position, obj);
        mPolls = 0;
        mTimerStarted = true;
        mHandler.postDelayed(mPoll, POLL_INTERVAL_MS);
        return false;
    }

    public void showWakeupDialog() {
        if (mActivity.isFinishing()) {
            return;
        }
        if (mWakeupDialog == null) {
            mWakeupDialog = new ProgressDialog(mActivity);
            mWakeupDialog.setTitle(com.galdador.c5video.R.string.app_name);
            mWakeupDialog.setMessage(mActivity.getString(com.galdador.c5video.R.string.please_wait));
            mWakeupDialog.setIndeterminate(true);
            mWakeupDialog.setCancelable(false);
        }
        if (!mWakeupDialog.isShowing()) {
            mWakeupDialog.show();
        }
    }

    /** Returns whether the dialog was showing. */
    public boolean dismissWakeupDialog() {
        if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
            mWakeupDialog.dismiss();
            return true;
        }
        return false;
    }

    public boolean isTimerStarted() {
        return mTimerStarted;
    }

    /** Stops waiting; the pending action is released (6001) when the cloud PC is connected. */
    public void cancelTimer() {
        stopTimer();
        if (mPending != null && getCloudState() == STATE_CONNECTED) {
            mHandler.sendMessage(mPending);
        }
        mPending = null;
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mPoll);
        mTimerStarted = false;
    }
}
